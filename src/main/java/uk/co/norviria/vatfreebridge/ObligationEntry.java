/*
 * Turns one obligation JSON object into a display row: dates go through Util.textDate, status "O"
 * becomes Unsubmitted and any other status Fulfilled, and the quarter comes from the VatModel
 * matching the start date. For unsubmitted entries it also records why the quarter cannot be used,
 * either a date that matches no quarter or a quarter whose data source is invalid.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonObject;

public class ObligationEntry {

    /**
     * Stays empty for fulfilled entries and for unsubmitted entries that pass both checks.
     */
    private String errMsg = "";
    private final String quarter;
    private final String periodFrom;
    private final String periodTo;
    private final String due;
    private final String status;
    private final String periodKey;

    public ObligationEntry(VatModel vatModel, JsonObject ob) {
        this.periodFrom = Util.textDate(ob.get("start"));
        this.periodTo = Util.textDate(ob.get("end"));
        this.due = Util.textDate(ob.get("due"));
        this.status = Util.getString(ob, "status").equals("O") ? "Unsubmitted" : "Fulfilled";
        this.periodKey = Util.getString(ob, "periodKey");
        // A result of 0 or less means the start date matched no quarter; for example q = 3 gives
        // "Q3" and q = 0 gives "Invalid".
        int q = vatModel.getQuarterForStartDate(this.periodFrom);
        this.quarter = q > 0 ? "Q" + q : "Invalid";
        if (this.status.equals("Unsubmitted")) {
            if (q <= 0) {
                this.errMsg = "Invalid date";
            } else if ( !vatModel.isQuarterValid(q)) {
                this.errMsg = "Invalid Data Source";
            } else {
                this.errMsg = "";
            }
        }
    }

    public String getQuarter() {
        return quarter;
    }
    
    public String getPeriod() {
        return periodFrom + " to " + periodTo;
    }

    public String getPeriodFrom() {
        return periodFrom;
    }

    public String getPeriodTo() {
        return periodTo;
    }

    public String getDue() {
        return due;
    }

    public String getStatus() {
        return status;
    }

    public String getPeriodKey() {
        return periodKey;
    }
    
    public String getErrMsg() {
        return errMsg;
    }
}
