/*
 * Turns the HTTP reply to a request for one VAT return into a JSON object that the rest of the
 * class reads. The main constructor keeps the status code and either builds a not-found object for
 * 404 or parses the body. The one-argument constructor builds an object that holds only an error
 * message. Callers can then ask isAuthorised and isValid, render the result as HTML with toString,
 * or wrap it as a VatReturn together with the from and to values passed in.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.tinylog.Logger;

class ViewReturnResponse extends DecodedResponse {
    private final JsonObject vatReturnJo;
    /**
     * Shown in the table heading; it stays empty unless a caller sets it before toString.
     */
    String period = "";
    private String from;
    private String to;

    ViewReturnResponse(HttpResponse<String> response, String from, String to) {
        this.from = from;
        this.to = to;
        this.statusCode = response.statusCode();
        String responseBody = response.body();
        Logger.info("Get VAT Return finished with status " + this.statusCode + " response " + responseBody);

        // A 404 gets a code and message of its own, so isValid reports it as invalid and toString
        // shows it as an error.
        if (this.statusCode ==  404) {
            vatReturnJo = new JsonObject();
            vatReturnJo.addProperty("code", String.valueOf(statusCode));
            vatReturnJo.addProperty("message", "Nothing found!");
        } else {
            // Any other status, including 401 and 403, is read as a JSON object body. A malformed
            // or non-object body gives the status code and its description instead.
            vatReturnJo = parseObject(statusCode, responseBody);
        }
    }

    /**
     * Only a message is stored, so toString prints null for the missing code and isValid returns
     * false.
     */
    ViewReturnResponse (String errMsg) {
        vatReturnJo = new JsonObject();
        vatReturnJo.addProperty("message", errMsg);
    }

    boolean isAuthorised() {
        // Only 401 and 403 count as unauthorised; any other status, 404 or 500 included, returns
        // true.
        return (statusCode != 401 && statusCode != 403);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A periodKey property marks a decoded return; anything else, such as the 404 object,
        // takes the error branch.
        if (vatReturnJo.has("periodKey")) {
            sb.append("<h4>View VAT Return for period " + period + "</h4>");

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

            // Each of the nine box values is read by its JSON field name, in the same order as the
            // headings above.
            String vatDueSales = Util.getString(vatReturnJo, "vatDueSales");
            String vatDueAcquisitions = Util.getString(vatReturnJo, "vatDueAcquisitions");
            String totalVatDue = Util.getString(vatReturnJo, "totalVatDue");
            String vatReclaimedCurrPeriod = Util.getString(vatReturnJo, "vatReclaimedCurrPeriod");
            String netVatDue = Util.getString(vatReturnJo, "netVatDue");
            String totalValueSalesExVAT = Util.getString(vatReturnJo, "totalValueSalesExVAT");
            String totalValuePurchasesExVAT = Util.getString(vatReturnJo, "totalValuePurchasesExVAT");
            String totalValueGoodsSuppliedExVAT = Util.getString(vatReturnJo, "totalValueGoodsSuppliedExVAT");
            String totalAcquisitionsExVAT = Util.getString(vatReturnJo, "totalAcquisitionsExVAT");

            sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
                    vatDueSales, vatDueAcquisitions, totalVatDue, vatReclaimedCurrPeriod, netVatDue,
                    totalValueSalesExVAT, totalValuePurchasesExVAT, totalValueGoodsSuppliedExVAT, totalAcquisitionsExVAT)
            ).append("</tr>");

            sb.append("</table>");

        }
        else {
            sb.append("<h4>View VAT Return</h4>");
            // get returns a JsonElement, so the 404 code, which was added as a string, is written
            // in its JSON form with quotes, as "404".
            sb.append("Error! Status code ").append(vatReturnJo.get("code")).append(". ");
            sb.append("Error message " + vatReturnJo.get("message"));
        }

        return sb.toString();
    }

    boolean isValid() {
        // Validity rests only on the absence of a message property, which both error paths set.
        return (!(this.vatReturnJo.has("message")));
    }

    VatReturn getVatReturn() {
        return new VatReturn(vatReturnJo, from, to);
    }
}
