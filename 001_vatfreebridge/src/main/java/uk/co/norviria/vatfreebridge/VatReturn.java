package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.tinylog.Logger;

/**
 * Download of successful VAT return
 */
public class VatReturn {

    /**
     * Set in both constructors, but stays null when built from JSON without a "periodKey" member.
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
     * Always true: every instance stands for a return that has already been submitted.
     */
    private final boolean finalised = true;
    
    /**
     * Builds a return from the nine box values of an unsubmitted obligation, boxes 1 to 5 as money
     * and boxes 6 to 9 as whole amounts.
     */
    public VatReturn( String periodKey, String from, String to, double vatDueSales, double vatDueAcquisitions, 
            double totalVatDue, double vatReclaimedCurrPeriod,
            double netVatDue, long totalValueSalesExVAT, long totalValuePurchasesExVAT,
            long totalValueGoodsSuppliedExVAT, long totalAcquisitionsExVAT  ) {
        this.periodKey = periodKey;
        this.from = from;
        this.to = to;
        // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes 12.5 and not the long
        // binary expansion that new BigDecimal(12.5) would give.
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
    
    /**
     * Builds a return from a downloaded JSON body. When "periodKey" is absent every other field is
     * left unset, so the BigDecimal getters return null and the long getters return 0.
     */
    public VatReturn(JsonObject vatReturnJo, String from, String to) {
        this.from = from;
        this.to = to;
        if (vatReturnJo.has("periodKey")) {
            periodKey = vatReturnJo.get("periodKey").getAsString();
            vatDueSales = Util.getNumeric( vatReturnJo, "vatDueSales" );
            vatDueAcquisitions = Util.getNumeric( vatReturnJo, "vatDueAcquisitions" );
            totalVatDue = Util.getNumeric( vatReturnJo, "totalVatDue" );
            vatReclaimedCurrPeriod = Util.getNumeric( vatReturnJo, "vatReclaimedCurrPeriod" );
            netVatDue = Util.getNumeric( vatReturnJo, "netVatDue" );
            // Any fractional part is dropped by longValue, so 1234.99 becomes 1234.
            totalValueSalesExVAT = Util.getNumeric( vatReturnJo, "totalValueSalesExVAT" ).longValue();
            totalValuePurchasesExVAT = Util.getNumeric( vatReturnJo, "totalValuePurchasesExVAT" ).longValue();
            totalValueGoodsSuppliedExVAT = Util.getNumeric( vatReturnJo, "totalValueGoodsSuppliedExVAT" ).longValue();
            totalAcquisitionsExVAT = Util.getNumeric( vatReturnJo, "totalAcquisitionsExVAT" ).longValue();
        }
    }

    /**
     * @return the periodKey
     */
    public String getPeriodKey() {
        return periodKey;
    }

    /**
     * Start date
     * @return the from
     */
    public String getFrom() {
        return from;
    }

    /**
     * End date
     * @return the to
     */
    public String getTo() {
        return to;
    }
    
    /**
     * Joins the two date strings as given, for example "1 Jan 2021 to 31 Mar 2021".
     */
    String getPeriod() {
        return from+" to "+to;
    }

    /**
     * @return the vatDueSales
     */
    public BigDecimal getVatDueSales() {
        return vatDueSales;
    }

    /**
     * @return the vatDueAcquisitions
     */
    public BigDecimal getVatDueAcquisitions() {
        return vatDueAcquisitions;
    }

    /**
     * @return the totalVatDue
     */
    public BigDecimal getTotalVatDue() {
        return totalVatDue;
    }

    /**
     * @return the vatReclaimedCurrPeriod
     */
    public BigDecimal getVatReclaimedCurrPeriod() {
        return vatReclaimedCurrPeriod;
    }

    /**
     * @return the netVatDue
     */
    public BigDecimal getNetVatDue() {
        return netVatDue;
    }

    /**
     * @return the totalValueSalesExVAT
     */
    public long getTotalValueSalesExVAT() {
        return totalValueSalesExVAT;
    }

    /**
     * @return the totalValuePurchasesExVAT
     */
    public long getTotalValuePurchasesExVAT() {
        return totalValuePurchasesExVAT;
    }

    /**
     * @return the totalValueGoodsSuppliedExVAT
     */
    public long getTotalValueGoodsSuppliedExVAT() {
        return totalValueGoodsSuppliedExVAT;
    }

    /**
     * @return the totalAcquisitionsExVAT
     */
    public long getTotalAcquisitionsExVAT() {
        return totalAcquisitionsExVAT;
    }

    /**
     * @return the finalised
     */
    public boolean isFinalised() {
        return finalised;
    }
    
    /**
     * Decides by the end date only. The pattern "d MMM uuuu" expects text like "8 Apr 2021", and a
     * period ending exactly on 8 April 2021 counts as not after.
     */
    boolean isAfterApril2021(){
        try {
            // The formatter uses the default locale, so month abbreviations must match that locale
            // to parse.
            LocalDate toDate = LocalDate.parse(to,DateTimeFormatter.ofPattern("d MMM uuuu"));
            return toDate.isAfter(LocalDate.of(2021,Month.APRIL,8));
        }catch( DateTimeParseException ex ){
            Logger.error("Exception passing date string : '"+to+"'");
            // An unparseable date is treated as after the cut-off rather than before it.
            return true;
        }
    }
    
    /**
     * Equal amounts count as owing, so a net of zero is reported as owing. Both fields must be
     * non-null, which the JSON constructor does not guarantee.
     */
    boolean isVatOwing(){
        return totalVatDue.compareTo(vatReclaimedCurrPeriod) >= 0;
    }
}
