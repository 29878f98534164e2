/*
 * Builds an HTML activity log in one StringBuilder that starts with an opening html tag at
 * construction and after every reset, and is closed only in the copy returned by getText. Each
 * logged entry begins with a rule built from the active id and then adds its content: startup
 * details, a decoded response, a VAT return table or a titled message. appendMessage adds a line
 * with no rule, so its text continues the most recent entry.
 */
package uk.co.norviria.vatfreebridge;

/**
 * HTML activity log for the bridge program
 * 
 */
public class LogModel {

    /**
     * Never holds the closing html tag, so appends can go on after getText has been called.
     */
    private final StringBuilder sb = new StringBuilder();

    private final AppModel appModel;

    /**
     * appModel is assigned before setStartupDetails runs because that method reads
     * appModel.getActiveId().
     */
    LogModel(AppModel model) {
        sb.append("<html>");
        appModel = model;
        setStartupDetails(model);
    }

    /**
     * The rule uses the stored appModel, while the version and account come from the argument;
     * getActiveAccount must not return null here.
     */
    void setStartupDetails(AppModel model) {
        sb.append(Util.getInfoHorizRule(appModel.getActiveId()));
        sb.append("<h4>100PcVatFreeModel version ").append(model.getVersion()).append("</h4>");
        sb.append("Active account is ").append(model.getActiveAccount().getName()).
                append(" with VAT number ").append(model.getActiveAccount().getVatNumber());
    }

    void appendResponse(DecodedResponse response) {
        sb.append(Util.getInfoHorizRule(appModel.getActiveId()));
        sb.append(response.toString());
    }

    /**
     * Produces a heading, then a one-row table of nine columns, then the response text; the first
     * five values are VAT amounts written to two decimal places and the last four are whole long
     * values.
     */
    void appendVatReturn(VatReturn vatReturn, DecodedResponse response) {
        sb.append(Util.getInfoHorizRule(appModel.getActiveId()));
        sb.append("<h4>Submit VAT Return for period " + vatReturn.getPeriod() + "</h4>");
        sb.append("<table style=\"width:100%\">");
        sb.append("<tr>").append("<th style=\"text-align:left\">VAT Due Sales</th>").
                append("<th style=\"text-align:left\">Vat Due Acquisitions</th>").
                append("<th style=\"text-align:left\">Total Due</th>").
                append("<th style=\"text-align:left\">Vat Reclaimed</th>").
                append("<th style=\"text-align:left\">Net Due</th>").
                append("<th style=\"text-align:left\">Total Sales (excl)</th>").
                append("<th style=\"text-align:left\">Total Purchases (excl)</th>").
                append("<th style=\"text-align:left\">Total Goods Suppled (excl)</th>").
                append("<th style=\"text-align:left\">Total Acquistions (excl)</th>");
        String vatDueSales = Util.getNumericString2DP(vatReturn.getVatDueSales());
        String vatDueAcquisitions = Util.getNumericString2DP(vatReturn.getVatDueAcquisitions());
        String totalVatDue = Util.getNumericString2DP(vatReturn.getTotalVatDue());
        String vatReclaimedCurrPeriod = Util.getNumericString2DP(vatReturn.getVatReclaimedCurrPeriod());
        String netVatDue = Util.getNumericString2DP(vatReturn.getNetVatDue());
        String totalValueSalesExVAT = Long.toString(vatReturn.getTotalValueSalesExVAT());
        String totalValuePurchasesExVAT = Long.toString(vatReturn.getTotalValuePurchasesExVAT());
        String totalValueGoodsSuppliedExVAT = Long.toString(vatReturn.getTotalValueGoodsSuppliedExVAT());
        String totalAcquisitionsExVAT = Long.toString(vatReturn.getTotalAcquisitionsExVAT());
        // Nine placeholders take the nine values in the same order as the header cells, so a new
        // column needs a header, a value and a placeholder.
        sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
                vatDueSales, vatDueAcquisitions, totalVatDue, vatReclaimedCurrPeriod, netVatDue, totalValueSalesExVAT, totalValuePurchasesExVAT, totalValueGoodsSuppliedExVAT, totalAcquisitionsExVAT)).append("</tr>");
        sb.append("</table>");
        sb.append(response.toString());
    }

    /**
     * Title and message are appended without escaping, so any markup in them is rendered as HTML.
     */
    void createMessage(String title, String message) {
        sb.append(Util.getInfoHorizRule(appModel.getActiveId()));
        sb.append("<h4>" + title + "</h4>");
        sb.append(message);
        sb.append("<br>");
    }

    void appendMessage(String message) {
        sb.append(message);
        sb.append("<br>");
    }

    /**
     * Keeps the buffer's capacity and restores the opening tag, but the startup details are not
     * written again.
     */
    void reset() {
        sb.setLength(0); // Clear dont remake
        sb.append("<html>");
    }

    /**
     * For example, after reset and appendMessage("x") this returns "<html>x<br></html>".
     */
    String getText() {
        return sb.toString() + "</html>";
    }
}
