/*
 * Builds a read-only HTML record of a submitted VAT return and a button bar to copy, print or
 * close it. Both the copy and print handlers act on the page through the inherited webEngine
 * rather than on the string that createContent returns.
 */
package uk.co.norviria.vatfreebridge;

import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.control.Button;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;

public class PrettyVatViewView extends PrettyVatView {

   PrettyVatViewView(VatModel model, VatReturn vr) {
      super(model, vr);
   }

   @Override
   HBox createButtBar() {
      final HBox buttBar = new HBox();
      preferredButtBarHeight = 45.0;
      // Copy butt
      Button copyButt = new Button("Copy to Clipboard");
      copyButt.setOnMouseClicked(event -> {
         final Clipboard clipboard = Clipboard.getSystemClipboard();
         final ClipboardContent content = new ClipboardContent();
         // Serialises the live page DOM through JavaScript, so the clipboard receives whatever is
         // currently rendered, as HTML rather than plain text.
         final String html = (String) webEngine.executeScript("document.documentElement.outerHTML");
         content.putHtml(html);
         clipboard.setContent(content);
      });
      // Print butt
      Button printButt = new Button("Print");
      printButt.setOnMouseClicked(event -> {
         final PrinterJob job = PrinterJob.createPrinterJob();
         // createPrinterJob returns null when no printer is available, and printing goes ahead
         // only if the user confirms the dialog.
         if (job != null && job.showPrintDialog(buttBar.getScene().getWindow())) {
            webEngine.print(job);
            // endJob finishes the job; without it the printed pages may never be sent.
            job.endJob();
         }
      });
      Button closeButt = new Button("Close");
      closeButt.setOnMouseClicked(event -> newStage.close());
      buttBar.getChildren().addAll(copyButt, printButt, closeButt);
      buttBar.setAlignment(Pos.BASELINE_RIGHT);
      return buttBar;
   }

   @Override
   String createContent() {
      final StringBuilder sb = new StringBuilder();
      sb.append("<html><h2>VAT Return ").append(vatReturn.getPeriod()).append("</h2>");
      sb.append("Copy of submitted VAT return for your records.<br>");
      sb.append("THIS IS FOR YOUR RECORDS ONLY.<br>");
      sb.append("DO NOT SEND THIS TO HM Revenue and Customs.<br><br>");
      // The period flag is passed unchanged, with -1, to the inherited table builder.
      final boolean isAfterApril2021 = vatReturn.isAfterApril2021();
      sb.append(createVatTable(-1, isAfterApril2021));
      return sb.toString();
   }

} // End class PrettyVatViewView
