/*
 * Shows a modal first-use window that wraps the settings panel under a welcome title. The panel is
 * built from the current active account and the new stage. show blocks until that window closes
 * and only then checks whether the settings changed. A changed panel's model is added to the
 * application model as the active account; an unchanged one leaves the model alone.
 */
package uk.co.norviria.vatfreebridge;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.tinylog.Logger;

import uk.co.norviria.vatfreebridge.datasources.SettingsPanel;

public class WelcomeView {

    private final AppModel appModel;

    WelcomeView(AppModel model) {
        this.appModel = model;
    }

    void show() {
        Logger.info("Showing first use WelcomeView");
        Stage newStage = new Stage();

        // The panel is given the stage it sits in, along with the account it starts from.
        VatModel vatModel = appModel.getActiveAccount();
        SettingsPanel settingsPanel = new SettingsPanel(appModel, vatModel, newStage);

        Label titleLabel = new Label("Welcome to 100PcVatFreeBridge");
        titleLabel.setFont(Font.font("Verdana", FontWeight.BOLD, 22));
        Label titleLabel2 = new Label("A free Making Tax Digital VAT Bridging Application");
        titleLabel2.setFont(Font.font("Verdana", FontWeight.BOLD, FontPosture.REGULAR, 14));
        Label subTitleLabel = new Label("Please set-up the application for first use:");
        subTitleLabel.setFont(Font.font("Verdana", FontWeight.BOLD, 12));

        VBox vlo = new VBox(titleLabel, titleLabel2, subTitleLabel, settingsPanel.getPanel(false));
        vlo.setPadding(new Insets(10));
        vlo.setFillWidth(true);
        vlo.setSpacing(20);
        Scene scene = new Scene(vlo, 460.0, 390.0);

        newStage.setScene(scene);
        // Modality must be set before the stage is first shown; APPLICATION_MODAL blocks input to
        // the application's other windows.
        newStage.initModality(Modality.APPLICATION_MODAL);
        newStage.setTitle("Welcome");
        // showAndWait blocks here until the window closes, so the check below sees the panel's
        // final state.
        newStage.showAndWait();

        if (settingsPanel.isChanged()) {
            VatModel newModel = settingsPanel.getVatModel();
            appModel.addActiveAccount(newModel);
        }
    }
}
