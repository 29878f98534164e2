/*
 * Reads VAT box values from a small comma- or tab-delimited text file into the same nine-entry
 * SheetMapping array the spreadsheet reader fills. Each mapping name is turned into a row and a
 * column and looked up in the split lines. Boxes 3 and 5 are computed from earlier boxes, and the
 * method returns an error message that is empty on success.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.tinylog.Logger;

public class TextDataFile extends DataFile {

    final private String filename;

    TextDataFile(String filename) {
        this.filename = filename;
    }


    /**
     * Same contract as the spreadsheet loader: nine mappings in box order, all first marked
     * "Invalid file", with the last error seen returned.
     */
    String load(SheetMapping[] sheetMap){
        String errMsg = "";
        for(int i=0;i<sheetMap.length;i++) sheetMap[i].setErrorMessage("Invalid file");
        if (filename.isEmpty()) {
            errMsg = "No input file";
            return errMsg;
        }
        Path path = Paths.get(filename);
        if (!Files.isReadable(path)) {
            errMsg = "File cannot be read: " + filename;
            return errMsg;
        }

        try {
            // Files over 10000 bytes, or with no lines, return before any mapping is cleared, so
            // all of them stay marked "Invalid file".
            if (Files.size(path) > 10000) return "File too large";
            List<String> lines = Files.readAllLines(path);
            if (lines.isEmpty()) return "File contains no data";
            // a comma anywhere wins; otherwise a tab seen on any line is used
            String delim = ",";
            for(String line : lines){
                if (line.contains(",")){
                    delim = ","; break;
                }
                else if(line.contains("\t")) delim = "\t";
            }
            String[][] cells = new String[lines.size()][];
            // String.split drops trailing empty fields, so a line such as "5,," yields one column.
            // A box pointing at a later column on that line falls to the not-present branch.
            for (int i = 0;i<cells.length;i++) cells[i] = lines.get(i).split(delim);
            for (int box = 1; box <= 9; box++) {
                SheetMapping sMap = sheetMap[box-1];
                sMap.setErrorMessage("");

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
                    sMap.setValue(Math.abs(val.doubleValue()));
                }
                else {
                    String cellName = sMap.getName();
                    int row = getRow(cellName);
                    int col = getCol(cellName);
                    if (row >= 0 && col >= 0 && row < cells.length && col < cells[row].length) {
                        String strVal = cells[row][col];
                        sMap.setCellRef("Line " + (row + 1) + ", Col " + (col + 1));
                        if (strVal.trim().isEmpty()) {
                            errMsg = "Empty value at " + cellName;
                            sMap.setErrorMessage(errMsg);
                        } else {
                            try {
                                // parseDouble ignores surrounding whitespace and accepts
                                // exponents, so " 1e3 " reads as 1000.
                                double d = Double.parseDouble(strVal);
                                sMap.setValue(d);
                            } catch (NumberFormatException ex) {
                                errMsg = "Invalid value : " + strVal;
                                sMap.setErrorMessage(errMsg);
                            }
                        }
                    } else { //index out of bounds
                        // Out-of-range positions store 0. Only a mandatory box reports an error,
                        // and it is shown with the reference "Invalid".
                        sMap.setCellRef("Not present");
                        sMap.setValue(0.0);
                        if (sMap.isMandatory()) {
                            errMsg = "Missing " + cellName + " in input data";
                            sMap.setCellRef("Invalid");
                            sMap.setErrorMessage(errMsg);
                        }
                    }
                }
            }

        }
        catch(Exception ex){
            Logger.error("Exception " + ex.getMessage());
            errMsg = ex.getMessage();
        }

        return errMsg;
    }


}
