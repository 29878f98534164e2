/*
 * Holds one VAT box mapping: the name or cell reference the user gave, the resolved reference
 * shown back, the value read, whether the box is required, and the last error. Values are stored
 * as BigDecimal at the scale fixed when the mapping is constructed.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SheetMapping {
    private String name = "";
    private String cellRef = "";
    private BigDecimal value = BigDecimal.ZERO;
    private boolean mandatory;
    private String errorMessage = "";
    private int decimalPlaces;

    public SheetMapping(int dp){
        decimalPlaces = dp;
    }

    public void setName(String name){this.name = name;}
    public String getName(){return name;}

    public String getCellRef() {
        return cellRef;
    }

    public void setCellRef(String cellRef) {
        this.cellRef = cellRef;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(double d) {
        // Zero decimal places truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12. Any
        // other scale rounds half up; at 2 places, 12.345 becomes 12.35.
        RoundingMode roundingMode = (decimalPlaces == 0) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        value = BigDecimal.valueOf(d).setScale(decimalPlaces, roundingMode);
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    void setErrorMessage(String msg) {errorMessage = msg;}

    public String getErrorMessage(){return errorMessage;}

}
