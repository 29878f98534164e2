package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.tinylog.Logger;

/**
 * Holds the information received back from a return submission, to inform the user
 * whether the submit was a success
 */
class SubmitReturnResponse extends DecodedResponse {
   private JsonObject submitReturnJo;
   private String period;

   /**
    * Logs status and raw body before parsing. A body that is not a JSON object makes Gson throw
    * here, so no response object is built.
    */
   SubmitReturnResponse(HttpResponse<String> response, String period) {
      this.period = period;
      statusCode = response.statusCode();
      String responseBody = response.body();
      Logger.info("Submit VAT return finished with status " + statusCode + " response " + responseBody);
      final JsonElement je = JsonParser.parseString(responseBody);
      submitReturnJo = je.getAsJsonObject();
   }

   /**
    * Constructor used to build a fake response JSON Obj containing an error message.
    *
    * @param errMsg the error message to report
    */
   SubmitReturnResponse(String errMsg) {
      // Has no processingDate, so isSubmitted is false and both reports take the error branch. The
      // "code" key is absent and prints as null.
      submitReturnJo = new JsonObject();
      submitReturnJo.addProperty("message", errMsg);
   }

   /**
    * Only 401 and 403 count as unauthorised; every other status, including server errors, returns
    * true.
    */
   boolean isAuthorised() {
      return (statusCode != 401 && statusCode != 403); // not unauthorised or forbidden
   }

   /**
    * Provide the HTML report
    *
    * @return HTML formatted submission result
    */
   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      // A processingDate key is the only test for success, matching isSubmitted.
      if (submitReturnJo.has("processingDate")) {
         sb.append("<table cellpadding=\"10\"><tr>"); // Start the table which will hold the data
         sb.append("<th style=\"text-align:left\">Date</th>");
         sb.append("<th style=\"text-align:left\">Payment Indicator</th>");
         sb.append("<th style=\"text-align:left\">Form Bundle</th>");
         sb.append("<th style=\"text-align:left\">Charge Reference</th>");
         String procDate = Util.getString(submitReturnJo, "processingDate");
         // This report supplies "Not Applicable" for the two optional fields, while createContent
         // passes no default.
         String payInd = Util.getString(submitReturnJo, "paymentIndicator", "Not Applicable");
         String formBundelNo = Util.getString(submitReturnJo, "formBundleNumber");
         String chargeRefNo = Util.getString(submitReturnJo, "chargeRefNumber", "Not Applicable");
         sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", procDate, payInd, formBundelNo, chargeRefNo));
         sb.append("</tr></table>");
         sb.append("<br>100PcVatFreeBridge Submission was Successful. Happy Days!<br>");
      } else {
         appendErrorMessage(submitReturnJo, sb);
      }
      return sb.toString();
   }

   /**
    * jo.get returns JSON elements, so string values print with their quotes and absent keys print
    * as null. "errors" may be absent, but when present it must be an array of objects.
    */
   private void appendErrorMessage(JsonObject jo, StringBuilder sb) {
      sb.append("Error! Status code ").append(jo.get("code")).append(". ");
      sb.append("Error message ").append(jo.get("message")).append("<br>");
      JsonArray errs = jo.getAsJsonArray("errors");
      if (errs != null) {
         for (JsonElement err : errs) {
            JsonObject erro = err.getAsJsonObject();
            sb.append("<br>").append(Util.getString(erro, "code"));
            sb.append(" : ").append(Util.getString(erro, "message"));
         }
      }
      sb.append("<br>");
   }

   /**
    * Build the HTML report for this submission.
    *
    * @return HTML-formatted submission result
    */
   String createContent() {
      final StringBuilder sb = new StringBuilder();
      if (submitReturnJo != null) {
         sb.append("<br>");
         if (submitReturnJo.has("processingDate")) {
            sb.append("100PcVatFreeBridge Submission was Successful. Happy Days!<br>");
            sb.append("<table cellspacing=\"10\"><tr>"); // Start the table which will hold the data
            sb.append("<th style=\"text-align:left\">Date</th>");
            sb.append("<th style=\"text-align:left\">Payment Indicator</th>");
            sb.append("<th style=\"text-align:left\">Form Bundle</th>");
            sb.append("<th style=\"text-align:left\">Charge Reference</th>");
            String procDate = Util.getString(submitReturnJo, "processingDate");
            String payInd = Util.getString(submitReturnJo, "paymentIndicator");
            String formBundelNo = Util.getString(submitReturnJo, "formBundleNumber");
            String chargeRefNo = Util.getString(submitReturnJo, "chargeRefNumber");
            sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", procDate, payInd, formBundelNo, chargeRefNo));
            sb.append("</tr></table>");
         } else {
            sb.append("Submit Error! Status code ").append(submitReturnJo.get("code")).append(". ");
            sb.append("Error message ").append(submitReturnJo.get("message")).append("<br>");
            JsonArray errs = submitReturnJo.getAsJsonArray("errors");
            if (errs != null) {
               for (JsonElement err : errs) {
                  JsonObject erro = err.getAsJsonObject();
                  sb.append("<br>").append(Util.getString(erro, "code"));
                  sb.append(" : ").append(Util.getString(erro, "message"));
               }
            }
            sb.append("<br>");
         }
      }
      return sb.toString();
   }

   /**
    * True only when the service returned a processingDate.
    */
   boolean isSubmitted() {
      return submitReturnJo != null && submitReturnJo.has("processingDate");
   }

} // End SubmitReturnResponse class
