package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.tinylog.Logger;

/**
 * Wraps one view-return reply as a JSON object; a 404 or a local error is turned into an object
 * carrying "message", which is what marks it invalid.
 */
class ViewReturnResponse extends DecodedResponse {

  private JsonObject vatReturnJo;
  String period = "";
  private String from;
  private String to;

  ViewReturnResponse(HttpResponse<String> response, String from, String to) {
    this.from = from;
    this.to = to;
    this.statusCode = response.statusCode();
    String responseBody = response.body();
    Logger.info("Get VAT Return finished with status " + statusCode + " response " + responseBody);

    // A 404 gets a synthetic body because the body need not be JSON; any other non-JSON body makes
    // the parser throw here.
    if (this.statusCode == 404) {
      vatReturnJo = new JsonObject();
      vatReturnJo.addProperty("code", String.valueOf(statusCode));
      vatReturnJo.addProperty("message", "Nothing found!");
    } else {
      JsonElement je = JsonParser.parseString(responseBody);
      vatReturnJo = je.getAsJsonObject();
    }
  }

  /**
   * Used when no HTTP reply exists; statusCode stays at its inherited value and "code" is absent.
   */
  ViewReturnResponse(String errMsg) {
    this.vatReturnJo = new JsonObject();
    this.vatReturnJo.addProperty("message", errMsg);
  }

  /**
   * Only 401 and 403 count as unauthorised, so a 404 or 500 still reports authorised.
   */
  boolean isAuthorised() {
    return (statusCode != 401 && statusCode != 403);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Only a body holding "periodKey" is shown as a return; anything else falls to the error view.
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

      String vatDueSales = Util.getString(vatReturnJo, "vatDueSales");
      String vatDueAcquisitions = Util.getString(vatReturnJo, "vatDueAcquisitions");
      String totalVatDue = Util.getString(vatReturnJo, "totalVatDue");
      String vatReclaimedCurrPeriod = Util.getString(vatReturnJo, "vatReclaimedCurrPeriod");
      String netVatDue = Util.getString(vatReturnJo, "netVatDue");
      String totalValueSalesExVAT = Util.getString(vatReturnJo, "totalValueSalesExVAT");
      String totalValuePurchasesExVAT = Util.getString(vatReturnJo, "totalValuePurchasesExVAT");
      String totalValueGoodsSuppliedExVAT = Util.getString(vatReturnJo, "totalValueGoodsSuppliedExVAT");
      String totalAcquisitionsExVAT  = Util.getString(vatReturnJo, "totalAcquisitionsExVAT");

      sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
         vatDueSales, vatDueAcquisitions, totalVatDue, vatReclaimedCurrPeriod, netVatDue,
         totalValueSalesExVAT, totalValuePurchasesExVAT, totalValueGoodsSuppliedExVAT, totalAcquisitionsExVAT))
         .append("</tr>");
      sb.append("</table>");
    } else {
      sb.append("<h4>View VAT Return</h4>");
      // Prints "null" for the code when the object came from the message-only constructor.
      sb.append("Error! Status code ").append(vatReturnJo.get("code")).append(". ");
      sb.append("Error message " + vatReturnJo.get("message"));
    }
    return sb.toString();
  }

  /**
   * Valid means no "message" key, so a server body that happens to contain one is treated as an
   * error.
   */
  boolean isValid(){
    return !vatReturnJo.has("message");
  }

  VatReturn getVatReturn() {
    return new VatReturn(vatReturnJo, from, to);
  }
}
