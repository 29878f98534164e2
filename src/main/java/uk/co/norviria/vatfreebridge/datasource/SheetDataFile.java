/*
 * Reads VAT box values from a spreadsheet workbook opened with Apache POI, using an optional
 * password. The constructor scans the workbook's defined names to classify it as a single return
 * or four quarterly returns. load then fills a nine-entry SheetMapping array, taking each box from
 * a defined name or, failing that, a plain cell reference, and computing boxes 3 and 5. Results
 * come back as a message string that is empty on success, and errors are also left on the affected
 * mappings. An EncryptedDocumentException is logged and rethrown so the caller can ask for a
 * password.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.tinylog.Logger;

public class SheetDataFile extends DataFile {
    final private String filename;
    final private String password;
    /**
     * Stays UNKNOWN when the scan cannot open or read the workbook.
     */
    private DataSource.DataSourceType dataType = DataSource.DataSourceType.UNKNOWN;

    /**
     * Scan failures are only logged, so construction succeeds with an UNKNOWN type. An encrypted
     * workbook still throws out of the constructor.
     */
    SheetDataFile(String filename, String password) {
        this.filename = filename;
        this.password = password;
        String errMsg = determineDataType();
        if (!errMsg.isEmpty()){
            Logger.warn("Error scanning data source " + filename + ". ErrMsg = " + errMsg);
        }
    }

    /**
     * Returns an empty string or an error message. dataType is set only once the workbook has
     * opened.
     */
    private String determineDataType() {
        String errorMsg = "";
        if (filename.isEmpty()) {
            errorMsg = "No input file";
            return errorMsg;
        }
        Path path = Paths.get(filename);
        if (!Files.isReadable(path)) {
            errorMsg = "File cannot be read: " + filename;
            return errorMsg;
        }
        String[] quartersNames = {"Q1_VAT_BOX1","Q1_VAT_BOX4","Q1_VAT_BOX6","Q1_VAT_BOX7",
                                  "Q2_VAT_BOX1","Q2_VAT_BOX4","Q2_VAT_BOX6","Q2_VAT_BOX7",
                                  "Q3_VAT_BOX1","Q3_VAT_BOX4","Q3_VAT_BOX6","Q3_VAT_BOX7",
                                  "Q4_VAT_BOX1","Q4_VAT_BOX4","Q4_VAT_BOX6","Q4_VAT_BOX7"};
        String[] singleNames = {"VAT_BOX1","VAT_BOX4", "VAT_BOX6", "VAT_BOX7"};
        int singleNameCount = 0;
        int quartersNameCount = 0;
        try (InputStream fis = Files.newInputStream(path)) {
            Workbook wb = WorkbookFactory.create(fis,password);
            Name aNamedCell;
            for (String cellName: singleNames){
                aNamedCell = wb.getName(cellName);
                if (aNamedCell != null) singleNameCount++;
            }
            // If all four single-return names exist, the quarter names are never checked. If, for
            // example, only three exist, the quarter names are counted instead.
            if (singleNameCount == 4){
                dataType = DataSource.DataSourceType.SINGLE_RETURN;
            }
            else {
                for (String cellName: quartersNames){
                    aNamedCell = wb.getName(cellName);
                    if (aNamedCell != null) quartersNameCount++;
                }
                // Any four of the sixteen quarter names are enough, even when all four come from
                // one quarter, as Q1_VAT_BOX1, Q1_VAT_BOX4, Q1_VAT_BOX6 and Q1_VAT_BOX7 would.
                dataType =  (quartersNameCount >= 4) ? DataSource.DataSourceType.FOUR_QUARTERS : DataSource.DataSourceType.SINGLE_RETURN; //defaults to single return if scan fails
            }

        } catch (EncryptedDocumentException ex){
            Logger.info("Document is encrypted, prompt for password");
            throw ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            errorMsg = ex.getMessage();
            // A null message is replaced so the returned string is non-empty and gets logged.
            if (errorMsg == null) errorMsg = "???";
            errorMsg = "Exception " + errorMsg;
        }
        if (!errorMsg.isEmpty()) Logger.error(errorMsg);
        return errorMsg;
    }

    public DataSource.DataSourceType getDataType(){
        return dataType;
    }

    /**
     * sheetMap needs at least nine entries in box order, with box n at index n-1. Every entry is
     * first marked "Invalid file", so an early return leaves them all flagged. The return value
     * holds the last error seen, because later boxes overwrite earlier ones.
     */
    String load(SheetMapping[] sheetMap){
        String errorMsg = "";
        for(int i=0;i<sheetMap.length;i++) sheetMap[i].setErrorMessage("Invalid file");

        if (filename.isEmpty()) {
            errorMsg = "No input file";
            return errorMsg;
        }
        Path path = Paths.get(filename);
        if (!Files.isReadable(path)) {
            errorMsg = "File cannot be read: " + filename;
            return errorMsg;
        }
        try (InputStream fis = Files.newInputStream(path)) {
            Workbook wb = WorkbookFactory.create(fis,password);
            for (int box = 1; box <= 9; box++) {
                SheetMapping sMap = sheetMap[box-1];
                sMap.setErrorMessage("");
                // Uses the values of boxes 1 and 2 as already rounded by SheetMapping; for
                // example, 100.50 + 20.25 gives 120.75.
                if (box == 3) {
                    sMap.setCellRef("Calculated");
                    //set box 3 from box 1and 2 by summation, ok to do this here as the mapping table is sequential 1..9
                    BigDecimal val = sheetMap[0].getValue().add(sheetMap[1].getValue());
                    sMap.setValue(val.doubleValue());
                }
                else if (box == 5) {
                    sMap.setCellRef("Calculated");
                    //set box 5 from box 3 and 4 by Subt, ok to do this here as the mapping table is sequential 1..9
                    BigDecimal val = sheetMap[2].getValue().subtract(sheetMap[3].getValue());
                    sMap.setValue(Math.abs(val.doubleValue())); //NB Box5 can't be negative, so the absolute difference is used
                }
                else {
                    String cellName = sMap.getName();
                    sMap.setErrorMessage("");
                    String result = null;
                    // The defined name is tried first and the plain reference second. An empty
                    // name skips both, leaving result null.
                    if (!cellName.isEmpty()) {
                        result = setSMapFromName(wb, cellName, sMap);
                        if (result == null) {  //no name matched in workbook
                            result = setSMapFromReference(wb, cellName, sMap);
                        }
                    }

                    // Null means neither lookup resolved the box. The value becomes 0, and only a
                    // mandatory box produces an error.
                    if (result == null) { //wasn't present
                        sMap.setCellRef("Not present");
                        sMap.setValue(0.0);
                        if (sMap.isMandatory()) {
                            errorMsg = "Missing " + cellName + " named range";
                            sMap.setErrorMessage(errorMsg);
                        }
                    } else if (!result.isEmpty()) { //got an error
                        errorMsg = result;
                    }
                }
            }
        }
        catch (EncryptedDocumentException ex){
            Logger.info("Document is encrypted, prompt for password");
            throw ex;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            errorMsg = ex.getMessage();
            if (errorMsg == null) errorMsg = "???";
            errorMsg = "Exception " + errorMsg;
        }
        if (!errorMsg.isEmpty()) Logger.error(errorMsg);
        return errorMsg;
    }


    /**
     * Returns null when the workbook has no such name, so the caller falls back to a reference.
     * Otherwise it returns an empty string on success or an error message.
     */
    private String setSMapFromName(Workbook wb, String cellName, SheetMapping sMap) {
        Name aNamedCell = wb.getName(cellName);
        if (aNamedCell == null) return null;
        String errorMsg = "";
        String ref = aNamedCell.getRefersToFormula();

        // #REF! marks a name whose target no longer exists; a comma marks a multi-area range.
        if (ref.contains("#REF!") || ref.contains(",")){
            sMap.setCellRef("Invalid Reference ");
            sMap.setValue(0.0);
            String errDesc = (ref.contains(",")) ? " must not contain comma" : " Invalid";
            errorMsg = aNamedCell.getRefersToFormula() + errDesc;
            sMap.setErrorMessage(errorMsg);
        }
        else {
            //Note generateContiguous accepts ranges like "Sheet1!$T$2:$C$3"
            //Only if comma in the cell range does it throw an exception which is why comma check is necessary
            AreaReference[] arefs = AreaReference.generateContiguous(wb.getSpreadsheetVersion(), ref);

            if (arefs.length > 0) {
                // Exactly one cell is accepted; for example, Sheet1!$B$2 passes, while
                // Sheet1!$B$2:$B$3 covers two cells and is rejected.
                if (arefs[0].getAllReferencedCells().length == 1) {
                    CellReference cref = arefs[0].getFirstCell();
                    sMap.setCellRef(cref.formatAsString());
                    Sheet s = wb.getSheet(cref.getSheetName());
                    if (s != null) {
                        Row r = s.getRow(cref.getRow());
                        if (r != null) {
                            Cell c = r.getCell(cref.getCol());
                            errorMsg = setSMapFromCell(c, sMap);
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
        }
        return errorMsg;
    }

    /**
     * Returns null when the reference can't be resolved, so the caller treats the box as not
     * present. A missing row reports no value, as the name path does.
     */
    private String setSMapFromReference(Workbook wb, String cellName, SheetMapping sMap) {
        // A sheet, row or column that cannot be resolved returns null, which the caller treats as
        // not present.
        if ((cellName == null) || (cellName.isEmpty()))return null;
        String errorMsg = "";
        String sheetName = getSheetName(cellName);
        int row = getRow(cellName);
        int col = getCol(cellName);
        // A reference without a sheet name reads the first sheet.
        Sheet s = (sheetName.isEmpty()) ? wb.getSheetAt(0) : wb.getSheet(sheetName);
        if ((s != null) && (row >= 0) && (col >= 0)){
            Row r = s.getRow(row);
            if(r != null){
                Cell c = r.getCell(col);
                errorMsg = setSMapFromCell(c, sMap);
                sMap.setCellRef(cellName);
            } else {
                sMap.setCellRef(cellName);
                sMap.setValue(0.0);
                errorMsg = cellName + " has no value";
                sMap.setErrorMessage(errorMsg);
            }
            return errorMsg;
        }
        return null;
    }


    /**
     * Only NUMERIC and FORMULA cells are read; for a formula cell, POI returns the cached numeric
     * result. A missing, blank, text or boolean cell stores 0 and reports "Not a number".
     */
    private String setSMapFromCell(Cell c, SheetMapping sMap){
        String errorMsg = "";
        if ((c != null) && ((c.getCellType() == CellType.NUMERIC) || (c.getCellType() == CellType.FORMULA))) {
            double d = c.getNumericCellValue();
            sMap.setValue(d);
        } else {
            sMap.setValue(0.0);
            errorMsg = "Not a number";
            sMap.setErrorMessage(errorMsg);
        }
        return errorMsg;
    }

}
