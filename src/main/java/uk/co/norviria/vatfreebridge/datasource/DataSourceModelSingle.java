/*
 * Holds one VAT return as nine SheetMapping objects, one per box, and ignores the quarter argument
 * of every DataSourceModel method. The constructor sets default names, the properties methods
 * persist the names of the seven boxes a user can map, and openDataFile picks a spreadsheet or
 * text loader by file extension and keeps its message in errMsg. Validity and all values come from
 * whatever the last load stored.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.math.BigDecimal;
import java.util.Properties;

public class DataSourceModelSingle implements DataSourceModel {

  private final SheetMapping[] sheetMap;
  private final String filename;
  private final String password;
  private String errMsg = "";

  public DataSourceModelSingle(String filename, String password) {
    this.filename = filename;
    this.password = password;

    sheetMap = new SheetMapping[9];

    // Starts non-empty so that isQuarterValid returns false until a load returns an empty message.
    errMsg = "Invalid data file";
    for (int box = 1; box <= 9; box++) {

      // Boxes 1 to 5 get a SheetMapping argument of 2 and boxes 6 to 9 get 0.
      int dp = box <= 5 ? 2 : 0;
      sheetMap[box - 1] = new SheetMapping(dp);

      // Boxes 3 and 5 get the fixed name and cell ref "Calculated" and are not saved or restored.
      if (box != 3 && box != 5) {
        sheetMap[box - 1].setName("VAT_BOX" + box);
      } else {
        sheetMap[box - 1].setName("Calculated");
        sheetMap[box - 1].setCellRef("Calculated");
      }

      boolean mandatory = (box == 1 || box == 4 || box == 6 || box == 7);
      sheetMap[box - 1].setMandatory(mandatory);
    }
  }

  @Override
  public void saveToProperties(Properties props) {
    // Keys carry no quarter, for example model.rangename.box4.
    props.setProperty("model.rangename.box1", sheetMap[0].getName());
    props.setProperty("model.rangename.box2", sheetMap[1].getName());
    props.setProperty("model.rangename.box4", sheetMap[3].getName());
    props.setProperty("model.rangename.box6", sheetMap[5].getName());
    props.setProperty("model.rangename.box7", sheetMap[6].getName());
    props.setProperty("model.rangename.box8", sheetMap[7].getName());
    props.setProperty("model.rangename.box9", sheetMap[8].getName());
  }

  @Override
  public void restoreFromProperties(Properties props) {
    // A missing key falls back to the constructor's default name.
    sheetMap[0].setName(props.getProperty("model.rangename.box1", "VAT_BOX1"));
    sheetMap[1].setName(props.getProperty("model.rangename.box2", "VAT_BOX2"));
    sheetMap[3].setName(props.getProperty("model.rangename.box4", "VAT_BOX4"));
    sheetMap[5].setName(props.getProperty("model.rangename.box6", "VAT_BOX6"));
    sheetMap[6].setName(props.getProperty("model.rangename.box7", "VAT_BOX7"));
    sheetMap[7].setName(props.getProperty("model.rangename.box8", "VAT_BOX8"));
    sheetMap[8].setName(props.getProperty("model.rangename.box9", "VAT_BOX9"));
  }

  @Override
  public DataSource.DataSourceType getDataType() {
    return DataSource.DataSourceType.SINGLE_RETURN;
  }

  @Override
  public String openDataFile() {
    // The extension test ignores case, so "Return.XLSX" goes to SheetDataFile; any other name,
    // including one with no extension, goes to TextDataFile, which takes no password.
    String fname = filename.toLowerCase();

    if (fname.endsWith(".xls") || fname.endsWith(".xlsx") || fname.endsWith(".xlsm")) {
      SheetDataFile sdf = new SheetDataFile(filename, password);
      errMsg = sdf.load(sheetMap);
    } else {
      TextDataFile tdf = new TextDataFile(filename);
      errMsg = tdf.load(sheetMap);
    }

    return errMsg;
  }

  @Override
  public String getCellRangeName(int quarter, int box) {
    // Only box is used and must be 1 to 9; quarter may be any value.
    return sheetMap[box - 1].getName();
  }

  @Override
  public String getCellRef(int quarter, int box) {
    return sheetMap[box - 1].getCellRef();
  }

  @Override
  public BigDecimal getCellValue(int quarter, int box) {
    return sheetMap[box - 1].getValue();
  }

  @Override
  public String getCellRefError(int q, int box) {
    return sheetMap[box - 1].getErrorMessage();
  }

  @Override
  public boolean isQuarterValid(int q) {
    // Only the load message is checked, not each box's own error, and q is ignored.
    return errMsg.isEmpty();
  }

  @Override
  public String getFilename() {
    return filename;
  }

  @Override
  public void reloadData() {
    // Skips loading when no filename is set; the returned message is dropped, but errMsg is
    // updated.
    if (!filename.isEmpty()) {
      openDataFile();
    }
  }

  @Override
  public void setCellRangeName(int quarter, int box, String name) {
    sheetMap[box - 1].setName(name);
  }

}
