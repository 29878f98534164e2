/*
 * Holds one VAT box: its number, the name and cell reference it is read from, its value, whether
 * it is mandatory, and any error met when reading it. The number of decimal places set at
 * construction fixes how every value is rounded.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BoxMapping {
    private String name = "";
    private String cellRef = "";
    private BigDecimal value = BigDecimal.ZERO;
    private boolean mandatory;
    private String errorMessage = "";
    private final int decimalPlaces;
    private final int box;

    public BoxMapping(int box, int dp) {
        this.box = box;
        decimalPlaces = dp;
    }

    public int getBoxNum() {
        return box;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getCellRef() {
        return this.cellRef;
    }


    public void setCellRef(String cellRef) {
        this.cellRef = cellRef;
    }

    public BigDecimal getValue() {
        return this.value;
    }

    /**
     * Boxes with no decimal places truncate toward zero, while the others round half up. With 0
     * places, 99.99 becomes 99 and -5.7 becomes -5. With 2 places, 12.345 becomes 12.35, because
     * valueOf uses the double's shortest decimal text.
     */
    public void setValue(double d) {
        RoundingMode roundingMode = (decimalPlaces == 0) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        value = BigDecimal.valueOf(d).setScale(decimalPlaces, roundingMode);
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Package-private, so only the data-source classes can record or clear a box error.
     */
    void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
