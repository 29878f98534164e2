/*
 * Implements the data source model as four quarterly box maps, one per quarter in list order, each
 * naming VAT boxes 1, 2, 4, 6, 7, 8 and 9. The constructor takes each box name from the caller's
 * properties. The getters treat the interface's row as a quarter from 1 to 4 and its column as a
 * box number, indexing the list with quarter minus one. Error state is not stored here but read
 * from the box maps each time it is asked for.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataSourceModelQuarters implements DataSourceModel {

    private final List<BoxesMap> boxesMaps;
    private final String filename;
    private final Properties properties;
    private final DataFileModel dataFileModel;

    public DataSourceModelQuarters(Properties props, DataFileModel dataFileModel) {
        // Built with the caller's properties as its defaults, so lookups fall back to them, while
        // setProperty on this copy leaves the caller's object unchanged.
        properties = new Properties(props);
        this.dataFileModel = dataFileModel;
        filename = props.getProperty("company.inputDataFile", "");
        // create boxesMaps for 4 quarters with boxes loaded from properties file
        boxesMaps = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            int q = i + 1;
            // When the data file has any valid range names, the caller's properties are
            // overwritten with the standard names, so saved custom names are ignored; for q = 2,
            // box 6 becomes Q2_VAT_BOX6.
            if (dataFileModel.hasAnyValidRangeNames()) {
                props.setProperty("model.rangename.q" + q + "_box1", "Q" + q + "_VAT_BOX1");
                props.setProperty("model.rangename.q" + q + "_box2", "Q" + q + "_VAT_BOX2");
                props.setProperty("model.rangename.q" + q + "_box4", "Q" + q + "_VAT_BOX4");
                props.setProperty("model.rangename.q" + q + "_box6", "Q" + q + "_VAT_BOX6");
                props.setProperty("model.rangename.q" + q + "_box7", "Q" + q + "_VAT_BOX7");
                props.setProperty("model.rangename.q" + q + "_box8", "Q" + q + "_VAT_BOX8");
                props.setProperty("model.rangename.q" + q + "_box9", "Q" + q + "_VAT_BOX9");
            }
            // Names are read back from props and fall back to the standard name when a key is
            // absent; boxes 3 and 5 are not named here.
            BoxesMap bm = new BoxesMap(q);
            bm.getBox(1).setName(props.getProperty("model.rangename.q" + q + "_box1", "Q" + q + "_VAT_BOX1"));
            bm.getBox(2).setName(props.getProperty("model.rangename.q" + q + "_box2", "Q" + q + "_VAT_BOX2"));
            bm.getBox(4).setName(props.getProperty("model.rangename.q" + q + "_box4", "Q" + q + "_VAT_BOX4"));
            bm.getBox(6).setName(props.getProperty("model.rangename.q" + q + "_box6", "Q" + q + "_VAT_BOX6"));
            bm.getBox(7).setName(props.getProperty("model.rangename.q" + q + "_box7", "Q" + q + "_VAT_BOX7"));
            bm.getBox(8).setName(props.getProperty("model.rangename.q" + q + "_box8", "Q" + q + "_VAT_BOX8"));
            bm.getBox(9).setName(props.getProperty("model.rangename.q" + q + "_box9", "Q" + q + "_VAT_BOX9"));
            boxesMaps.add(bm);
        }
    }

    @Override
    public void copySettingsToProperties(Properties props) {
        // Keys are numbered by list position, so the second map writes model.rangename.q2_box1,
        // and the names come from the boxes, so names set on them after construction are saved.
        int q = 1;
        for (BoxesMap boxesMap : boxesMaps) {
            props.setProperty("model.rangename.q" + q + "_box1", boxesMap.getBox(1).getName());
            props.setProperty("model.rangename.q" + q + "_box2", boxesMap.getBox(2).getName());
            props.setProperty("model.rangename.q" + q + "_box4", boxesMap.getBox(4).getName());
            props.setProperty("model.rangename.q" + q + "_box6", boxesMap.getBox(6).getName());
            props.setProperty("model.rangename.q" + q + "_box7", boxesMap.getBox(7).getName());
            props.setProperty("model.rangename.q" + q + "_box8", boxesMap.getBox(8).getName());
            props.setProperty("model.rangename.q" + q + "_box9", boxesMap.getBox(9).getName());
            q++;
        }
    }

    @Override
    public DataSource.DataSourceType getDataType() {
        return DataSource.DataSourceType.FOUR_QUARTERS;
    }

    @Override
    public String getCellRangeName(int quarter, int box) {
        // Quarter is 1-based; a quarter outside 1 to 4 makes the list lookup throw
        // IndexOutOfBoundsException.
        return boxesMaps.get(quarter - 1).getBox(box).getName();
    }

    @Override
    public String getCellRef(int quarter, int box) {
        return boxesMaps.get(quarter - 1).getBox(box).getCellRef();
    }

    @Override
    public BigDecimal getCellValue(int quarter, int box) {
        return boxesMaps.get(quarter - 1).getBox(box).getValue();
    }

    @Override
    public String getCellRefError(int q, int box) {
        return boxesMaps.get(q - 1).getBox(box).getErrorMessage();
    }

    @Override
    public boolean isQuarterValid(int q) {
        // A quarter is valid when its own box map has no error; errors in other quarters do not
        // affect it.
        return !boxesMaps.get(q - 1).hasError();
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
        return boxesMaps;
    }

    @Override
    public BoxMapping getBoxMappingForName(String name) {
        // Searches quarters in order and returns the first box whose name matches exactly, or
        // null; with the standard names, Q3_VAT_BOX6 is found in the third map.
        for (BoxesMap boxesMap : boxesMaps) {
            for (var bm : boxesMap.getBoxMapping()) {
                if (bm.getName().equals(name)) {
                    return bm;
                }
            }
        }
        // not found
        return null;
    }

    @Override
    public boolean hasError() {
        // Derived from getFirstError, so a model whose box maps all report an empty string counts
        // as error-free.
        return !getFirstError().isEmpty();
    }

    @Override
    public String getFirstError() {
        // Checks quarter 1 first and returns the first non-empty message; an empty string means no
        // quarter reported an error.
        for (BoxesMap boxesMap : boxesMaps) {
            String result = boxesMap.getFirstError();
            if (!result.isEmpty()) {
                return result;
            }
        }
        return "";
    }

    @Override
    public DataFileModel getDataFileModel() {
        return dataFileModel;
    }



}
