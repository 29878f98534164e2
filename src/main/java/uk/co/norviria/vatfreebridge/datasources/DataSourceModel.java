package uk.co.norviria.vatfreebridge.datasources;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

/**
 * Interface for getting data from the DataSourceModel
 *
 */
public interface DataSourceModel {

    /**
     * Either FOUR_QUARTERS or SINGLE_RETURN; the value decides how row and col are read by the
     * other getters.
     */
    DataSource.DataSourceType getDataType();

    /**
     * Get range name at supplied row and column. First row and col is 1
     *
     * @param row First row is 1
     * @param col First column is 1
     * @return Range name at supplied position
     */
    String getCellRangeName(int row, int col);

    /**
     * Get range reference at supplied row and column. First row and col is 1
     *
     * @param row First row is 1
     * @param col First column is 1
     * @return Range reference at supplied position
     */
    String getCellRef(int row, int col);

    /**
     * Error message for the box at this position; row and col index as in getCellRef.
     */
    String getCellRefError(int row, int col);

    /**
     * Get range value at supplied row and column. First row and col is 1
     *
     * @param row First row is 1
     * @param col First column is 1
     * @return Range value at supplied position
     */
    BigDecimal getCellValue(int row, int col);

    /**
     * True when the box map holding this quarter has no error. Quarters are numbered from 1.
     */
    boolean isQuarterValid(int quarter);

    String getFilename();

    Properties getProperties();

    /**
     * Copy the settings for this data source model into the given properties
     *
     * @param p Properties to copy settings into
     */
    void copySettingsToProperties(Properties p);

    /**
     * Get the BoxesMaps contained by this model.
     *
     * @return One BoxesMap or four depending on type
     */
    List<BoxesMap> getBoxMaps();

    /**
     * First mapping whose name equals the given name, or null when none matches.
     */
    BoxMapping getBoxMappingForName(String name);

    /**
     * Return if this model has an error and should not be submitted
     *
     * @return True if model is in error
     */
    boolean hasError();

    /**
     * Get the first error found in this model
     *
     * @return String containing error
     */
    String getFirstError();

    /**
     * The file model this data source was built from.
     */
    DataFileModel getDataFileModel();


}
