package uk.co.norviria.vatfreebridge;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Base for a modal window showing a VAT return as HTML in a WebView above a button bar supplied by
 * a subclass. Subclasses must set preferredButtBarHeight inside createButtBar, because show reads
 * it right after that call.
 */
public abstract class PrettyVatView {
   final VatModel model;
   protected final VatReturn vatReturn;
   private WebView prettyView;
   protected WebEngine webEngine;
   protected Stage newStage;
   private HBox buttBar;
   private VBox rootLayout;
   protected double preferredButtBarHeight;

   abstract HBox createButtBar();

   abstract String createContent();

   /**
    * @param model A pointer to the parent model
    * @param vr    The VatReturn bean to display
    */
   PrettyVatView(VatModel model, final VatReturn vr) {
      this.model = model;
      vatReturn = vr;
   }

   /**
    * Builds the window and blocks in showAndWait until it is closed; x and y place the stage and w
    * and h size the scene. webEngine, newStage and rootLayout stay null until this runs, so the
    * refresh methods only work once the window exists.
    */
   void show(final double x, final double y, final int w, final int h) {
      newStage = new Stage();
      newStage.setX(x);
      newStage.setY(y);
      prettyView = new WebView();
      prettyView.setMaxHeight(Double.MAX_VALUE);
      prettyView.setMaxWidth(Double.MAX_VALUE);
      // Unbounded max size plus ALWAYS vertical grow gives the web view all the height the fixed
      // bar leaves.
      VBox.setVgrow(prettyView, Priority.ALWAYS);
      webEngine = prettyView.getEngine();
      webEngine.loadContent(createContent());
      buttBar = createButtBar();
      // Pinning pref, min and max fixes the bar at exactly this height. If a subclass leaves the
      // field unset it is 0.0 and the bar gets no height.
      buttBar.setPrefHeight(preferredButtBarHeight);
      buttBar.setMaxHeight(preferredButtBarHeight);
      buttBar.setMinHeight(preferredButtBarHeight);
      rootLayout = new VBox(prettyView, buttBar);
      rootLayout.setPadding(new Insets(10));
      rootLayout.setFillWidth(true);
      rootLayout.setSpacing(20);
      Scene scene = new Scene(rootLayout, w, h);
      newStage.setScene(scene);
      // initModality must be called before the stage is first shown, or JavaFX throws
      // IllegalStateException.
      newStage.initModality(Modality.APPLICATION_MODAL); // Force user to deal with it before carrying on
      newStage.setTitle("VAT Return");
      newStage.showAndWait();
   }

   protected void refreshContent() {
      webEngine.loadContent(createContent());
   }

   /**
    * The rebuilt bar is re-added last so it stays below the web view. It does not get the height
    * pinning applied in show.
    */
   protected void refreshView() {
      refreshContent();
      rootLayout.getChildren().remove(buttBar);
      buttBar = createButtBar();
      rootLayout.getChildren().add(buttBar);
   }

   /**
    * Builds the nine-box table. A quarter from 1 to 4 adds a Ref column filled from
    * model.getCellRef(quarter, box). Any other value, such as -1, leaves out the column, so each
    * row has three cells. isAfterApril2021 switches the wording of boxes 2, 8 and 9. The result
    * ends with </html>, so the caller must open the document.
    */
   String createVatTable(int quarter, boolean isAfterApril2021) {
      final StringBuilder sb = new StringBuilder();
      sb.append(model.getName()).append("    VAT Registration Number: ").append(model.getVatNumber()).append("<br><br>");
      sb.append("<table cellpadding=\"5\">");
      sb.append("<tr><th></th><th style=\"text-align:left\">Description</th>");
      sb.append("<th style=\"text-align:center\">GBP</th>");
      // These stay empty when there is no Ref column, so appending them adds nothing to the row.
      String box1Ref = "";
      String box2Ref = "";
      String box3Ref = "";
      String box4Ref = "";
      String box5Ref = "";
      String box6Ref = "";
      String box7Ref = "";
      String box8Ref = "";
      String box9Ref = "";
      if (quarter >= 1 && quarter <= 4) {
         sb.append("<th style=\"text-align:center\">Ref</th>");
         box1Ref = "<td>" + model.getCellRef(quarter, 1) + "</td>";
         box2Ref = "<td>" + model.getCellRef(quarter, 2) + "</td>";
         box3Ref = "<td>" + model.getCellRef(quarter, 3) + "</td>";
         box4Ref = "<td>" + model.getCellRef(quarter, 4) + "</td>";
         box5Ref = "<td>" + model.getCellRef(quarter, 5) + "</td>";
         box6Ref = "<td>" + model.getCellRef(quarter, 6) + "</td>";
         box7Ref = "<td>" + model.getCellRef(quarter, 7) + "</td>";
         box8Ref = "<td>" + model.getCellRef(quarter, 8) + "</td>";
         box9Ref = "<td>" + model.getCellRef(quarter, 9) + "</td>";
      }
      sb.append("</tr>");
      // Boxes 1 to 5 are formatted to two decimals, while boxes 6 to 9 are longs printed as whole
      // numbers.
      String box1Val = "<td style=\"text-align:right\">"
            + Util.getNumericString2DP(vatReturn.getVatDueSales()) + "</td>";
      String box2Val = "<td style=\"text-align:right\">"
            + Util.getNumericString2DP(vatReturn.getVatDueAcquisitions()) + "</td>";
      String box3Val = "<td style=\"text-align:right\">"
            + Util.getNumericString2DP(vatReturn.getTotalVatDue()) + "</td>";
      String box4Val = "<td style=\"text-align:right\">"
            + Util.getNumericString2DP(vatReturn.getVatReclaimedCurrPeriod()) + "</td>";
      String box5Val = "<td style=\"text-align:right\">"
            + Util.getNumericString2DP(vatReturn.getNetVatDue()) + "</td>";
      String box6Val = "<td style=\"text-align:right\">"
            + Long.toString(vatReturn.getTotalValueSalesExVAT()) + "</td>";
      String box7Val = "<td style=\"text-align:right\">"
            + Long.toString(vatReturn.getTotalValuePurchasesExVAT()) + "</td>";
      String box8Val = "<td style=\"text-align:right\">"
            + Long.toString(vatReturn.getTotalValueGoodsSuppliedExVAT()) + "</td>";
      String box9Val = "<td style=\"text-align:right\">"
            + Long.toString(vatReturn.getTotalAcquisitionsExVAT()) + "</td>";
      // Only the box 5 label depends on this, reading "Net VAT to be paid to Customs" or "Net VAT
      // to be reclaimed from Customs".
      String payDirection = vatReturn.isVatOwing() ? "paid to" : "reclaimed from";
      sb.append("<tr><td>1  </td><td>VAT  due in this period on sales and other outputs</td>")
            .append(box1Val).append(box1Ref).append("</tr>");
      if (isAfterApril2021) {
         sb.append("<tr><td>2  </td><td>VAT due in this period on intra-community acquisitions of goods made in Northern Ireland from EU Member States</td>")
               .append(box2Val).append(box2Ref).append("</tr>");
      } else {
         sb.append("<tr><td>2  </td><td>VAT  due in this period on acquisitions from other EC Member States</td>")
               .append(box2Val).append(box2Ref).append("</tr>");
      }
      sb.append("<tr><td>3  </td><td>Total VAT due (the sum of boxes 1 and 2)</td>")
            .append(box3Val).append(box3Ref).append("</tr>");
      sb.append("<tr><td>4  </td><td>VAT  reclaimed in this period on purchases and other inputs <br>(including acquisitions from the EC)</td>")
            .append(box4Val).append(box4Ref).append("</tr>");
      sb.append("<tr><td>5  </td><td>Net VAT to be ").append(payDirection).append(" Customs</td>")
            .append(box5Val).append(box5Ref).append("</tr>");
      sb.append("<tr><td>6  </td><td>Total value of sales and all other outputs excluding any VAT.</td>")
            .append(box6Val).append(box6Ref).append("</tr>");
      sb.append("<tr><td>7  </td><td>Total value of purchases and all other inputs excluding any VAT.</td>")
            .append(box7Val).append(box7Ref).append("</tr>");
      if (isAfterApril2021) {
         sb.append("<tr><td>8  </td><td>Total value of intra-community dispatches of goods and related costs (excluding VAT) from Northern Ireland to EU Member States</td>")
               .append(box8Val).append(box8Ref).append("</tr>");
      } else {
         sb.append("<tr><td>8  </td><td>Total value of all supplies of goods and related costs, excluding any VAT, to other EC Member States</td>")
               .append(box8Val).append(box8Ref).append("</tr>");
      }
      if (isAfterApril2021) {
         sb.append("<tr><td>9  </td><td>Total value of intra-community acquisitions of goods and related costs (excluding VAT) made in Northern Ireland from EU Member States</td>")
               .append(box9Val).append(box9Ref).append("</tr>");
      } else {
         sb.append("<tr><td>9  </td><td>Total value of acquisitions of goods and related costs, excluding any VAT, from other EC Member States</td>")
               .append(box9Val).append(box9Ref).append("</tr>");
      }
      sb.append("</table>");
      // Closes the <html> opened by the caller's createContent.
      sb.append("</html>");
      return sb.toString();
   }

} // End abstract class PrettyVatView
