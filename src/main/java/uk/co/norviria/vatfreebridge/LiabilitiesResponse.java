/*
 * Turns the HTTP reply to a liabilities request into a JSON object and renders it as an HTML
 * fragment through toString. The first constructor records the status, puts a small
 * code-and-message object in place of a 404 body and parses every other body. The second
 * constructor builds a message-only object when there is no reply. toString chooses a table, an
 * empty notice or an error text depending on whether a liabilities array exists and on the stored
 * status.
 */
package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.tinylog.Logger;

class LiabilitiesResponse extends DecodedResponse {
    private final JsonObject liabilitiesJo;
    private final LocalDate from;
    private final LocalDate to;
    
    LiabilitiesResponse(HttpResponse<String> response, LocalDate from, LocalDate to) {
        this.from =from;
        this.to = to;
        statusCode = response.statusCode();
        String responseBody = response.body();
        Logger.info("Get Liabilites finished with status " + statusCode + " response " + responseBody);
        
        if (statusCode == 404) {
            liabilitiesJo = new JsonObject();
            liabilitiesJo.addProperty("code", String.valueOf(statusCode));
            liabilitiesJo.addProperty("message", "Nothing found!");
            return;
        }

        // Every other status is parsed as JSON. Malformed text or a body that is not an object
        // gives the status code and its description instead.
        liabilitiesJo = parseObject(statusCode, responseBody);
              
    } 
    
    /**
     * Only a message is stored, so the object has no liabilities array and toString always takes
     * its no-array branch.
     */
    LiabilitiesResponse(String errMsg, LocalDate from, LocalDate to) {
        this.from =from;
        this.to = to;
        liabilitiesJo = new JsonObject();
        liabilitiesJo.addProperty("message", errMsg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h4>VAT Liabilities " + " from " + Util.textDateFormat.format(from) + " to " + Util.textDateFormat.format(to) + "</h4>");

        // Gson returns null when the member is absent, which is the case for the 404 object and
        // the message-only object, so both reach the else branch below.
        JsonArray obs = liabilitiesJo.getAsJsonArray("liabilities");
       
        if (obs != null) {
            if (obs.size() > 0) {
                sb.append("<table style=\"width:100%\">");
                sb.append("<tr><th style=\"text-align:left\">Period</th>");
                sb.append("<th style=\"text-align:left\">Type</th>");
                sb.append("<th style=\"text-align:left\">Original</th>");
                sb.append("<th style=\"text-align:left\">Outstanding</th>");
                sb.append("<th style=\"text-align:left\">Due</th></tr>");

                for (JsonElement je : obs) {
                    JsonObject ob = je.getAsJsonObject();
                    JsonObject tp = ob.getAsJsonObject("taxPeriod");
                    String fromRes = Util.textDate(tp.get("from"));
                    String toRes = Util.textDate(tp.get("to"));
                    String type = Util.getString(ob, "type");
                    String original = Util.getString(ob, "originalAmount");
                    String outstanding = Util.getString(ob, "outstandingAmount");
                    String due = Util.textDate(ob.get("due"));
                    // Each entry gives one five-cell row whose first cell joins the tax period
                    // start and end dates with " to ".
                    sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", fromRes + " to " + toRes, type, original, outstanding, due)).append("</tr>");

                }
                sb.append("</table>");
            } else {
                sb.append("No liabilities returned!");
            }
        } else {
            if (statusCode == 404) {
                sb.append("No liabilities");
            } else {
                // get returns the JSON element itself, so a string code prints with its JSON
                // quotes and an absent code prints as null.
                sb.append("Error! Status code ").append(liabilitiesJo.get("code")).append(". ");
                sb.append("Error message " + liabilitiesJo.get("message"));
            }
        }

        return sb.toString();
    }
}
