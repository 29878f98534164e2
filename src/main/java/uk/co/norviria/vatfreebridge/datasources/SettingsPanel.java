/*
 * Builds a JavaFX form for editing one VatModel's account name, VAT number, flat rate flag and
 * 12-month start date, and writes the accepted edits back into that model. The constructor only
 * captures the models and the hosting Stage; getPanel creates the controls, and its handlers share
 * the fields saveButt, vrnTF and vrnErrText. Save copies across only the values that differ, sets
 * changed and closes the stage. Cancel closes the stage, and a confirmed login reset still counts
 * as a change. The caller then reads isChanged and getVatModel.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoField;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import uk.co.norviria.vatfreebridge.AboutView;
import uk.co.norviria.vatfreebridge.AppModel;
import uk.co.norviria.vatfreebridge.VatModel;

public class SettingsPanel {

  private final AppModel appModel;
  private final VatModel vatModel;
  /**
   * The year loop stops before LAST_VALID_YEAR, so the year list runs from 2016 to 2039, 24
   * entries in all.
   */
  private final static int FIRST_VALID_YEAR = 2016;
  private final static int LAST_VALID_YEAR = 2040;
  private Button saveButt;
  private TextField vrnTF;
  private Text vrnErrText;
  private ComboBox<Month> monthCB;
  private ComboBox<Integer> yearCB;
  private final Stage newStage;
  /**
   * Set by Save when any value differs, or by a confirmed login reset; Cancel overwrites it with
   * authorityReset.
   */
  private boolean changed;
  /**
   * Records that resetAuthority has already been applied to the model, so Cancel cannot hide that
   * change.
   */
  private boolean authorityReset;
  /**
   * Taken from the model at construction; Save compares it by reference with the model's current
   * data source and writes it back only if they are different objects.
   */
  private final DataSourceModel dataSourceModel;

  //**********************************************************************************************
  public SettingsPanel(final AppModel appModel, final VatModel model, final Stage stage) {
    // No controls are built here; getPanel must be called to create them.
    this.appModel = appModel;
    this.vatModel = model;
    this.dataSourceModel = vatModel.getDataSourceModel();
    this.newStage = stage;

  }

  /**
   *
   * @param showResetButton true if your UI allows you to reset the Authority.
   * @return the settings panel layout
   */
  //**********************************************************************************************
  public Parent getPanel(final boolean showResetButton) {

    // requireNonNull throws NullPointerException straight away if the icon resource is missing;
    // all four help icons share this one Image.
    Image infoImage = new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/infoIcon.png")));
    TextField nameTF = new TextField(vatModel.getName());
    ImageView accountNameHelp = new ImageView(infoImage);
    accountNameHelp.setOnMouseClicked((MouseEvent event) -> {
      final Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Account Name Help");
      alert.setHeaderText("Account Name Setting");
      alert.setContentText("Use any name you like here. "
              + "Typically your business name.\n\n"
              + "This is for your records only. HMRC does not see this name.");
      alert.setResizable(true);
      alert.showAndWait();
    });

    Label vatLabel = new Label("VAT Number:  GB");
    vrnTF = new TextField(vatModel.getVatNumber());
    // The field starts disabled when the stored number already passes checkVatNumber, so an
    // existing valid number is read-only and only a blank or invalid one can be typed.
    vrnTF.setDisable(VatModel.checkVatNumber(vatModel.getVatNumber()));

    vrnErrText = new Text("Not a valid UK VAT Number!");
    vrnErrText.setFill(Color.RED);
    vrnErrText.setVisible(false);

    // The cleaned text leads to one of three outcomes: invalid format, number already held by an
    // account, or accepted. Only the last enables Save. saveButt is assigned later in getPanel,
    // but this handler only runs after that.
    vrnTF.setOnAction(event -> {
      final String cleanVatNum = VatModel.digitsAndEmbeddedSpacesVrn(vrnTF.getText());

      if (VatModel.checkVatNumber(cleanVatNum)) {
        // When appModel reports the number is not new, it is treated as a duplicate account and
        // Save stays disabled.
        if (appModel.isNewAccount(cleanVatNum)) {
          vrnErrText.setVisible(false);
          saveButt.setDisable(false);
        } else {
          vrnErrText.setText("Duplicate account!");
          vrnErrText.setVisible(true);
          saveButt.setDisable(true);
        }
      } else {
        vrnErrText.setText("Not a valid UK VAT Number!");
        vrnErrText.setVisible(true);
        saveButt.setDisable(true);
      }
    });
    // clean on focus loss event too...
    vrnTF.focusedProperty().addListener((obs, oldVal, newVal) -> {
      if (!newVal) {
        // Firing an ActionEvent on focus loss runs the same validation when the user tabs or
        // clicks away, not only on Enter.
        vrnTF.fireEvent(new ActionEvent());
      }
    });

    Label flatRateLabel = new Label("Flat Rate VAT Scheme");
    CheckBox flatRateCB = new CheckBox();
    flatRateCB.setSelected(vatModel.isFlatRateScheme());
    ImageView flatRateHelp = new ImageView(infoImage);
    flatRateHelp.setOnMouseClicked((MouseEvent event) -> {
      final Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Flat Rate Scheme Help");
      alert.setHeaderText("Flat Rate Scheme CheckBox");
      alert.setContentText("Tick this box if you operate a flat rate VAT scheme.\n"
              + "The VAT Box 6 wording is then changed from 'excluding VAT' to 'including VAT'.\n\n"
              + "This only affects the text displayed in the results. The values sent to and seen "
              + "by HMRC are as linked and specified by you.\n\n");
      alert.setResizable(true);
      alert.showAndWait();
    });

    Label observe12MonthLabel = new Label("Look at 12 months from");
    // combo box for the starting month for the period of interest for VAT returns
    monthCB = new ComboBox<>();
    monthCB.setMaxWidth(Double.MAX_VALUE);
    monthCB.setItems(FXCollections.observableArrayList(Month.values()));
    monthCB.setEditable(false);
    // set the initial selection to the current starting month value
    LocalDate startDate = vatModel.getVatYearStart();
    monthCB.getSelectionModel().select(startDate.getMonth());

    // combo box for the starting year for the year of interest for VAT returns
    ObservableList<Integer> years = FXCollections.observableArrayList();
    for (int i = FIRST_VALID_YEAR; i < LAST_VALID_YEAR; i++) {
      years.add(i);
    }
    yearCB = new ComboBox<>();
    yearCB.setMaxWidth(Double.MAX_VALUE);
    yearCB.setItems(years);
    yearCB.setEditable(false);
    // set the initial selection to the current starting year value
    yearCB.getSelectionModel().select(startDate.get(ChronoField.YEAR_OF_ERA) - FIRST_VALID_YEAR);
    ImageView startDateHelp = new ImageView(infoImage);
    startDateHelp.setOnMouseClicked((MouseEvent event) -> {
      final Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Start Date Help");
      alert.setHeaderText("Month and Year Date settings");
      alert.setContentText("HMRCs MTD VAT service returns results for a maximum date\n"
              + "range of 12 months per request.\n\n"
              + "Use the controls to set the first month of the period of interest.\n\n"
              + "If using the 4 Quarters naming scheme, the month setting\n"
              + "can help align HMRC's returned obligations to your data.");
      alert.setResizable(true);
      alert.showAndWait();
    });

    Button resetAuthorityButt = new Button("Reset Login");
    resetAuthorityButt.setMaxWidth(Double.MAX_VALUE);
    resetAuthorityButt.setOnMouseClicked((MouseEvent event) -> {
      final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setTitle("Client Login Reset");
      alert.setHeaderText("Reset your HMRC MTD VAT client authority token");
      alert.setContentText("You will then be taken through the granting authority process to obtain a new one.");
      alert.setResizable(true);
      Optional<ButtonType> result = alert.showAndWait();

      // Only OK applies the reset; dismissing the dialog or choosing Cancel gives another button
      // or an empty result. The reset takes effect on the model at once, not when Save is pressed.
      if (result.isPresent() && result.get() == ButtonType.OK) {
        vatModel.resetAuthority();
        changed = true;
        authorityReset = true;
      }
    });
    ImageView resetAuthorityHelp = new ImageView(infoImage);
    resetAuthorityHelp.setOnMouseClicked((MouseEvent event) -> {
      final Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Reset Login Help");
      alert.setHeaderText("Reset Login");
      alert.setContentText("If you are experiencing Grant Authority issues or CLIENT_OR_AGENT_NOT_AUTHORISED messages it is possible\n"
              + "that your login credentials are no longer valid. Use this button to reset and re-grant authority to the App.\n"
              + "Make sure you are using the correct login credentials.\n\n"
              + "You can check who is authorised by logging in to your HMRC business account and navigating to\n"
              + "'Manage Account -> Team member account access.'\n");
      alert.setResizable(true);
      alert.showAndWait();
    });
    
    final Button aboutButt = new Button("About...");
    aboutButt.setOnAction(event -> doDisplayHelp());

    saveButt = new Button("Save");
    saveButt.setOnMouseClicked((MouseEvent event) -> {

      // Each setting is written only when it differs from the model, so changed stays false if
      // Save is pressed with nothing edited.
      if (!nameTF.getText().equals(vatModel.getName())) {
        changed = true;
        vatModel.setName(nameTF.getText());
      }

      // update the start date
      final LocalDate newStartDate = LocalDate.of(
              yearCB.getSelectionModel().getSelectedItem(),
              monthCB.getSelectionModel().getSelectedItem(), 1);
      // The new date is always the first of the chosen month, for example June and 2021 give
      // 2021-06-01. A stored start date on any other day therefore compares unequal and is
      // rewritten.
      if (!newStartDate.equals(vatModel.getVatYearStart())) {
        changed = true;
        vatModel.setVatYearStartDate(newStartDate);
      }

      // The cleaned form of the text is stored, not the raw field contents, so it matches what the
      // action handler validated.
      final String cleanVatNum = VatModel.digitsAndEmbeddedSpacesVrn(vrnTF.getText());
      if (!vatModel.getVatNumber().equals(cleanVatNum)) {
        changed = true;
        vatModel.setVatNumber(cleanVatNum);
      }

      // The null check stops a model that had no data source from being marked changed or given a
      // null one.
      if (dataSourceModel != null && vatModel.getDataSourceModel() != dataSourceModel) {
        changed = true;
        vatModel.setDataSourceModel(dataSourceModel);
      }

      if (flatRateCB.isSelected() != vatModel.isFlatRateScheme()) {
        vatModel.setFlatRateScheme(flatRateCB.isSelected());
        changed = true;
      }
      // Closing the stage ends the dialog. Nothing is persisted here; the caller learns of edits
      // through isChanged.
      newStage.close();
    });

    // Save starts enabled only if the initial field text is a valid number. After that, the
    // field's action handler controls it.
    saveButt.setDisable(!VatModel.checkVatNumber(vrnTF.getText()));

    Button cancelButt = new Button("Cancel");

    cancelButt.setOnMouseClicked((MouseEvent event) -> {
      // Cancel clears the flag, so edits made earlier in this panel are not reported through
      // isChanged, but a confirmed authority reset, already applied to the model, still is.
      changed = authorityReset;
      newStage.close();
    });

    // let the save button fill its available width
    saveButt.setMaxWidth(Double.MAX_VALUE);
    
    // Save and Cancel sit together on the right, under the grid.
    HBox butBar = new HBox(saveButt, cancelButt);
    butBar.setSpacing(20);
    butBar.setAlignment(Pos.BASELINE_RIGHT);

    // wrap the controls in a Grid layout
    GridPane gridPane = new GridPane();
    gridPane.setHgap(10);
    gridPane.setVgap(15);
    // add controls
    gridPane.add(new Label("Account Name"), 0, 0);     
    gridPane.add(nameTF, 1, 0, 2, 1);
    gridPane.add(accountNameHelp, 3, 0);                              
    gridPane.add(vatLabel, 0, 1);
    gridPane.add(vrnTF, 1, 1);
    gridPane.add(vrnErrText, 2, 1, 2, 1);
    gridPane.add(flatRateLabel, 0, 2);
    gridPane.add(flatRateCB, 1, 2);
    gridPane.add(flatRateHelp, 3, 2);     
    gridPane.add(observe12MonthLabel, 0, 3);
    gridPane.add(monthCB, 1, 3);
    gridPane.add(yearCB, 2, 3);
    gridPane.add(startDateHelp, 3, 3);
    // Without the reset option, grid row 4 is left empty, and the About row stays at row 5.
    if (showResetButton) {
      gridPane.add(new Label("Re-grant Authority"), 0, 4);           
      gridPane.add(resetAuthorityButt, 1, 4);
      gridPane.add(resetAuthorityHelp, 3, 4);
    }
    
    gridPane.add(new Label("100PcVatFreeBridge"), 0, 5);
    gridPane.add(aboutButt, 1, 5);
    
    // Columns hold, in order, the labels, the main inputs, a growing column for the year box and
    // error text, and the help icons. Only column 2 absorbs extra width.
    ColumnConstraints col0 = new ColumnConstraints(130);
    ColumnConstraints col1 = new ColumnConstraints(120);
    ColumnConstraints col2 = new ColumnConstraints();
    col2.setHgrow(Priority.ALWAYS);
    ColumnConstraints col3 = new ColumnConstraints(60);
    gridPane.getColumnConstraints().addAll(col0, col1, col2, col3);
    
    // wrap the grid and button bar in a Vertical List box
    VBox vlo = new VBox(gridPane, butBar);
    // The VBox is returned as the panel root, so the caller places it in a scene on newStage.
    vlo.setPadding(new Insets(10));
    vlo.setFillWidth(true);
    vlo.setSpacing(20);

    return vlo;
  }
  
  
  /**
   * Call AboutView to display the about application information
   */
  //**********************************************************************************************
  private void doDisplayHelp() {
    // The About window opens at the settings stage's screen position.
    AboutView view = new AboutView(appModel);
    view.show(newStage.getX(), newStage.getY());
  }

  /**
   * Meaningful once the stage has closed, or after a reset; before any Save, Cancel or confirmed
   * reset it is false.
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * Returns the same model object given to the constructor, with any saved edits already applied.
   */
  public VatModel getVatModel() {
    return vatModel;
  }
}
