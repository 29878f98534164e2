/*
 * Turns one HTTP reply, or a local error message, into a JSON object and renders it as an HTML
 * heading. The heading is followed by one of three things: a table of payment amounts and received
 * dates, a line saying there are no payments, or an error line. A 404 gets its own object, and
 * toString tells it apart from other errors by statusCode.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.tinylog.Logger;

/**
 * Holds the decoded payments reply for the from..to range. toString renders it as an HTML
 * fragment for the log.
 */
class PaymentsResponse extends DecodedResponse {
    private final JsonObject paymentsJo;
    private final LocalDate from;
    private final LocalDate to;

    PaymentsResponse(HttpResponse<String> response, LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
        statusCode = response.statusCode();
        String responseBody = response.body();
        Logger.info("Get Payments finished with status " + statusCode + " response " + responseBody);

        // No payments array is set, so toString prints No payments rather than an error.
        if (statusCode == 404) {
            paymentsJo = new JsonObject();
            paymentsJo.addProperty("code", String.valueOf(statusCode));
            paymentsJo.addProperty("message", "Nothing found!");
            return;
        }
        paymentsJo = parseObject(statusCode, responseBody);
    }

    /**
     * statusCode stays 0 here, so toString takes the error branch and shows errMsg.
     */
    PaymentsResponse(String errMsg, LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
        paymentsJo = new JsonObject();
        paymentsJo.addProperty("message", errMsg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h4>VAT Payments from " + Util.textDateFormat.format(from) + " to " + Util.textDateFormat.format(to) + "</h4>");

        // Null when the object has no payments member, as for 404 and error objects.
        JsonArray obs = paymentsJo.getAsJsonArray("payments");
        if (obs != null) {
            if (obs.size() > 0) {
                sb.append("<table style=\"width:100%\">");
                sb.append("<tr><th style=\"text-align:left\">Amount</th>");
                sb.append("<th style=\"text-align:left\">Received</th></tr>");
                for (JsonElement je : obs) {
                    JsonObject ob = je.getAsJsonObject();
                    String amount = Util.getNumericString2DP(ob, "amount");
                    String received = Util.textDate(ob.get("received"));
                    sb.append(String.format("<tr><td>%s</td><td>%s</td>", amount, received)).append("</tr>");
                }
                sb.append("</table>");
            } else {
                sb.append("No payments returned!");
            }
        } else {
            if (statusCode == 404) {
                sb.append("No payments");
            } else {
                // get returns JSON elements, so strings print with their quotes; e.g. a 502 with
                // an HTML body gives Error! Status code "502". Error message "Bad Gateway".
                sb.append("Error! Status code ").append(paymentsJo.get("code")).append(". ");
                sb.append("Error message " + paymentsJo.get("message"));
            }
        }
        return sb.toString();
    }
}
