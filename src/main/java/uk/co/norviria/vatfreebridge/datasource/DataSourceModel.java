/*
 * Defines what a VAT return data model provides: it maps quarter and box numbers to named cell
 * ranges, saves those names in Properties, loads a data file, and reports the values and errors it
 * read.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.math.BigDecimal;
import java.util.Properties;

public interface DataSourceModel {
  void saveToProperties(Properties props);

  void restoreFromProperties(Properties props);

  DataSource.DataSourceType getDataType();

  String getCellRangeName(int quarter, int box);

  String getCellRef(int quarter, int box);

  String getCellRefError(int q, int box);

  BigDecimal getCellValue(int quarter, int box);

  String getFilename();

  boolean isQuarterValid(int q);

  String openDataFile();

  void reloadData();

  void setCellRangeName(int quarter, int box, String name);
}
