/*
 * Shows the VAT return for one quarter and lets the user file it, building on PrettyVatView's
 * stage, web engine and refresh methods. Before a successful submit the button bar offers a
 * declaration checkbox, Submit and Cancel. Ticking the checkbox opens a double-check alert, and
 * only OK sets confirmed, which enables Submit. Submit stores the response from model.setVatReturn
 * and refreshes, and once isSubmitted is true the bar offers Copy, Print and Close. createContent
 * builds the HTML from the return table, the declaration and the response content.
 */
package uk.co.norviria.vatfreebridge;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class PrettyVatSubmitView extends PrettyVatView {

    /**
     * Set only by OK in the double-check alert and cleared when the box is unticked; it drives
     * both the Submit button and the declaration text.
     */
    private boolean confirmed;
    /**
     * Stays null until Submit is pressed.
     */
    private SubmitReturnResponse submitResponse;
    private final int quarter;


    PrettyVatSubmitView(VatModel model, VatReturn vr, int quarter) {
        super(model, vr);
        this.quarter = quarter;
    }


    @Override
    HBox createButtBar() {
        HBox buttBar = new HBox();
        if (isSubmitted()) { // copy, print and close buttons
            // The height of the inherited bar is set for each layout, 45 for the after-submit bar
            // and 80 for the checkbox bar.
            preferredButtBarHeight = 45.0;
            Button copyButt = new Button("Copy to Clipboard");
            copyButt.setOnMouseClicked(event -> {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                // Copies the page as the web engine currently renders it, read through a script
                // call, as HTML.
                String html = (String) webEngine.executeScript("document.documentElement.outerHTML");
                content.putHtml(html);
                clipboard.setContent(content);
            });
            Button printButt = new Button("Print");
            printButt.setOnMouseClicked(event -> {
                PrinterJob job = PrinterJob.createPrinterJob();
                // The job is null when no printer is available, and printing happens only if the
                // print dialog is accepted.
                if (job != null && job.showPrintDialog(buttBar.getScene().getWindow())) {
                    webEngine.print(job);
                    job.endJob();
                }
            });
            Button closeButt = new Button("Close");
            closeButt.setOnMouseClicked(event -> newStage.close());
            buttBar.getChildren().addAll(copyButt, printButt, closeButt);
        } else {    // 2 buttons + checkbox
            preferredButtBarHeight = 80.0;
            Button submitButt = new Button("Submit");
            submitButt.setOnMouseClicked(event -> {
                submitResponse = model.setVatReturn(vatReturn);
                // The button stays disabled after the call whatever the response, so the same
                // return cannot be sent twice from this bar.
                submitButt.setDisable(true);
                refreshView();
            });
            submitButt.setDisable(!confirmed);
            CheckBox confirmCB = new CheckBox("When you submit this VAT information you are making a \n" +
                    "legal declaration that the information is true and complete. \n" +
                    "A FALSE DECLARATION CAN RESULT IN PROSECUTION.\n");
            confirmCB.setFont(Font.font("Verdana", FontWeight.BOLD, 14.0));
            confirmCB.selectedProperty().
                    addListener((ov, oldVal, newVal) -> {
                        // Cancel or closing the alert unticks the box, which fires this listener
                        // again with false and clears confirmed.
                        if (newVal) {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Double Check");
                            String alertText = "Spreadsheet file loaded => " + model.getDataFilename() + "\n";
                            String sheetName = model.getSheetRef(quarter);
                            if ( ! sheetName.isEmpty()) {
                                alertText += ("using data from sheet => " + sheetName + "\n");
                            }
                            alertText += ("The figures displayed are correct for quarter " + quarter);
                            alert.setHeaderText(alertText);
                            Bounds bounds = confirmCB.localToScreen(confirmCB.getBoundsInLocal());
                            alert.setX(bounds.getMinX());
                            // Places the alert 200 px above the checkbox so it does not cover the
                            // box.
                            alert.setY(bounds.getMinY() - 200);
                            alert.setResizable(true);
                            alert.showAndWait().ifPresent(rs -> {
                                if (rs == ButtonType.OK) {
                                    confirmed = true;
                                } else {
                                    confirmCB.setSelected(false);
                                }
                            });
                        } else {
                            confirmed = false;
                        }
                        // After each change the Submit state and the page text are brought in line
                        // with confirmed.
                        submitButt.setDisable(!confirmed);
                        refreshContent();
                    });
            // The box starts unticked, so setting it false fires no change and opens no alert.
            confirmCB.setSelected(false);
            Button cancelButt = new Button("Cancel");
            cancelButt.setOnMouseClicked(event -> newStage.close());
            buttBar.getChildren().addAll(confirmCB, submitButt, cancelButt);
        }
        buttBar.setSpacing(15);
        buttBar.setAlignment(Pos.BASELINE_RIGHT);
        return buttBar;
    }


    @Override
    String createContent() {
        StringBuilder sb = new StringBuilder();
        // With no return, only a failure heading is produced.
        if (vatReturn == null) {
            sb.append("<html> <h2>Submit Failure No VAT Return!</h2>");
            return sb.toString();
        }
        sb.append("<html> <h2>Submit VAT Return ").append(vatReturn.getPeriod()).append("</h2>");
        sb.append("Data from file ").append(model.getDataFilename()).append("<br><br>");

        // The flag is passed on so createVatTable can pick the table layout that fits the return's
        // period.
        boolean isAfterApril2021 = vatReturn.isAfterApril2021();
        sb.append(createVatTable(quarter, isAfterApril2021));
        // The declaration shows once confirmed, and the Submit prompt only until a response
        // exists.
        if (confirmed) {
            sb.append("<br>I DECLARE THAT THIS INFORMATION IS TRUE AND COMPLETE.<br>");
            if (submitResponse == null) {
                sb.append("<br>Press SUBMIT to file the data with HMRC.<br>");
            }
        }
        if (submitResponse != null) {
            sb.append(Util.getInfoHorizRule(model.getId()));
            sb.append(submitResponse.createContent());
        }
        return sb.toString();
    }


    /**
     * True only when a response exists and reports success, so a failed submit keeps the
     * pre-submit bar.
     */
    public boolean isSubmitted() {
        return submitResponse != null && submitResponse.isSubmitted();
    }


    DecodedResponse getResponse() {
        return submitResponse;
    }
}
