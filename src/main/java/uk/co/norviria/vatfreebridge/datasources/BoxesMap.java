/*
 * Builds the nine boxes of one return, names them for an optional quarter, and gathers their
 * errors for reporting.
 */
package uk.co.norviria.vatfreebridge.datasources;

public class BoxesMap {
    private String errorMsg = "";
    /**
     * Index 0 holds box 1; getBox does the 1-based conversion.
     */
    private final BoxMapping[] boxMapping = new BoxMapping[9];

    public BoxesMap(int quarter) {
        for (int box = 1; box <= 9; box++) {
            // Boxes 1 to 5 keep two decimal places, and boxes 6 to 9 keep none.
            int dp = (box <= 5) ? 2 : 0;
            boxMapping[box - 1] = new BoxMapping(box, dp);

            if (box != 3 && box != 5) {
                // Quarter 0 gives names such as VAT_BOX1; quarter 2 gives Q2_VAT_BOX1.
                String boxName = (quarter == 0) ? "VAT_BOX" + box : "Q" + quarter + "_VAT_BOX" + box;
                boxMapping[box - 1].setName(boxName);
            }
            else {
                // Boxes 3 and 5 are derived from other boxes, so they get no lookup name.
                boxMapping[box - 1].setName("Calculated");
                boxMapping[box - 1].setCellRef("Calculated");
            }

            boolean mandatory = (box == 1 || box == 4 || box == 6 || box == 7);   //always mandatory
            boxMapping[box - 1].setMandatory(mandatory);
        }
    }

    public BoxMapping getBox(int i) {
        // Box numbers run from 1 to 9; 0 or 10 throws ArrayIndexOutOfBoundsException.
        return boxMapping[i - 1];
    }

    public boolean hasError() {
        return !getFirstError().isEmpty();
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFirstError() {
        // A map-level message wins over box messages, which are checked from box 1 upward.
        if (!errorMsg.isEmpty()) return errorMsg;

        for (BoxMapping bm : boxMapping) {
            if (!bm.getErrorMessage().isEmpty()) return bm.getErrorMessage();
        }

        return "";
    }

    public int getBoxCount() {
        return boxMapping.length;
    }

    public BoxMapping[] getBoxMapping() {
        // Returns the array itself, so changes made through it alter this map.
        return boxMapping;
    }


}
