/*
 * Maps four quarters of nine VAT boxes each to named spreadsheet ranges, held in a 4-by-9 grid of
 * SheetMapping objects. The constructor fills in default names. saveToProperties and
 * restoreFromProperties persist the names a user can change. openDataFile loads each quarter's row
 * of mappings from one SheetDataFile and records an error for each quarter. Getters take 1-based
 * quarter and box numbers and read whatever the last load left, so values and errors only mean
 * something after openDataFile or reloadData has run.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.math.BigDecimal;
import java.util.Properties;

public class DataSourceModelQuarters implements DataSourceModel {

  private final SheetMapping[][] sheetMap;
  private final String filename;
  private final String password;
  private String errMsg = "";
  /**
   * Holds one load message per quarter, where empty means that quarter loaded; the constructor
   * gives each a non-empty message, so every quarter reads as invalid until a load succeeds.
   */
  private final String[] quarterErrMsg;

  public DataSourceModelQuarters(String filename, String password) {
    this.filename = filename;
    this.password = password;

    sheetMap = new SheetMapping[4][9];
    quarterErrMsg = new String[4];

    for (int q = 1; q <= 4; q++) {
      quarterErrMsg[q - 1] = "Invalid data file";
      for (int box = 1; box <= 9; box++) {

        // Boxes 1 to 5 get a SheetMapping argument of 2 and boxes 6 to 9 get 0.
        int dp = box <= 5 ? 2 : 0;
        sheetMap[q - 1][box - 1] = new SheetMapping(dp);

        // Boxes 3 and 5 are not read from a named range: both their name and their cell ref are
        // "Calculated", and they are left out of saving and restoring.
        if (box != 3 && box != 5) {
          sheetMap[q - 1][box - 1].setName("Q" + q + "_VAT_BOX" + box);
        } else {
          sheetMap[q - 1][box - 1].setName("Calculated");
          sheetMap[q - 1][box - 1].setCellRef("Calculated");
        }

        boolean mandatory = (box == 1 || box == 4 || box == 6 || box == 7);
        sheetMap[q - 1][box - 1].setMandatory(mandatory);
      }
    }
  }

  @Override
  public void saveToProperties(Properties props) {
    // Writes one key per box the user can map, so quarter 2 box 6 becomes model.rangename.q2_box6.
    for (int i = 0; i < sheetMap.length; i++) {
      int q = i + 1;
      props.setProperty("model.rangename.q" + q + "_box1", sheetMap[i][0].getName());
      props.setProperty("model.rangename.q" + q + "_box2", sheetMap[i][1].getName());
      props.setProperty("model.rangename.q" + q + "_box4", sheetMap[i][3].getName());
      props.setProperty("model.rangename.q" + q + "_box6", sheetMap[i][5].getName());
      props.setProperty("model.rangename.q" + q + "_box7", sheetMap[i][6].getName());
      props.setProperty("model.rangename.q" + q + "_box8", sheetMap[i][7].getName());
      props.setProperty("model.rangename.q" + q + "_box9", sheetMap[i][8].getName());
    }
  }

  @Override
  public void restoreFromProperties(Properties props) {
    for (int i = 0; i < sheetMap.length; i++) {
      int q = i + 1;
      // A missing key falls back to the same default the constructor sets, so restoring from empty
      // Properties resets every name.
      sheetMap[i][0].setName(props.getProperty("model.rangename.q" + q + "_box1", "Q" + q + "_VAT_BOX1"));
      sheetMap[i][1].setName(props.getProperty("model.rangename.q" + q + "_box2", "Q" + q + "_VAT_BOX2"));
      sheetMap[i][3].setName(props.getProperty("model.rangename.q" + q + "_box4", "Q" + q + "_VAT_BOX4"));
      sheetMap[i][5].setName(props.getProperty("model.rangename.q" + q + "_box6", "Q" + q + "_VAT_BOX6"));
      sheetMap[i][6].setName(props.getProperty("model.rangename.q" + q + "_box7", "Q" + q + "_VAT_BOX7"));
      sheetMap[i][7].setName(props.getProperty("model.rangename.q" + q + "_box8", "Q" + q + "_VAT_BOX8"));
      sheetMap[i][8].setName(props.getProperty("model.rangename.q" + q + "_box9", "Q" + q + "_VAT_BOX9"));
    }
  }

  @Override
  public DataSource.DataSourceType getDataType() {
    return DataSource.DataSourceType.FOUR_QUARTERS;
  }

  @Override
  public String openDataFile() {
    // One SheetDataFile serves all four loads; each call fills one quarter's nine mappings and
    // returns an empty string on success.
    SheetDataFile sdf = new SheetDataFile(filename, password);
    quarterErrMsg[0] = sdf.load(sheetMap[0]);
    quarterErrMsg[1] = sdf.load(sheetMap[1]);
    quarterErrMsg[2] = sdf.load(sheetMap[2]);
    quarterErrMsg[3] = sdf.load(sheetMap[3]);

    // The overall message is empty if at least one quarter loaded cleanly; it is "File error" only
    // when all four quarters fail.
    errMsg = quarterErrMsg[0].isEmpty() || quarterErrMsg[1].isEmpty()
      || quarterErrMsg[2].isEmpty() || quarterErrMsg[3].isEmpty() ? "" : "File error";
    return errMsg;
  }

  @Override
  public String getCellRangeName(int quarter, int box) {
    // Quarter and box are 1-based; values outside 1 to 4 and 1 to 9 throw
    // ArrayIndexOutOfBoundsException.
    return sheetMap[quarter - 1][box - 1].getName();
  }

  @Override
  public String getCellRef(int quarter, int box) {
    return sheetMap[quarter - 1][box - 1].getCellRef();
  }

  @Override
  public BigDecimal getCellValue(int quarter, int box) {
    return sheetMap[quarter - 1][box - 1].getValue();
  }

  @Override
  public String getCellRefError(int q, int box) {
    return sheetMap[q - 1][box - 1].getErrorMessage();
  }

  @Override
  public boolean isQuarterValid(int q) {
    // A quarter is valid only when its load message is empty and each of its nine mappings reports
    // no error.
    if (!quarterErrMsg[q - 1].isEmpty()) {
      return false;
    }

    for (SheetMapping sheetMapping : sheetMap[q - 1]) {
      if (!sheetMapping.getErrorMessage().isEmpty()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String getFilename() {
    return filename;
  }

  @Override
  public void reloadData() {
    // With an empty filename nothing is loaded; otherwise the returned message is dropped, but the
    // stored messages are still refreshed.
    if (!filename.isEmpty()) {
      openDataFile();
    }
  }

  @Override
  public void setCellRangeName(int quarter, int box, String name) {
    sheetMap[quarter - 1][box - 1].setName(name);
  }

}
