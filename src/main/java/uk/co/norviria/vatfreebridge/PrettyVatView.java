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
 * Base class for displaying a tabular view of the VatModel. Subclasses
 * generate the content. The view is generated in a modal dialog as HTML.
 */
public abstract class PrettyVatView {

  /**
   * model and vatReturn are fixed at construction. webEngine, newStage and rootLayout stay null
   * until show() runs, so refreshContent() and refreshView() may only be called after show().
   */
  final VatModel model;
  final protected VatReturn vatReturn;
  protected WebEngine webEngine;
  protected Stage newStage;
  private HBox buttBar;
  private VBox rootLayout;
  /**
   * A subclass sets this before show(). show() uses it as the pref, min and max height of the
   * button bar, so the bar keeps exactly this height.
   */
  protected double preferredButtBarHeight;

  /**
   * Called once by show() and again on every refreshView(). It must return a new HBox each time,
   * because the previous bar is removed from the layout before the new one is added.
   */
  abstract HBox createButtBar();

  /**
   * Returns the HTML string that the web engine loads. It is called on show() and on every
   * refresh, so it should build the page from the current model state each time.
   */
  abstract String createContent();

  PrettyVatView(VatModel model, VatReturn vr) {
    this.model = model;
    vatReturn = vr;
  }

  /**
   * Display the View.
   *
   * @param x Top left screen x-coordinate of the View, pixels
   * @param y Top left screen y-coordinate of the View, pixels
   * @param w Width of the View, pixels
   * @param h Height of the View, pixels
   */
  void show(double x, double y, int w, int h) {

    newStage = new Stage();
    newStage.setX(x);
    newStage.setY(y);

    // Create the content or web view part of this dialog and allow it to grow to cover
    // any unfilled space in the window.
    // Leave space at the bottom for the button bar.
    WebView prettyView = new WebView();
    prettyView.setMaxHeight(Double.MAX_VALUE); // allow grow vertically....
    prettyView.setMaxWidth(Double.MAX_VALUE); // allow grow horizontally....

    // Priority.ALWAYS lets the web view take all the height left over after the fixed-height
    // button bar, the 10px padding and the 20px spacing.
    VBox.setVgrow(prettyView, Priority.ALWAYS); // inside a VBox
    webEngine = prettyView.getEngine();
    webEngine.loadContent(createContent());

    // Create a button bar with the close, etc buttons at a fixed height.
    buttBar = createButtBar();
    // Pref, max and min are set to the same value so the VBox can neither shrink nor stretch the
    // bar when the window is resized.
    buttBar.setPrefHeight(preferredButtBarHeight);
    buttBar.setMaxHeight(preferredButtBarHeight);
    buttBar.setMinHeight(preferredButtBarHeight);
    rootLayout = new VBox(prettyView, buttBar);

    rootLayout.setPadding(new Insets(10));
    rootLayout.setFillWidth(true);
    rootLayout.setSpacing(20);
    Scene scene = new Scene(rootLayout, w, h);
    newStage.setScene(scene);
    // initModality must be called before the stage is first shown. APPLICATION_MODAL blocks input
    // to every other window of this application until the dialog closes.
    newStage.initModality(Modality.APPLICATION_MODAL);
    newStage.setTitle("VAT Return");
    // Show it and stay here while it is being viewed.
    newStage.showAndWait();
  }

  protected void refreshContent() {
    webEngine.loadContent(createContent());
  }

  /**
   * Removing the old bar and adding the new one keeps the bar as the last child, below the web
   * view.
   */
  protected void refreshView() {
    refreshContent();

    // Remove the existing butt bar and add a new one.
    rootLayout.getChildren().remove(buttBar);
    buttBar = createButtBar();
    buttBar.setPrefHeight(preferredButtBarHeight);
    buttBar.setMaxHeight(preferredButtBarHeight);
    buttBar.setMinHeight(preferredButtBarHeight);
    rootLayout.getChildren().add(buttBar);
  }

  /**
   * For quarter 1 to 4, an extra Ref column shows the model's cell reference for each box. For any
   * other quarter the table has only three columns. isAfterApril2021 switches the wording of boxes
   * 2, 8 and 9.
   */
  String createVatTable(int quarter, boolean isAfterApril2021) {
    // Under the flat rate scheme, box 6 is described as including VAT. Otherwise it is described
    // as excluding VAT.
    String incExc = model.isFlatRateScheme() ? "including" : "excluding";
    StringBuilder sb = new StringBuilder();
    sb.append(model.getName()).append("    VAT Registration Number: ").append(model.getVatNumber()).append("<br><br>");
    sb.append("<table style=\"border-spacing: 12px;table-layout: auto;\">");
    sb.append("<tr><th></th><th style=\"text-align:left\">Description</th>");
    sb.append("<th style=\"text-align:right\">GBP</th>");
    // These default to empty strings so that each row appends nothing when no Ref column is shown.
    String box1Ref = "";
    String box2Ref = "";
    String box3Ref = "";
    String box4Ref = "";
    String box5Ref = "";
    String box6Ref = "";
    String box7Ref = "";
    String box8Ref = "";
    String box9Ref = "";
    // Display the cell references if the specifed quarter number is valid
    if (quarter >= 1 && quarter <= 4) {
      sb.append("<th style=\"text-align:center;\">Ref</th>");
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

    // Boxes 1 to 5 are formatted to two decimal places by Util. Boxes 6 to 9 are appended exactly
    // as the return supplies them.
    String box1Val = "<td style=\"text-align:right\">" + Util.getNumericString2DP(vatReturn.getVatDueSales()) + "</td>";
    String box2Val = "<td style=\"text-align:right\">" + Util.getNumericString2DP(vatReturn.getVatDueAcquisitions()) + "</td>";
    String box3Val = "<td style=\"text-align:right\">" + Util.getNumericString2DP(vatReturn.getTotalVatDue()) + "</td>";
    String box4Val = "<td style=\"text-align:right\">" + Util.getNumericString2DP(vatReturn.getVatReclaimedCurrPeriod()) + "</td>";
    String box5Val = "<td style=\"text-align:right\">" + Util.getNumericString2DP(vatReturn.getNetVatDue()) + "</td>";
    String box6Val = "<td style=\"text-align:right\">" + vatReturn.getTotalValueSalesExVAT() + "</td>";
    String box7Val = "<td style=\"text-align:right\">" + vatReturn.getTotalValuePurchasesExVAT() + "</td>";
    String box8Val = "<td style=\"text-align:right\">" + vatReturn.getTotalValueGoodsSuppliedExVAT() + "</td>";
    String box9Val = "<td style=\"text-align:right\">" + vatReturn.getTotalAcquisitionsExVAT() + "</td>";
    // The wording of box 5 follows the direction of payment: "paid to" when VAT is owing,
    // otherwise "reclaimed from".
    String payDirection = vatReturn.isVatOwing() ? "paid to" : "reclaimed from";
    sb.append("<tr><td>1  </td><td>VAT  due in this period on sales and other outputs</td>").append(box1Val).append(box1Ref).append("</tr>");
    if (isAfterApril2021) {
      sb.append("<tr><td>2  </td><td>VAT due in this period on intra-community acquisitions of goods made in Northern Ireland from EU Member States</td>").append(box2Val).append(box2Ref).append("</tr>");
    } else {
      sb.append("<tr><td>2  </td><td>VAT  due in this period on acquisitions from other EC Member States</td>").append(box2Val).append(box2Ref).append("</tr>");
    }
    sb.append("<tr><td>3  </td><td>Total VAT due (the sum of boxes 1 and 2)</td>").append(box3Val).append(box3Ref).append("</tr>");
    sb.append("<tr><td>4  </td><td>VAT  reclaimed in this period on purchases and other inputs <br>(including acquisitions from the EC)</td>").append(box4Val).append(box4Ref).append("</tr>");
    sb.append("<tr><td>5  </td><td>Net VAT to be ").append(payDirection).append(" Customs</td>").append(box5Val).append(box5Ref).append("</tr>");
    sb.append("<tr><td>6  </td><td>Total value of sales and all other outputs ").append(incExc).append(" any VAT.</td>").append(box6Val).append(box6Ref).append("</tr>");
    sb.append("<tr><td>7  </td><td>Total value of purchases and all other inputs excluding any VAT.</td>").append(box7Val).append(box7Ref).append("</tr>");
    if (isAfterApril2021) {
      sb.append("<tr><td>8  </td><td>Total value of intra-community dispatches of goods and related costs (excluding VAT) from Northern Ireland to EU Member States</td>").append(box8Val).append(box8Ref).append("</tr>");
    } else {
      sb.append("<tr><td>8  </td><td>Total value of all supplies of goods and related costs, excluding any VAT, to other EC Member States</td>").append(box8Val).append(box8Ref).append("</tr>");
    }
    if (isAfterApril2021) {
      sb.append("<tr><td>9  </td><td>Total value of intra-community acquisitions of goods and related costs (excluding VAT) made in Northern Ireland from EU Member States</td>").append(box9Val).append(box9Ref).append("</tr>");
    } else {
      sb.append("<tr><td>9  </td><td>Total value of acquisitions of goods and related costs, excluding any VAT, from other EC Member States</td>").append(box9Val).append(box9Ref).append("</tr>");
    }

    sb.append("</table>");
    sb.append("</html>");
    return sb.toString();
  }

}
