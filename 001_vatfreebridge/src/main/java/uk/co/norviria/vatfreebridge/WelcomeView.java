package uk.co.norviria.vatfreebridge;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.tinylog.Logger;

import uk.co.norviria.vatfreebridge.datasource.SettingsPanel;

/**
 * First-use dialog that edits the active account's settings and, if anything changed, adds the
 * edited model as the active account.
 */
public class WelcomeView {

  private final AppModel appModel;

  WelcomeView(AppModel model) {
    appModel = model;
  }

  void show() {
    Logger.info("Showing first use WelcomeView");

    Stage newStage = new Stage();
    VatModel vatModel = appModel.getActiveAccount();
    SettingsPanel settingsPanel = new SettingsPanel(appModel, vatModel, newStage);

    Label titleLabel = new Label("Welcome to 100PcVatFreeBridge");
    titleLabel.setFont(Font.font("Verdana", FontWeight.BOLD, 22));

    Label taglineLabel = new Label("A free Making Tax Digital VAT Bridging Application");
    taglineLabel.setFont(Font.font("Verdana", FontWeight.BOLD, FontPosture.REGULAR, 14));

    Label subTitleLabel = new Label("Please set-up the application for first use:");
    subTitleLabel.setFont(Font.font("Verdana", FontWeight.BOLD, 12));

    VBox vlo = new VBox(new Node[]{titleLabel, taglineLabel, subTitleLabel, settingsPanel.getPanel(false)});
    vlo.setPadding(new Insets(10));
    vlo.setFillWidth(true);
    vlo.setSpacing(20.0);
    Scene scene = new Scene(vlo, 600, 450);
    newStage.setScene(scene);
    // Modality must be set before the stage is shown; showAndWait blocks until the dialog closes
    // so the changed flag is final when read.
    newStage.initModality(Modality.APPLICATION_MODAL);
    newStage.setTitle("Welcome");
    newStage.showAndWait();

    // Closing without changes adds nothing, leaving the account list as it was.
    if (settingsPanel.isChanged()) {
      VatModel newModel = settingsPanel.getVatModel();

      appModel.addActiveAccount(newModel);

    }
  }
}
