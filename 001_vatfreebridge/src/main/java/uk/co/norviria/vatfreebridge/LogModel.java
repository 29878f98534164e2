package uk.co.norviria.vatfreebridge;

/**
 * Builds one growing HTML log. sb holds only the opening tag, and getText adds the closing tag on
 * each read.
 */
public class LogModel {
    private final StringBuilder sb = new StringBuilder();
    private AppModel appModel;
    
    LogModel (AppModel model) {
        sb.append("<html>");
        appModel = model;
        setStartupDetails(model);
    }
    
    /**
     * The rule uses the stored appModel and the rest uses the argument. The constructor passes the
     * same object to both.
     */
    void setStartupDetails(AppModel model) {
       sb.append (Util.getInfoHorizRule (appModel.getActiveId()));
       sb.append("<h4>100PcVatFreeModel version ").append(model.getVersion()).append("</h4>");
       sb.append("Active account is ").append(model.getActiveAccount().getName()).append(" with VAT number ").append(model.getActiveAccount().getVatNumber());
    }

    void appendReponse(DecodedResponse response) {
        // Every entry starts with a horizontal rule built from the active account id.
        sb.append (Util.getInfoHorizRule (appModel.getActiveId()));
        sb.append(response.toString());
    }

    void appendVatReturn(VatReturn vatReturn, DecodedResponse response) {
        sb.append (Util.getInfoHorizRule (appModel.getActiveId()));
        sb.append("<h4>Submit VAT Return for period " + vatReturn.getPeriod() + "</h4>");
        sb.append("<table style=\"width:100%\">");
        
        sb.append("<tr>");
        sb.append("<th style=\"text-align:left\">VAT Due Sales</th>");
        sb.append("<th style=\"text-align:left\">Vat Due Acquisitions</th>");
        sb.append("<th style=\"text-align:left\">Total Due</th>");
        sb.append("<th style=\"text-align:left\">Vat Reclaimed</th>");
        sb.append("<th style=\"text-align:left\">Net Due</th>");
        sb.append("<th style=\"text-align:left\">Total Sales (excl)</th>");
        sb.append("<th style=\"text-align:left\">Total Purchases (excl)</th>");
        sb.append("<th style=\"text-align:left\">Total Goods Suppled (excl)</th>");
        sb.append("<th style=\"text-align:left\">Total Acquistions (excl)</th>");

        // The five VAT amounts are shown to two decimal places. The four totals below are whole
        // numbers taken from longs.
        String vatDueSales = Util.getNumericString2DP(vatReturn.getVatDueSales());
        String vatDueAcquisitions = Util.getNumericString2DP(vatReturn.getVatDueAcquisitions());
        String totalVatDue = Util.getNumericString2DP(vatReturn.getTotalVatDue());
        String vatReclaimedCurrPeriod = Util.getNumericString2DP(vatReturn.getVatReclaimedCurrPeriod());
        String netVatDue = Util.getNumericString2DP(vatReturn.getNetVatDue());

        String totalValueSalesExVAT = Long.toString(vatReturn.getTotalValueSalesExVAT());
        String totalValuePurchasesExVAT = Long.toString(vatReturn.getTotalValuePurchasesExVAT());
        String totalValueGoodsSuppliedExVAT = Long.toString(vatReturn.getTotalValueGoodsSuppliedExVAT());
        String totalAcquisitionsExVAT = Long.toString(vatReturn.getTotalAcquisitionsExVAT());
        // Nine cells, in the same order as the nine headers. Keep both lists aligned if a column
        // changes.
        sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
             vatDueSales, vatDueAcquisitions, totalVatDue, vatReclaimedCurrPeriod, netVatDue, totalValueSalesExVAT, totalValuePurchasesExVAT,
             totalValueGoodsSuppliedExVAT, totalAcquisitionsExVAT)).append("</tr>");

        sb.append("</table>");

        // The submission reply follows the table within the same entry.
        sb.append(response.toString());
    }
    
    void createMessage (String title, String message) {
       sb.append (Util.getInfoHorizRule (appModel.getActiveId()));
       sb.append("<h4>" + title + "</h4>");
       sb.append (message);
       sb.append ("<br>");     
    }
    
    /**
     * Continues the current entry, with no rule and no heading.
     */
    void appendMessage (String message) {
       sb.append (message);
       sb.append ("<br>");     
    }
    
    /**
     * Puts the opening tag back so getText still yields a whole document.
     */
    void reset(){
        sb.setLength(0);
        sb.append("<html>");
    }
    
    /**
     * The closing tag is never stored, so entries can still be appended after reading.
     */
    String getText(){
        return sb.toString()+ "</html>";
    }
        
}
