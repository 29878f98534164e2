/*
 * Decodes the response to a VAT obligations request into a list of ObligationEntry rows sorted by
 * quarter, or into an error message, for the given date range. The second constructor records an
 * error when there is no HTTP response at all. toString renders an HTML heading with the date
 * range, followed by a table of entries, a note that none came back, or error text chosen by the
 * status code inherited from DecodedResponse.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

class ObligationsResponse extends DecodedResponse {

    private final LocalDate from;
    private final LocalDate to;
    private final List<ObligationEntry> obligationEntries = new ArrayList<>();
    private String errMsg = "";


    ObligationsResponse(VatModel vatModel, HttpResponse<String> response, LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
        this.statusCode = response.statusCode();
        String responseBody = response.body();
        Logger.info("Get VAT obligations finished with status " + statusCode + " response " + responseBody);
        // If parsing yields null, no entries or error are recorded, so toString reports that no
        // obligations were returned.
        JsonObject obligationsJo = parseObject(statusCode, responseBody);
        if (obligationsJo != null) {
            JsonArray obs = obligationsJo.getAsJsonArray("obligations");
            if (obs != null) {
                if (obs.size() > 0) {
                    for (JsonElement obJe : obs) {
                        JsonObject ob = obJe.getAsJsonObject();
                        ObligationEntry entry = new ObligationEntry(vatModel, ob);
                        obligationEntries.add(entry);
                    }
                }
                // Quarter labels are compared as strings, so "Invalid" sorts before "Q1"; for
                // example Q3, Q1, Invalid becomes Invalid, Q1, Q3. List.sort is stable, so equal
                // quarters keep their response order.
                obligationEntries.sort((entry1, entry2) -> entry1.getQuarter().compareTo(entry2.getQuarter()));
            } else if (statusCode >= 500 && statusCode < 600) {
                this.errMsg = "Server error";
            } else if (statusCode >= 400) {
                this.errMsg = Util.getString(obligationsJo, "message", "Client error");
            }
        }
    }


    /**
     * Used when the request failed before any response arrived; statusCode is left as
     * DecodedResponse sets it.
     */
    ObligationsResponse(String errMsg, LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
        this.errMsg = errMsg;
    }


    /**
     * Only 401 and 403 count as unauthorised, so any other failure status still returns true.
     */
    boolean isAuthorised() {
        return (statusCode != 401 && statusCode != 403);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Both dates are formatted here, so neither constructor may be given a null from or to.
        sb.append("<h4>VAT Obligations  from " + Util.textDateFormat.format(from)
                + " to " + Util.textDateFormat.format(to) + "</h4>");
        if (errMsg.isEmpty()) {
            if (obligationEntries.size() > 0) {
                sb.append("<table style=\"width:500px\">");
                sb.append("<tr><th style=\"text-align:left\">Start</th>");
                sb.append("<th style=\"text-align:left\">End</th>");
                sb.append("<th style=\"text-align:left\">Due</th>");
                sb.append("<th style=\"text-align:left\">Status</th></tr>");
                for (ObligationEntry ob : obligationEntries) {
                    String start = ob.getPeriodFrom();
                    String end = ob.getPeriodTo();
                    String due = ob.getDue();
                    String status = ob.getStatus();
                    sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
                            start, end, due, status)).append("</tr>");
                }
                sb.append("</table>");
            } else {
                sb.append("No obligations returned!");
            }
        } else {
            // A 403 gets a setup checklist instead of the raw status, but only when errMsg is set.
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                sb.append("Client or Agent not authorised!<br>");
                sb.append("Have you:<br>");
                sb.append("1. Registered and signed up to HMRC's MTD VAT service<br>");
                sb.append("2. Waited up to 72 hours for this to become active<br>");
                sb.append("3. Granted authority to 100PcVatFreeBridge to talk to HMRC's MTD VAT service<br>");
                sb.append("4. Got a connection to the Internet<br>");
            } else {
                sb.append("Error! Status code ").append(statusCode).append(' ')
                        .append(DecodedResponse.getDescription(statusCode)).append("<br>");
                sb.append("Error message " + errMsg);
            }
        }
        return sb.toString();
    }


    /**
     * Returns the live list rather than a copy.
     */
    List<ObligationEntry> getObligationEntries() {
        return obligationEntries;
    }
}
