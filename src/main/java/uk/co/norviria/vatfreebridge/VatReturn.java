/*
 * Holds one VAT return as nine numbered boxes plus its period key and date range, built either
 * from box values prepared in the application or from a JSON return object. Boxes 1 to 5 are money
 * amounts kept as BigDecimal, and boxes 6 to 9 are whole-number totals kept as long. The first
 * constructor serves the prepare-and-submit path and the second serves the view-a-submitted-return
 * path. Two helpers derive a yes/no answer from the stored values: whether the period ends after 8
 * April 2021 and whether VAT is owed rather than reclaimable.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.tinylog.Logger;

public class VatReturn {
    /**
     * Not final because the JSON constructor assigns it only when the object carries a periodKey;
     * otherwise it stays null.
     */
    private String periodKey;
    private final String from;
    private final String to;
    private BigDecimal vatDueSales;
    private BigDecimal vatDueAcquisitions;
    private BigDecimal totalVatDue;
    private BigDecimal vatReclaimedCurrPeriod;
    private BigDecimal netVatDue;
    private long totalValueSalesExVAT;
    private long totalValuePurchasesExVAT;
    private long totalValueGoodsSuppliedExVAT;
    private long totalAcquisitionsExVAT;
    /**
     * Fixed at true for every instance, so isFinalised never returns false.
     */
    private final boolean finalised = true;

    // Constructor for data prepared from source data
    public VatReturn(String periodKey,
                     String from,
                     String to,
                     double vatDueSales,
                     double vatDueAcquisitions,
                     double totalVatDue,
                     double vatReclaimedCurrPeriod,
                     double netVatDue,
                     long totalValueSalesExVAT,
                     long totalValuePurchasesExVAT,
                     long totalValueGoodsSuppliedExVAT,
                     long totalAcquisitionsExVAT) {
        this.periodKey = periodKey;
        this.from = from;
        this.to = to;
        // BigDecimal.valueOf(double) goes through the double's shortest decimal string, so 12.1
        // becomes exactly 12.1 rather than its binary expansion.
        this.vatDueSales = BigDecimal.valueOf(vatDueSales);
        this.vatDueAcquisitions = BigDecimal.valueOf(vatDueAcquisitions);
        this.totalVatDue = BigDecimal.valueOf(totalVatDue);
        this.vatReclaimedCurrPeriod = BigDecimal.valueOf(vatReclaimedCurrPeriod);
        this.netVatDue = BigDecimal.valueOf(netVatDue);
        this.totalValueSalesExVAT = totalValueSalesExVAT;
        this.totalValuePurchasesExVAT = totalValuePurchasesExVAT;
        this.totalValueGoodsSuppliedExVAT = totalValueGoodsSuppliedExVAT;
        this.totalAcquisitionsExVAT = totalAcquisitionsExVAT;
    }

    // Constructor for data received as a JSON return
    public VatReturn(JsonObject vatReturnJo, String from, String to) {
        this.from = from;
        this.to = to;
        // Without a periodKey every box is left at its default: the BigDecimal boxes stay null and
        // the long boxes stay 0. Callers of the amount getters or isVatOwing need the key to have
        // been present.
        if (vatReturnJo.has("periodKey")) {
            periodKey = vatReturnJo.get("periodKey").getAsString();
            vatDueSales = Util.getNumeric(vatReturnJo, "vatDueSales");
            vatDueAcquisitions = Util.getNumeric(vatReturnJo, "vatDueAcquisitions");
            totalVatDue = Util.getNumeric(vatReturnJo, "totalVatDue");
            vatReclaimedCurrPeriod = Util.getNumeric(vatReturnJo, "vatReclaimedCurrPeriod");
            netVatDue = Util.getNumeric(vatReturnJo, "netVatDue");
            totalValueSalesExVAT = Util.getNumericOrZero(vatReturnJo, "totalValueSalesExVAT");
            totalValuePurchasesExVAT = Util.getNumericOrZero(vatReturnJo, "totalValuePurchasesExVAT");
            totalValueGoodsSuppliedExVAT = Util.getNumericOrZero(vatReturnJo, "totalValueGoodsSuppliedExVAT");
            totalAcquisitionsExVAT = Util.getNumericOrZero(vatReturnJo, "totalAcquisitionsExVAT");
        }
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Joins the two date strings as given, e.g. "1 Jan 2021" and "31 Mar 2021" give "1 Jan 2021 to
     * 31 Mar 2021".
     */
    String getPeriod() {
        return from + " to " + to;
    }

    public BigDecimal getVatDueSales() {
        return vatDueSales;
    }

    public BigDecimal getVatDueAcquisitions() {
        return vatDueAcquisitions;
    }

    public BigDecimal getTotalVatDue() {
        return totalVatDue;
    }

    public BigDecimal getVatReclaimedCurrPeriod() {
        return vatReclaimedCurrPeriod;
    }

    public BigDecimal getNetVatDue() {
        return netVatDue;
    }

    public long getTotalValueSalesExVAT() {
        return totalValueSalesExVAT;
    }

    public long getTotalValuePurchasesExVAT() {
        return totalValuePurchasesExVAT;
    }

    public long getTotalValueGoodsSuppliedExVAT() {
        return totalValueGoodsSuppliedExVAT;
    }

    public long getTotalAcquisitionsExVAT() {
        return totalAcquisitionsExVAT;
    }

    public boolean isFinalised() {
        return finalised;
    }

    // True if the period ends after 8 April 2021; an unparsable date counts as after
    boolean isAfterApril2021() {
        try {
            // The pattern expects dates such as "9 Apr 2021". The month abbreviation is read in
            // the default locale. Because isAfter is strict, a period ending on 8 Apr 2021 gives
            // false and one ending on 9 Apr 2021 gives true.
            LocalDate toDate = LocalDate.parse(to, DateTimeFormatter.ofPattern("d MMM uuuu"));
            return toDate.isAfter(LocalDate.of(2021, Month.APRIL, 8));
        } catch (DateTimeParseException ex) {
            Logger.error("Exception passing date string : '" + to + "'");
            return true;
        }
    }

    boolean isVatOwing() {
        // compareTo ignores scale, so 100.00 due against 100.0 reclaimed compares as 0. A net of
        // exactly zero therefore counts as owing.
        return totalVatDue.compareTo(vatReclaimedCurrPeriod) >= 0;
    }
}
