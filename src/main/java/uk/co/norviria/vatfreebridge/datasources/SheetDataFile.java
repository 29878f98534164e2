package uk.co.norviria.vatfreebridge.datasources;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.tinylog.Logger;

/**
 * A Spreadsheet data file.
 */
public class SheetDataFile implements DataFileModel {

    private final String filename;  // our file

    private final String password;

    private DataSource.DataSourceType dataType = DataSource.DataSourceType.UNKNOWN;

    private Workbook wb;

    private Sheet selectedSheet;    // one of the worksheets in the workbook

    private String errorMsg; // last error from operations

    private int singleReturnNameCount;

    private int quartersReturnNameCount;

    /**
     * The constructor never throws on a missing or unreadable file; the problem is left in
     * errorMsg and logged. It does rethrow EncryptedDocumentException when the password is wrong
     * or missing.
     */
    SheetDataFile(String filename, String password) {
        this.filename = filename;
        this.password = password;
        reloadProperties(new Properties());
        if (!errorMsg.isEmpty()) {
            Logger.warn("Error scanning data source " + filename + ". ErrMsg = " + errorMsg);
        }
    }

    /**
     * Get the typeOfData found in this spreadsheet.
     *
     * @return the typeOfData
     */
    public DataSource.DataSourceType getDataType() {
        return dataType;
    }

    @Override
    public void reloadProperties(Properties props) {
        // Cleared first so that a successful reload does not report an error from an earlier
        // attempt.
        errorMsg = "";
        if (filename.isEmpty()) {
            errorMsg = "No input file";
            return;
        }
        Path path = Paths.get(filename);
        if (!Files.isReadable(path)) {
            errorMsg = "File cannot be read: " + filename;
            return;
        }

        // The stream is closed when the try block ends, so the workbook must be fully built from
        // the stream inside it.
        try (InputStream fis = Files.newInputStream(path)) {
            wb = WorkbookFactory.create(fis, password);
        } catch (EncryptedDocumentException ex) {
            errorMsg = "Document is password protected.";
            Logger.info(errorMsg);
            // Rethrown, unlike other failures, so the caller can ask for a password and try again;
            // errorMsg is still set.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMsg = ex.getMessage();
            // getMessage may be null, so a placeholder keeps the stored error non-empty and the
            // constructor's isEmpty check still sees the failure.
            if (errorMsg == null) {
                errorMsg = "???";
            }
            errorMsg = "Exception " + errorMsg;
            return;
        }
        // Only reached when the workbook opened, so on any early return dataType and selectedSheet
        // keep their previous values.
        dataType = determineDataType();

        // The last sheet is the default; selectSheet can change it later.
        selectedSheet = wb.getSheetAt(wb.getNumberOfSheets() - 1); // select the last sheet
    }

    private DataSource.DataSourceType determineDataType() {

        String[] quartersNames = {"Q1_VAT_BOX1", "Q1_VAT_BOX4", "Q1_VAT_BOX6", "Q1_VAT_BOX7",
            "Q2_VAT_BOX1", "Q2_VAT_BOX4", "Q2_VAT_BOX6", "Q2_VAT_BOX7",
            "Q3_VAT_BOX1", "Q3_VAT_BOX4", "Q3_VAT_BOX6", "Q3_VAT_BOX7",
            "Q4_VAT_BOX1", "Q4_VAT_BOX4", "Q4_VAT_BOX6", "Q4_VAT_BOX7"};

        String[] singleNames = {"VAT_BOX1", "VAT_BOX4", "VAT_BOX6", "VAT_BOX7"};
        singleReturnNameCount = 0;
        quartersReturnNameCount = 0;
        for (String cellName : singleNames) {
            Name aNamedCell = wb.getName(cellName);
            if (aNamedCell != null) {
                singleReturnNameCount++;
            }
        }
        // Four single-return names win outright. Otherwise any 4 of the 16 quarter names give
        // FOUR_QUARTERS, for example Q1 boxes 1, 4, 6 and 7 alone. The quarter count stays 0 when
        // all four single names exist.
        if (singleReturnNameCount != 4) {
            for (String cellName : quartersNames) {
                Name aNamedCell = wb.getName(cellName);
                if (aNamedCell != null) {
                    quartersReturnNameCount++;
                }
            }
            // With fewer than four matches in either set the file is still treated as a single
            // return.
            return (quartersReturnNameCount >= 4) ? DataSource.DataSourceType.FOUR_QUARTERS : DataSource.DataSourceType.SINGLE_RETURN;
        }
        return DataSource.DataSourceType.SINGLE_RETURN;
    }

    @Override
    public String populateBoxes(List<BoxesMap> boxMaps) {

        if (wb == null) {
            return "Workbook not opened";
        }
        if (boxMaps.isEmpty()) {
            return "No Boxmapping supplied!";
        }
        for (BoxesMap boxesMap : boxMaps) {
            String errorMsg = "";
            // Boxes run in order 1 to 9 because box 3 needs boxes 1 and 2, and box 5 needs boxes 3
            // and 4, to be filled first.
            for (int box = 1; box <= 9; box++) {
                BoxMapping bMap = boxesMap.getBox(box);
                bMap.setErrorMessage("");
                if (box == 3) {
                    bMap.setCellRef("Calculated");
                    // Box 3 is box 1 plus box 2, for example 100.00 + 20.00 = 120.00.
                    BigDecimal val = boxesMap.getBox(1).getValue().add(boxesMap.getBox(2).getValue());
                    bMap.setValue(val.doubleValue());
                } else if (box == 5) {
                    bMap.setCellRef("Calculated");
                    BigDecimal val = boxesMap.getBox(3).getValue().subtract(boxesMap.getBox(4).getValue());
                    // Box 5 is the size of the difference between boxes 3 and 4, so 120 - 200
                    // gives 80, not -80.
                    bMap.setValue(Math.abs(val.doubleValue()));
                } else {
                    String cellName = bMap.getName();
                    bMap.setErrorMessage("");
                    String result = null; // null if name not found in this workbook. Empty string if found ok. Not empty if found but error.
                    if (!cellName.isEmpty()) { // empty boxes are allowed, value 0.0
                        // A defined name is tried first, and only when no such name exists is the
                        // text read as a sheet!cell reference.
                        result = setBoxMapFromName(this.wb, cellName, bMap);
                        if (result == null) {
                            result = setBoxMapFromReference(this.wb, cellName, bMap);
                        }
                    }
                    if (result == null) {
                        bMap.setCellRef("Not present");
                        bMap.setValue(0.0);
                        if (bMap.isMandatory()) {
                            errorMsg = "Missing VAT_BOX" + box + " value";
                            bMap.setErrorMessage(errorMsg);
                        }
                    } else if (!result.isEmpty()) {
                        // Only the last error in a box set is kept, but each box still holds its
                        // own message, and the first of those is what gets returned.
                        errorMsg = result;
                    }

                }
            }
            boxesMap.setErrorMsg(errorMsg);
        }

        for (BoxesMap bm : boxMaps) {
            // return first error, or blank if no errors
            String result = bm.getFirstError();
            if (!result.isEmpty()) {
                Logger.error(result);
                return result;
            }
        }
        return "";
    }

    @Override
    public String getCellReference(int line, int col) {
        // line and col are zero-based, so line 0, col 0 on sheet "Data" gives "Data!A1", assuming
        // getColumnTitle maps 1 to A.
        return selectedSheet.getSheetName() + "!" + DataFileModel.getColumnTitle(col + 1) + (line + 1);
    }

    @Override
    public boolean hasAnyValidRangeNames() {
        return (singleReturnNameCount > 0 || quartersReturnNameCount > 0);
    }

    @Override
    public int getLineCount() {
        // getLastRowNum is zero-based, so adding 1 gives the count; with no sheet the count is 0.
        return selectedSheet != null ? selectedSheet.getLastRowNum() + 1 : 0;
    }

    @Override
    public int getColumnCount() {
        int maxCol = 0;
        Iterator<Row> rowItr = selectedSheet.rowIterator();
        while (rowItr.hasNext()) {
            Row r = rowItr.next();
            // getLastCellNum is already one past the last cell (and -1 for an empty row), so this
            // gives one more column than the widest row has.
            maxCol = Math.max(maxCol, r.getLastCellNum() + 1);
        }
        return maxCol;
    }

    @Override
    public List<String> getCellsInLine(int lineIndex) {
        DataFormatter df = new DataFormatter();
        // CSV emulation and cached formula results make the text match what the spreadsheet shows,
        // without recalculating formulas.
        df.setEmulateCSV(true);
        df.setUseCachedValuesForFormulaCells(true);
        Row row = selectedSheet.getRow(lineIndex);
        if (row == null) {
            return Collections.emptyList();
        }
        ArrayList<String> result = new ArrayList<>(row.getLastCellNum() + 1);
        // The inclusive bound adds one trailing empty string to each line, because getLastCellNum
        // is already one past the last cell.
        for (int i = 0; i <= row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null) {
                result.add(df.formatCellValue(cell));
            } else {
                result.add("");
            }
        }
        return result;
    }

    @Override
    public String getError() {
        return errorMsg;
    }

    /**
     * Set the contents of the box map using a defined name in the workbook.
     *
     * @param wb the workbook to use for finding cell references for named boxes
     * @param cellName the name to lookup in the workbook
     * @param sMap the box map to to set
     * @return null if the Name is not found or has no formula. If the named
     * cell from the workbook has no valid value or its cell ref has any
     * error, set this boxmap value to 0 and errormsg to describe the error, and
     * return the error as a message. If no error just return an empty string.
     */
    private String setBoxMapFromName(Workbook wb, String cellName, BoxMapping sMap) {
        Name aNamedCell = wb.getName(cellName);
        if (aNamedCell == null) {
            return null;
        }
        String errorMsg = "";
        String ref = aNamedCell.getRefersToFormula();
        if (ref == null) {
            return null;
        }
        // A #REF! means the name points at deleted cells, and a comma means a union of areas; both
        // are rejected before any area is parsed.
        if (ref.contains("#REF!") || ref.contains(",")) {
            String errDesc = ref.contains(",") ? " must not contain comma" : " Invalid";
            sMap.setCellRef("Invalid Reference ");
            sMap.setValue(0.0);
            errorMsg = aNamedCell.getRefersToFormula() + errDesc;
            sMap.setErrorMessage(errorMsg);
            return errorMsg;
        }
        AreaReference[] arefs = AreaReference.generateContiguous(wb.getSpreadsheetVersion(), ref);
        if (arefs.length > 0) {
            // The name must cover exactly one cell; a range such as A1:B2 is refused.
            if (arefs[0].getAllReferencedCells().length == 1) {
                CellReference cref = arefs[0].getFirstCell(); // first in case multiple refers
                sMap.setCellRef(cref.formatAsString());

                Sheet s = wb.getSheet(cref.getSheetName());
                // When the named sheet is not in the workbook, no value is set and an empty string
                // comes back, so this counts as found with no error.
                if (s != null) {
                    Row r = s.getRow(cref.getRow());
                    if (r != null) {
                        Cell c = r.getCell(cref.getCol());
                        errorMsg = setBoxMapFromCell(c, sMap);
                    } else {
                        sMap.setValue(0.0);
                        errorMsg = cellName + " has no value";
                        sMap.setErrorMessage(errorMsg);
                    }
                }
            } else {
                sMap.setCellRef("Not a single cell");
                sMap.setValue(0.0);
                errorMsg = cellName + " must name a single cell";
                sMap.setErrorMessage(errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Set the contents of the box map using the cell reference in the box map.
     *
     * @param wb the workbook to use for finding cell references
     * @param cellName the cell reference to lookup in the workbook
     * @param sMap the box map to to set
     * @return null if the reference does not name an existing sheet and a
     * valid row and column, or cellName is blank/null. If the referenced cell
     * has no valid value, set this boxmap value to 0 and errormsg to describe
     * the error, and return the error as a message. Otherwise return an empty
     * string.
     */
    private String setBoxMapFromReference(Workbook wb, String cellName, BoxMapping sMap) {
        if (cellName == null || cellName.isEmpty()) {
            return null;
        }
        String errorMsg = "";

        String sheetName = DataFile.getSheetName(cellName);
        int row = DataFile.getRow(cellName);
        int col = DataFile.getCol(cellName);

        Sheet s = wb.getSheet(sheetName);
        // Negative row or col means the text could not be read as a reference, so null lets the
        // caller report the box as not present.
        if (s != null && row >= 0 && col >= 0) {
            Row r = s.getRow(row);
            // A row that does not exist reports no value, as the name path does.
            if (r != null) {
                Cell c = r.getCell(col);
                errorMsg = setBoxMapFromCell(c, sMap);
                sMap.setCellRef(cellName);
            } else {
                sMap.setCellRef(cellName);
                sMap.setValue(0.0);
                errorMsg = cellName + " has no value";
                sMap.setErrorMessage(errorMsg);
            }
        } else {
            return null;
        }
        return errorMsg;
    }

    /**
     * Set the box map with a value from a workbook cell. If c is null or cannot
     * be parsed a numeric, set to zero and return an error message, and the
     * errorMessage in the box map
     * <p>
     * If the cell c holds a formula, the cached value will be used.
     * </p>
     *
     * @param c the cell to query for a value
     * @param sMap the box map to set
     * @return an empty string if no errors
     */
    private String setBoxMapFromCell(Cell c, BoxMapping sMap) {
        String errorMsg = "";
        try {
            // For formula cells only the cached result is used; formulas are never recalculated
            // here.
            if (c != null && (c.getCellType() == CellType.NUMERIC || (c.getCellType() == CellType.FORMULA && c.getCachedFormulaResultType() == CellType.NUMERIC))) {
                double d = c.getNumericCellValue();
                sMap.setValue(d);
            } else if (c != null && (c.getCellType() == CellType.STRING || (c.getCellType() == CellType.FORMULA && c.getCachedFormulaResultType() == CellType.STRING))) {
                String s = c.getStringCellValue();
                // Numbers stored as text are accepted when parseValue can read them; otherwise the
                // box is set to zero with an error.
                Double d = parseValue(s);
                if (d != null) {
                    sMap.setValue(d);
                } else {
                    sMap.setValue(0.0);
                    errorMsg = s.isBlank() ? "Value is empty" : "Cannot interpret " + s;
                    sMap.setErrorMessage(errorMsg);
                }
            } else {
                sMap.setValue(0.0);
                errorMsg = "Not a number";
                sMap.setErrorMessage(errorMsg);
            }

        } catch (Exception ex) {
            sMap.setValue(0.0);
            errorMsg = "Exception " + ex.getMessage();
            sMap.setErrorMessage(errorMsg);
        }
        return errorMsg;
    }

    public List<String> getSheetNames() {
        ArrayList<String> sheetNames = new ArrayList<>(wb.getNumberOfSheets());
        Iterator<Sheet> sheetItr = wb.sheetIterator();
        while (sheetItr.hasNext()) {
            sheetNames.add(sheetItr.next().getSheetName());
        }
        return sheetNames;
    }

    public void selectSheet(final String sheetName) {
        Sheet sheet = wb.getSheet(sheetName);
        // An unknown sheet name is ignored and the current selection is kept.
        if (sheet != null) {
            selectedSheet = sheet;
        }
    }

}
