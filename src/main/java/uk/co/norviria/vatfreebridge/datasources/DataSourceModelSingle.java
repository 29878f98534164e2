/*
 * Implements the data source model as one box map for a single return, naming VAT boxes 1, 2, 4,
 * 6, 7, 8 and 9. Each getter ignores its row argument and takes the column as the box number, so
 * getCellValue(1, 6) and getCellValue(3, 6) read the same box. Box names start from the caller's
 * properties and can be reassigned through setVatBoxReference, which updates both the properties
 * copy and the box map. copySettingsToProperties then writes that copy back out.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

public class DataSourceModelSingle implements DataSourceModel {

    private final BoxesMap boxesMap;
    private final String filename;
    private final Properties properties;
    private final DataFileModel dataFileModel;

    public DataSourceModelSingle(Properties props) {
        // Delegates to the main constructor with an empty CSV file model, then sets a "File is
        // empty" message on the box map, which exists only once the delegated constructor has
        // built it.
        this(props, new CSVFileModel(new Properties()));
        boxesMap.setErrorMsg("File is empty");
    }

    public DataSourceModelSingle(Properties props, DataFileModel dataFileModel) {
        // Uses the caller's properties as defaults, so lookups fall back to them while changes
        // made here stay in this copy.
        properties = new Properties(props);
        this.dataFileModel = dataFileModel;
        filename = props.getProperty("company.inputDataFile", "");
        // create boxesMap with boxes loaded from properties file
        boxesMap = new BoxesMap(0);
        // When the file has valid range names, the caller's properties are forced to the standard
        // VAT_BOXn names before being read, replacing any saved custom mapping.
        if (dataFileModel.hasAnyValidRangeNames()) {
            props.setProperty("model.rangename.box1", "VAT_BOX1");
            props.setProperty("model.rangename.box2", "VAT_BOX2");
            props.setProperty("model.rangename.box4", "VAT_BOX4");
            props.setProperty("model.rangename.box6", "VAT_BOX6");
            props.setProperty("model.rangename.box7", "VAT_BOX7");
            props.setProperty("model.rangename.box8", "VAT_BOX8");
            props.setProperty("model.rangename.box9", "VAT_BOX9");
        }
        boxesMap.getBox(1).setName(props.getProperty("model.rangename.box1", "VAT_BOX1"));
        boxesMap.getBox(2).setName(props.getProperty("model.rangename.box2", "VAT_BOX2"));
        boxesMap.getBox(4).setName(props.getProperty("model.rangename.box4", "VAT_BOX4"));
        boxesMap.getBox(6).setName(props.getProperty("model.rangename.box6", "VAT_BOX6"));
        boxesMap.getBox(7).setName(props.getProperty("model.rangename.box7", "VAT_BOX7"));
        boxesMap.getBox(8).setName(props.getProperty("model.rangename.box8", "VAT_BOX8"));
        boxesMap.getBox(9).setName(props.getProperty("model.rangename.box9", "VAT_BOX9"));
    }

    @Override
    public void copySettingsToProperties(Properties props) {

        // Values come from the properties copy, not from the box map; model.ignoreQuotedDelims is
        // carried over along with the box names.
        List<String> propertyKeys = List.of("model.rangename.box1", "model.rangename.box2",
                "model.rangename.box4", "model.rangename.box6", "model.rangename.box7", "model.rangename.box8",
                "model.rangename.box9", "model.ignoreQuotedDelims");
        for (String key : propertyKeys) {
            String value = properties.getProperty(key);
            // remove if null
            if (value != null) {
                props.put(key, value);
            }  else {
                // A key with no value in the copy or its defaults is removed from the target, so
                // an earlier setting there does not survive.
                props.remove(key);
            }
        }
    }

    @Override
    public DataSource.DataSourceType getDataType() {
        return DataSource.DataSourceType.SINGLE_RETURN;
    }

    @Override
    public String getCellRangeName(int row, int col) {
        return boxesMap.getBox(col).getName();
    }

    @Override
    public String getCellRef(int row, int col) {
        return boxesMap.getBox(col).getCellRef();
    }

    @Override
    public BigDecimal getCellValue(int row, int col) {
        return boxesMap.getBox(col).getValue();
    }

    @Override
    public String getCellRefError(int row, int col) {
        return boxesMap.getBox(col).getErrorMessage();
    }

    @Override
    public boolean isQuarterValid(int q) {
        // There is only one box map, so the quarter number is ignored and every quarter shares its
        // validity.
        return !boxesMap.hasError();
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public List<BoxesMap> getBoxMaps() {
        // Wraps the single map in an immutable one-element list.
        return List.of(boxesMap);
    }

    @Override
    public BoxMapping getBoxMappingForName(String name) {
        for (var bm : boxesMap.getBoxMapping()) {
            if (bm.getName().equals(name)) {
                return bm;
            }
        }
        // not found
        return null;
    }

    @Override
    public boolean hasError() {
        return boxesMap.hasError();
    }

    @Override
    public String getFirstError() {
        return boxesMap.getFirstError();
    }

    @Override
    public DataFileModel getDataFileModel() {
        return dataFileModel;
    }

    public void setVatBoxReference(String bmName, Integer vatBox) {
        if (vatBox == null) {
            // null VAT box so nothing to do
            return;
        }
        // search for any existing vat box with bmName and reset to default
        for (int i = 1; i <= 9; i++) {
            // Clearing first leaves the name on at most one box among these properties: if Sales
            // is on box 6 and is assigned to box 1, box 6 returns to VAT_BOX6 before box 1 becomes
            // Sales.
            String curRef = properties.getProperty("model.rangename.box" + i);
            if (bmName.equals(curRef)) {
                String defRef = "VAT_BOX" + i;
                properties.setProperty("model.rangename.box" + i, defRef);
                boxesMap.getBox(i).setName(defRef);
            }
        }
        // A box number outside 1 to 9 only clears earlier uses of the name and assigns nothing.
        if (vatBox >= 1 && vatBox <= 9) {
            // valid box number: set box name and properties
            properties.setProperty("model.rangename.box" + vatBox, bmName);
            boxesMap.getBox(vatBox).setName(bmName);
        }

    }
}
