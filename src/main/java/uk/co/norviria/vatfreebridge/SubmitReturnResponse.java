package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.tinylog.Logger;

/**
 * Decodes the response to a submit VAT return request and
 * allows display to the user
 */
class SubmitReturnResponse extends DecodedResponse {
  /**
   * Holds the parsed reply. A submission counts as successful only when this object has a
   * processingDate property.
   */
  private final JsonObject submitReturnJo;

  /**
   * Construct from a Http response
   *
   * @param response The HTTP response to the submit request
   * @param period The VAT period submitted
   */
  SubmitReturnResponse(HttpResponse<String> response, String period) {

    statusCode = response.statusCode();
    String responseBody = response.body();
    Logger.info("Submit VAT return finished with status " + statusCode + " response " + responseBody);
    // A body that is not a JSON object becomes the status code and its description, so the
    // failure is still reported.
    submitReturnJo = parseObject(statusCode, responseBody);
  }

  /**
   * Used for errors raised locally. Only "message" is set, and there is no processingDate, so
   * every view reports this as an error. statusCode is not set here.
   */
  SubmitReturnResponse(String errMsg) {
    submitReturnJo = new JsonObject();
    submitReturnJo.addProperty("message", errMsg);
  }

  /**
   * Only 401 and 403 count as not authorised. Any other status, including other failures, returns
   * true.
   */
  boolean isAuthorised() {
    return statusCode != 401 && statusCode != 403;
  }

  /**
   * For console/Application log display.
   *
   * @return A string containing the entire contents of the formatted response.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Unlike createContent(), this uses "Not Applicable" as the default when paymentIndicator or
    // chargeRefNumber is absent.
    if (submitReturnJo.has("processingDate")) {
      // Successful form submission
      sb.append("<table cellpadding=\"10\"><tr>");
      sb.append("<th style=\"text-align:left\">Date</th>");
      sb.append("<th style=\"text-align:left\">Payment Indicator</th>");
      sb.append("<th style=\"text-align:left\">Form Bundle</th>");
      sb.append("<th style=\"text-align:left\">Charge Reference</th>");

      String procDate = Util.getString(submitReturnJo, "processingDate");
      String payInd = Util.getString(submitReturnJo, "paymentIndicator", "Not Applicable");
      String formBundleNo = Util.getString(submitReturnJo, "formBundleNumber");
      String chargeRefNo = Util.getString(submitReturnJo, "chargeRefNumber", "Not Applicable");
      sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", procDate, payInd, formBundleNo, chargeRefNo));
      sb.append("</tr></table>");
      sb.append("<br>100PcVatFreeBridge Submission was Successful. Happy Days!<br>");

    } else {
      appendErrorMessage(submitReturnJo, sb);
    }
    return sb.toString();
  }

  private void appendErrorMessage(JsonObject jo, StringBuilder sb) {
    // jo.get returns a JsonElement, which is appended through its toString. A string value
    // therefore appears in quotes, and an absent property appears as null.
    sb.append("Error! Status code ").append(jo.get("code")).append(". ");
    sb.append("Error message ").append(jo.get("message")).append("<br>");
    // getAsJsonArray returns null when "errors" is absent. Each entry is assumed to be an object
    // with code and message.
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
   * Gererate a nicely formatted report on the VAT return submission result
   *
   * @return Content to be displayed in the pretty view
   */
  String createContent() {
    StringBuilder sb = new StringBuilder();
    if (submitReturnJo != null) {
      sb.append("<br>");
      if (submitReturnJo.has("processingDate")) {
        sb.append("100PcVatFreeBridge Submission was Successful. Happy Days!<br>");
        // Successful form submission
        sb.append("<table cellspacing=\"10\"><tr>");
        sb.append("<th style=\"text-align:left\">Date</th>");
        sb.append("<th style=\"text-align:left\">Payment Indicator</th>");
        sb.append("<th style=\"text-align:left\">Form Bundle</th>");
        sb.append("<th style=\"text-align:left\">Charge Reference</th>");

        String procDate = Util.getString(submitReturnJo, "processingDate");
        String payInd = Util.getString(submitReturnJo, "paymentIndicator");
        String formBundleNo = Util.getString(submitReturnJo, "formBundleNumber");
        String chargeRefNo = Util.getString(submitReturnJo, "chargeRefNumber");
        sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", procDate, payInd, formBundleNo, chargeRefNo));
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

  boolean isSubmitted() {
    // True only for a reply that contains processingDate.
    return submitReturnJo != null && submitReturnJo.has("processingDate");
  }

}
