/*
 * Shows a modal About window with the program's name, version and a check box for the stop-nagging
 * setting. The check box is built once for each AboutView and held in a field, so its state
 * carries across repeated show calls. Each click writes the choice straight to the AppModel, which
 * saves it to disk.
 */
package uk.co.norviria.vatfreebridge;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * About window: the program's name and version, and whether it is shown when the program closes.
 */
public class AboutView {

    private final AppModel appModel;
    /**
     * Package visible, so AppModelTest can fire it without opening the window.
     */
    final CheckBox stopNaggingCB = new CheckBox("Don't show this when the program closes");

    public AboutView(AppModel appModel) {
        this.appModel = appModel;
        stopNaggingCB.setSelected(appModel.isStopNagging());
        stopNaggingCB.setOnAction(event -> appModel.setStopNagging(stopNaggingCB.isSelected()));
    }

    /**
     * x and y place the window's top left corner; the call blocks until the window closes.
     */
    public void show(double x, double y) {
        Stage newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);
        Label titleLabel = new Label(appModel.getAppName() + " " + appModel.getVersion());
        titleLabel.setFont(Font.font("Verdana", FontWeight.BOLD, 18));
        Label descLabel = new Label("A free bridge that files your VAT returns with HMRC's Making Tax Digital service.");
        Button closeButt = new Button("Close");
        closeButt.setOnAction(event -> newStage.close());
        HBox closeBar = new HBox(closeButt);
        closeBar.setAlignment(Pos.BASELINE_RIGHT);
        VBox vlo = new VBox(titleLabel, descLabel, stopNaggingCB, closeBar);
        vlo.setPadding(new Insets(10));
        vlo.setSpacing(20);
        newStage.setScene(new Scene(vlo));
        // Modality must be set before the stage is first shown.
        newStage.initModality(Modality.APPLICATION_MODAL);
        newStage.setTitle("About");
        newStage.showAndWait();
    }
}
