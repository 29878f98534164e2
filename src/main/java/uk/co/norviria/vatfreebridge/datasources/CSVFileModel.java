/*
 * Reads a delimited text file named in the properties into a grid of string cells, then fills a
 * single return's boxes from it. reloadProperties clears the previous state, checks the file,
 * picks comma or tab from the character counts and splits every line, recording any problem in
 * errMsg rather than throwing. populateBoxes then reads each box's name as a cell reference into
 * that grid, computes boxes 3 and 5 from the others, and returns the first error found. The grid
 * is also exposed line by line, with spreadsheet-style references, for display.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.tinylog.Logger;

public class CSVFileModel implements DataFileModel {

    private String errMsg;
    /**
     * Holds one list of cells per file line; lines may differ in length, and maxCols holds the
     * longest.
     */
    private List<List<String>> fileCells;
    private int maxCols;
    private boolean ignoreQuotedDelimiters;
    private char delim;

    CSVFileModel(Properties props) {
        reloadProperties(props);
    }

    @Override
    public void reloadProperties(Properties props) {
        // Everything is reset first, so a reload never keeps cells or errors from an earlier file.
        errMsg = "";
        maxCols = 0;
        fileCells = new ArrayList<>();

        String filename = props.getProperty("company.inputDataFile", "");
        String ignoreQuotedDelimsProp = props.getProperty("model.ignoreQuotedDelims");
        // A missing property parses as false, so quoted delimiters are then split like any other.
        ignoreQuotedDelimiters = Boolean.parseBoolean(ignoreQuotedDelimsProp);

        if (filename.isEmpty()) {
            errMsg = "No input file";
            return;
        }

        Path path = Paths.get(filename);
        if (!Files.isReadable(path)) {
            errMsg = "File cannot be read: " + filename;
            return;
        }

        try {
            // An oversized file is flagged but still read, so its cells remain available.
            if (Files.size(path) > 10_000) errMsg = "File too large";

            List<String> lines;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path.toFile()), StandardCharsets.UTF_8))) {
                lines = reader.lines().toList();
            }
            if (lines.isEmpty()) errMsg = "File contains no data";

            //Check for commas v tabs
            setDelimiterFromLines(lines);

            for (String line : lines) {
                List<String> cells = csvDecode(line);

                fileCells.add(cells);
                maxCols = Math.max(maxCols, cells.size());
            }
        }
        catch (Exception ex) {
            Logger.error("Exception " + ex.getMessage());
            // A failure while reading leaves the exception message as the error, along with any
            // cells already added.
            errMsg = ex.getMessage();
        }
    }


    @Override
    public String populateBoxes(List<BoxesMap> boxesMaps) {

        // Only a list with exactly one map is accepted; anything else returns this message without
        // touching the maps.
        if (boxesMaps.size() != 1) return "CSV file only supports a single return!";

        BoxesMap boxesMap = boxesMaps.get(0);
        // The file-level error goes into the map, so getFirstError reports it before any box
        // error.
        boxesMap.setErrorMsg(errMsg);

        for (int box = 1; box <= 9; box++) {
            BoxMapping bm = boxesMap.getBox(box);
            // Clearing first lets the same map be filled again without stale messages.
            bm.setErrorMessage("");
            // Boxes are visited in order from 1 to 9, so boxes 1, 2 and 4 already hold their
            // values here. For example, 100.00 and 5.00 give box 3 a value of 105.00; a box 4 of
            // 120.00 then gives box 5 a value of 15.00, taken as an absolute value.
            if (box == 3) {
                bm.setCellRef("Calculated");
                BigDecimal val = boxesMap.getBox(1).getValue().add(boxesMap.getBox(2).getValue());
                bm.setValue(val.doubleValue());
                continue;
            }
            else if (box == 5) {
                bm.setCellRef("Calculated");
                BigDecimal val = boxesMap.getBox(3).getValue().subtract(boxesMap.getBox(4).getValue());
                bm.setValue(Math.abs(val.doubleValue()));
                continue;
            }

            String cellName = bm.getName();
            // The box name is read as a cell reference, so B3 gives row 2 and column 1. A name
            // such as VAT_BOX1 gives column -1 because of the underscore and falls to the missing
            // branch.
            int row = DataFile.getRow(cellName);
            int col = DataFile.getCol(cellName);

            // Short lines are allowed, so the column is checked against that line's own length.
            if (row >= 0 && col >= 0 && row < fileCells.size() && col < fileCells.get(row).size()) {
                String strVal = fileCells.get(row).get(col);
                bm.setCellRef("Line " + (row + 1) + ", Col " + (col + 1));

                if (strVal.trim().isEmpty()) {
                    bm.setErrorMessage("Empty value at " + cellName);
                    // Empty or unparsable cells are still set to zero, so an earlier value cannot
                    // carry into the box 3 and box 5 sums.
                    bm.setValue(0D);
                    continue;
                }

                Double d = parseValue(strVal);
                if (d != null) bm.setValue(d);
                else {
                    bm.setErrorMessage("Invalid value : " + strVal);
                    bm.setValue(0D);
                }
            }
            else {
                bm.setCellRef("Not present");
                bm.setValue(0D);

                // An absent optional box is left at zero with no error; BoxesMap marks only boxes
                // 1, 4, 6 and 7 as mandatory.
                if (bm.isMandatory()) {
                    bm.setCellRef("Invalid");
                    bm.setErrorMessage("Missing VAT_BOX" + box + " value");
                }
            }
        }

        return boxesMap.getFirstError();

    }

    /**
     * Splits one line on the chosen delimiter. With quote handling on, a delimiter between an
     * opening and a closing quote does not split the line, and the quotes stay in the cell text:
     * a,"b,c",d gives a, "b,c" and d.
     */
    private List<String> csvDecode(String line) {
        List<Integer> quoteIndices = new ArrayList<>();

        if (ignoreQuotedDelimiters) {
            int qi = 0;
            while (qi >= 0 && qi < line.length()) {
                // Records every double-quote position; the later passes remove those that are
                // escaped.
                qi = line.indexOf('\"', qi);
                if (qi >= 0) {quoteIndices.add(qi); qi++;}
            }

            qi = 0;
            while (qi >= 0 && qi < line.length()) {
                qi = line.indexOf("\\\"", qi);
                // A backslash-escaped quote is dropped from the list; the Integer cast makes
                // remove take a value rather than an index.
                if (qi >= 0) {quoteIndices.remove((Integer) (qi + 1)); qi = qi + 2;}
            }

            qi = 0;
            while (qi >= 0 && qi < line.length()) {
                // Doubled quotes stand for a literal quote, so both positions are dropped.
                qi = line.indexOf("\"\"", qi);
                if (qi >= 0) {
                    quoteIndices.remove((Integer) qi);
                    quoteIndices.remove((Integer) (qi + 1));
                    qi = qi + 2;
                }
            }
        }

        List<String> result = new ArrayList<>();
        int prevDi = 0;
        int di = 0;
        while (di >= 0 && di < line.length()) {
            di = line.indexOf(delim, di);

            if (di >= 0) {
                boolean isEscaped = false;
                // The remaining quotes pair up in order, first with second and third with fourth;
                // an odd last quote has no partner and protects nothing.
                for (int i = 0; i + 1 < quoteIndices.size(); i = i + 2) {
                    if (di > quoteIndices.get(i) && di < quoteIndices.get(i + 1)) {
                        isEscaped = true; break;
                    }
                }
                if (!isEscaped) {
                    result.add(line.substring(prevDi, di));
                    prevDi = di + 1;
                }
                di++;
            }
        }
        // The text after the last split is always added, so an empty line gives one empty cell and
        // a trailing delimiter gives an empty last cell.
        result.add(line.substring(prevDi));

        return result;
    }

    @Override
    public String getCellReference(int line, int col) {
        return DataFileModel.getColumnTitle(col + 1) + (line + 1);
    }

    @Override
    public boolean hasAnyValidRangeNames() {
        return false;
    }

    @Override
    public int getLineCount() {
        return fileCells.size();
    }

    @Override
    public int getColumnCount() {
        return maxCols;
    }

    @Override
    public List<String> getCellsInLine(int lineIndex) {
        if (lineIndex < 0 || lineIndex >= fileCells.size()) return Collections.emptyList();
        // Returns the stored list itself, not a copy.
        return fileCells.get(lineIndex);
    }

    @Override
    public String getError() {
        return errMsg;
    }

    private void setDelimiterFromLines(List<String> lines) {
        int commaCount = 0;
        int tabCount = 0;

        for (String line : lines) {
            commaCount+=line.chars().filter(value -> value == ',').count();
            tabCount += line.chars().filter(value -> value == '\t').count();
        }

        Logger.info("Source file contains " + commaCount + " commas and " + tabCount + " tabs");
        // Tabs win only when they are strictly more common across the whole file; a tie, including
        // none of either, gives a comma.
        if (tabCount > commaCount) delim = '\t';
        else delim = ',';
    }
}
