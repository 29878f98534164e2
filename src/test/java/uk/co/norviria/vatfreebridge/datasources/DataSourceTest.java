/*
 * Builds data sources from generated Excel workbooks and CSV files in a shared temporary folder.
 * It checks the nine VAT box values, their cell references and the errors reported for them. Plain
 * VAT_BOXn names give one return, and Qq_VAT_BOXn names give four quarters. CSV boxes are linked
 * to cells by hand, saved to properties and reloaded. Further tests cover quoted delimiters, the
 * values window, and helpers that turn cell names into rows and columns and text into values.
 */
package uk.co.norviria.vatfreebridge.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.norviria.vatfreebridge.TestSupport;

class DataSourceTest {

    /**
     * Shared by every test in the class. csv always writes values.csv, so each call replaces the
     * last file.
     */
    @TempDir
    static Path dir;

    /** A workbook whose sheet Data holds the values in column A and the quarters' in columns B to E. */
    private static Properties workbook(String fileName, Map<String, String> names) throws Exception {
        Path file = dir.resolve(fileName);
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet("Data");
            // Cell (r, c) holds values[r] × (c + 1): column A has the listed values, B twice them,
            // up to E at five times.
            double[] values = {100.5, 20, 0, 50.25, 0, 1000, 200, 10, 5};
            for (int r = 0; r < 9; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 5; c++) {
                    row.createCell(c).setCellValue(values[r] * (c + 1));
                }
            }
            for (Map.Entry<String, String> entry : names.entrySet()) {
                Name name = wb.createName();
                name.setNameName(entry.getKey());
                name.setRefersToFormula(entry.getValue());
            }
            wb.write(out);
        }
        Properties props = new Properties();
        props.setProperty("company.inputDataFile", file.toString());
        return props;
    }

    private static Properties csv(String content) throws Exception {
        Path file = Files.writeString(dir.resolve("values.csv"), content);
        Properties props = new Properties();
        props.setProperty("company.inputDataFile", file.toString());
        return props;
    }

    private static void assertBoxes(DataSourceModel model, int quarter, double... expected) {
        for (int box = 1; box <= 9; box++) {
            // compareTo ignores scale, so 1000.5 matches a value read as 1000.50.
            assertEquals(0, BigDecimal.valueOf(expected[box - 1]).compareTo(model.getCellValue(quarter, box)),
                    "box " + box + " is " + model.getCellValue(quarter, box));
        }
    }

    @Test
    void singleReturnNamesGiveTheBoxesWithBoxes3And5Calculated() throws Exception {
        // Boxes 3 and 5 have no name. Box 3 = 100.5 + 20 = 120.5 and box 5 = 120.5 - 50.25 =
        // 70.25.
        Properties props = workbook("single.xlsx", Map.of("VAT_BOX1", "Data!$A$1", "VAT_BOX2", "Data!$A$2",
                "VAT_BOX4", "Data!$A$4", "VAT_BOX6", "Data!$A$6", "VAT_BOX7", "Data!$A$7", "VAT_BOX8", "Data!$A$8",
                "VAT_BOX9", "Data!$A$9"));
        DataSourceModel model = DataSource.createDataSource(props);
        assertEquals(DataSource.DataSourceType.SINGLE_RETURN, model.getDataType());
        assertFalse(model.hasError(), model.getFirstError());
        assertBoxes(model, 1, 100.5, 20, 120.5, 50.25, 70.25, 1000, 200, 10, 5);
        assertEquals("Data!$A$4", model.getCellRef(1, 4));
        assertEquals("Calculated", model.getCellRef(1, 3));
    }

    @Test
    void fourQuarterNamesGiveFourReturns() throws Exception {
        Map<String, String> names = new HashMap<>();
        String[] columns = {"B", "C", "D", "E"};
        for (int q = 1; q <= 4; q++) {
            for (int box : new int[]{1, 2, 4, 6, 7, 8, 9}) {
                // Quarter q reads column q + 1, so box 1 is 100.5 × 2 = 201 in Q1 and 100.5 × 5 =
                // 502.5 in Q4.
                names.put("Q" + q + "_VAT_BOX" + box, "Data!$" + columns[q - 1] + "$" + box);
            }
        }
        DataSourceModel model = DataSource.createDataSource(workbook("quarters.xlsx", names));
        assertEquals(DataSource.DataSourceType.FOUR_QUARTERS, model.getDataType());
        assertTrue(model.isQuarterValid(4));
        assertBoxes(model, 1, 201, 40, 241, 100.5, 140.5, 2000, 400, 20, 10);
        assertBoxes(model, 4, 502.5, 100, 602.5, 251.25, 351.25, 5000, 1000, 50, 25);
        assertEquals("Q3_VAT_BOX6", model.getCellRangeName(3, 6));
    }

    @Test
    void badNamedCellsAndAMissingMandatoryBoxAreErrors() throws Exception {
        // One bad name of each kind: a broken reference, two areas joined by a comma, and a
        // three-cell range. VAT_BOX7 and VAT_BOX8 are not defined.
        DataSourceModel model = DataSource.createDataSource(workbook("errors.xlsx", Map.of("VAT_BOX1", "Data!#REF!",
                "VAT_BOX2", "Data!$A$1,Data!$A$2", "VAT_BOX4", "Data!$A$4", "VAT_BOX6", "Data!$A$1:$A$3")));
        assertTrue(model.getCellRefError(1, 1).endsWith(" Invalid"), model.getCellRefError(1, 1));
        assertTrue(model.getCellRefError(1, 2).endsWith(" must not contain comma"));
        assertEquals("", model.getCellRefError(1, 4));
        assertEquals("VAT_BOX6 must name a single cell", model.getCellRefError(1, 6));
        assertEquals("Missing VAT_BOX7 value", model.getCellRefError(1, 7));
        assertEquals("Not present", model.getCellRef(1, 8));
        assertFalse(model.isQuarterValid(1));
    }

    @Test
    void csvFileValuesAreLinkedToBoxesAndTheLinksKept() throws Exception {
        Properties props = csv("Sales VAT,1000.50\nAcquisitions,0\nReclaimed,250\nSales,5000\nPurchases,1200\n");
        DataSourceModelSingle model = (DataSourceModelSingle) DataSource.createDataSource(props);
        assertEquals("Missing VAT_BOX1 value", model.getFirstError());

        // as Select VAT Box values does for a right-clicked cell
        DataFileModel file = model.getDataFileModel();
        // getCellReference takes a zero-based line and column, so (0, 1) is the second cell of the
        // first line. The nulls skip the calculated boxes 3 and 5.
        String[] cells = {file.getCellReference(0, 1), file.getCellReference(1, 1), null, file.getCellReference(2, 1), null,
            file.getCellReference(3, 1), file.getCellReference(4, 1)};
        for (int box = 1; box <= 7; box++) {
            if (cells[box - 1] != null) {
                model.setVatBoxReference(cells[box - 1], box);
            }
        }
        // An empty string means no box was left without a value.
        assertEquals("", file.populateBoxes(model.getBoxMaps()));
        assertBoxes(model, 1, 1000.5, 0, 1000.5, 250, 750.5, 5000, 1200, 0, 0);
        assertEquals("Line 4, Col 2", model.getCellRef(1, 6));

        Properties saved = new Properties();
        saved.setProperty("company.inputDataFile", props.getProperty("company.inputDataFile"));
        // The links written to the properties are enough to rebuild the same values.
        model.copySettingsToProperties(saved);
        assertBoxes(DataSource.createDataSource(saved), 1, 1000.5, 0, 1000.5, 250, 750.5, 5000, 1200, 0, 0);

        // a cell links to one box only: moving it puts the old box back to its default name
        model.setVatBoxReference("B4", 7);
        assertEquals("VAT_BOX6", model.getCellRangeName(1, 6));
        assertEquals("Missing VAT_BOX6 value", file.populateBoxes(model.getBoxMaps()));
    }

    @Test
    void csvQuotedDelimitersAreOneCellOnlyWhenAsked() throws Exception {
        Properties props = csv("a,\"b,c\",d\n");
        assertEquals(List.of("a", "\"b", "c\"", "d"), new CSVFileModel(props).getCellsInLine(0));
        props.setProperty("model.ignoreQuotedDelims", "true");
        assertEquals(List.of("a", "\"b,c\"", "d"), new CSVFileModel(props).getCellsInLine(0));
    }

    @Test
    void selectValuesRebuildsTheColumnsWhenQuotedValuesBecomeOneCell() throws Exception {
        SelectValuesView view = new SelectValuesView(DataSource.createDataSource(csv("a,\"b,c\",d\n")));
        // show must run on the JavaFX thread, and window polls until its stage appears.
        Platform.runLater(() -> view.show(0, 0));
        Stage stage = TestSupport.window("Select VAT Box Values");
        Parent root = stage.getScene().getRoot();
        // the line number column, then one column a cell
        assertEquals(5, ((TableView<?>) root.lookup(".table-view")).getColumns().size());
        TestSupport.fx(() -> {
            ((CheckBox) root.lookup(".check-box")).fire();
            return null;
        });
        assertEquals(4, ((TableView<?>) root.lookup(".table-view")).getColumns().size());
        TestSupport.fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void cellNamesAndValues() throws Exception {
        // Rows are zero-based. Sheet prefixes, $ signs, lower case and a leading space are
        // accepted. No digits, or a digit before the letters, give -1.
        assertEquals(2, DataFile.getRow("$B$3"));
        assertEquals(6, DataFile.getRow(" sheet1!$c$7"));
        assertEquals(-1, DataFile.getRow("B"));
        assertEquals(-1, DataFile.getRow("1B2"));
        assertEquals(122, DataFile.getRow("AB123"));
        assertEquals(999, DataFile.getRow("Data!$C$1000"));
        assertEquals(2, DataFile.getCol(" sheet1!$c$7"));
        assertEquals(25, DataFile.getCol("Z9"));
        // AB counts as 1 × 26 + 2 = 28, so its zero-based column is 27.
        assertEquals(27, DataFile.getCol("AB12"));
        assertEquals(27, DataFile.getCol("$AB$123"));
        assertEquals(-1, DataFile.getCol("A-1"));
        assertEquals("Sheet1", DataFile.getSheetName("Sheet1!B3"));

        // Titles are one-based. 53 = 2 × 26 + 1 gives BA, 676 = 25 × 26 + 26 gives YZ, and 0 gives
        // an empty string.
        assertEquals("A", DataFileModel.getColumnTitle(1));
        assertEquals("BA", DataFileModel.getColumnTitle(53));
        assertEquals("YZ", DataFileModel.getColumnTitle(676));
        assertEquals("?+", DataFileModel.getColumnTitle(677));
        assertEquals("", DataFileModel.getColumnTitle(0));

        // Empty properties give a model with no file, which is enough for these helpers.
        DataFileModel file = new CSVFileModel(new Properties());
        assertEquals(26, file.getColumnIndex("AA"));
        assertEquals(-1, file.getColumnIndex("a"));
        assertEquals(-1, file.getColumnIndex("ABC"));
        // The pound sign and the thousands comma are dropped, and a trimmed None reads as zero.
        // Text that is not a number, or an empty string, gives null.
        assertEquals(1234.5, file.parseValue("£1,234.50"));
        assertEquals(0.0, file.parseValue(" None "));
        assertNull(file.parseValue("abc1"));
        assertNull(file.parseValue(""));
    }
}
