/*
 * Builds the settings dialog content for one VatModel: the account name, the VAT registration
 * number, the VAT year start month and year, the data source file and, optionally, a login reset.
 * Edits stay in the controls until Save copies each differing value into the VatModel, sets the
 * changed flag and closes the stage. Cancel closes without copying any field. getPanel must run
 * before any handler fires, because it creates every control the handlers read. The caller reads
 * isChanged after the stage closes to learn whether the model was altered.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoField;
import java.util.Optional;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import uk.co.norviria.vatfreebridge.AppModel;
import uk.co.norviria.vatfreebridge.VatModel;

public class SettingsPanel {
    private final AppModel appModel;
    private final VatModel vatModel;
    /**
     * Bounds of the year list; the loop excludes LAST_VALID_YEAR, so the choices are 2016 to 2039.
     */
    private static final int FIRST_VALID_YEAR = 2016;
    private static final int LAST_VALID_YEAR = 2040;
    private Button saveButt;
    private TextField nameTF;
    private TextField vrnTF;
    private Text vrnErrText;
    private ComboBox<Month> monthCB;
    private ComboBox<Integer> yearCB;
    private Label dataFileLabel;
    private final Stage newStage;
    /**
     * Set by Save when any field differs from the model, or by a confirmed login reset. Cancel
     * keeps it true only if a reset was confirmed.
     */
    private boolean changed;
    /**
     * Records that resetAuthority has already run on the model, so a later Cancel still reports a
     * change.
     */
    private boolean authorityReset;
    private Label nameTFLabel;
    /**
     * Working data source model edited through the Data Source dialog. Save installs it into the
     * VatModel only when it is a different object from the one the model holds.
     */
    private DataSourceModel dataSourceModel;


    /**
     * The data source starts as the model's own. The stage is closed by Save and Cancel and gives
     * the position for the data source window.
     */
    public  SettingsPanel(AppModel appModel, VatModel model, Stage stage){
        this.appModel = appModel;
        vatModel = model;
        dataSourceModel = vatModel.getDataSourceModel();
        newStage = stage;
    }


    /**
     * Creates every control afresh and returns a new layout on each call. showResetButton adds the
     * login reset row at grid row 6.
     */
    public Parent getPanel(boolean showResetButton){
        nameTF = new TextField(vatModel.getName());
        nameTF.setPromptText("Any name OK here. FYI only");
        nameTFLabel = new Label();
        updateNameTFLabel();
        nameTF.textProperty().addListener((observable, oldValue, newValue) -> updateNameTFLabel());
        Label vatLabel = new Label("VAT Number:  GB");
        vrnTF = new TextField(vatModel.getVatNumber());
        vrnTF.setDisable(VatModel.checkVatNumber(vatModel.getVatNumber())); //once an account is set up the VATNumber can't be changed.
        vrnErrText = new Text("Not a valid UK VAT Number!");
        vrnErrText.setFill(Color.RED);
        vrnErrText.setVisible(false);
        // Validation on Enter. A valid number that is not already an account clears the error and
        // enables Save. A duplicate or an invalid number shows the matching message and disables
        // Save.
        vrnTF.setOnAction(event -> {
            if (VatModel.checkVatNumber(vrnTF.getText())){
                if(!appModel.hasAccount(vrnTF.getText())) {
                    vrnErrText.setVisible(false);
                    saveButt.setDisable(false);
                }
                else {
                    vrnErrText.setText("Duplicate account!");
                    vrnErrText.setVisible(true);
                    saveButt.setDisable(true);
                }
            }
            else {
                vrnErrText.setText("Not a valid UK VAT Number!");
                vrnErrText.setVisible(true);
                saveButt.setDisable(true);
            }
        });
        // Losing focus reruns the same check by firing an ActionEvent, so tabbing away validates
        // just as Enter does.
        vrnTF.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){ //focus lost
                vrnTF.fireEvent(new ActionEvent());
            }
        });


        Label vatDescLabel = new Label("HMRCs MTD VAT service returns results for a maximum date range of 12 months per request.\n"+
                "Choose the start month of the first VAT period due in your accounting year");
        Label vatMonthStartlabel = new Label("VAT year starts in month ");
        monthCB = new ComboBox<>();
        monthCB.setItems(FXCollections.observableArrayList(Month.values()));
        monthCB.setEditable(false);
        LocalDate startDate = vatModel.getVatYearStart();
        // Preselects the month of the stored VAT year start.
        monthCB.getSelectionModel().select(startDate.getMonth());


        Label vatYearStartlabel = new Label("VAT year starting ");
        ObservableList<Integer> years = FXCollections.observableArrayList();
        for(int i=FIRST_VALID_YEAR;i<LAST_VALID_YEAR;i++){
            years.add(i);
        }
        yearCB = new ComboBox<>();
        yearCB.setItems(years);
        yearCB.setEditable(false);
        // Selects by index, not by value: index = year - 2016, so a stored start in 2021 selects
        // index 5, which holds 2021.
        yearCB.getSelectionModel().select(startDate.get(ChronoField.YEAR_OF_ERA)-FIRST_VALID_YEAR);


        Button dataSourceButt = new Button("Data Source...");
        // Before the dialog opens, the working model is rebuilt from its own properties. If the
        // dialog hands back a model, that model becomes the working one; otherwise the previous
        // one is kept. The file label is refreshed in both cases.
        dataSourceButt.setOnMouseClicked(event -> {
            updateDataSourceModel();
            DataSourceView dataSourceView = new DataSourceView(dataSourceModel);
            dataSourceView.show(newStage.getX(),newStage.getY());
            if (dataSourceView.getDataSourceModel() != null){
                dataSourceModel = dataSourceView.getDataSourceModel();
            }
            dataFileLabel.setText(dataSourceModel.getFilename());
        });

        dataFileLabel = new Label(vatModel.getDataFilename());

        Button resetAuthorityButt = new Button("Reset Login");
        resetAuthorityButt.setOnMouseClicked(event -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Client Login Reset");
            alert.setHeaderText("Reset your HMRC MTD VAT client authority token");
            alert.setContentText("You will then be taken through the granting authority process to obtain a new one.");
            Optional<ButtonType> result = alert.showAndWait();
            // OK resets the authority in the model at once, not at Save, so it takes effect even
            // if the user then cancels.
            if (result.get() == ButtonType.OK){
                vatModel.resetAuthority();
                changed = true;
                authorityReset = true;
            }
        });

        saveButt = new Button("Save");
        // Writes back only the fields whose values differ from the model, setting changed for each
        // one.
        saveButt.setOnMouseClicked(event -> {
           if(!nameTF.getText().equals(vatModel.getName())){
               changed = true;
               vatModel.setName(nameTF.getText());
           }
            // Always the first of the month; for example, 2021 and APRIL give 2021-04-01. A stored
            // start on any other day therefore compares unequal and is rewritten.
            LocalDate newStartDate = LocalDate.of(yearCB.getSelectionModel().getSelectedItem(),
                    monthCB.getSelectionModel().getSelectedItem(),1);
            if (!newStartDate.equals(vatModel.getVatYearStart())){
                changed = true;
                vatModel.setVatYearStartDate(newStartDate);
            }
            if (!vatModel.getVatNumber().equals(vrnTF.getText())){
                changed = true;
                vatModel.setVatNumber(vrnTF.getText());
            }
            // Compares references, not contents, so any different model object counts as a change.
            if (dataSourceModel != null && vatModel.getDataSourceModel() != dataSourceModel){
                changed = true;
                vatModel.setDataSourceModel(dataSourceModel);
            }
            newStage.close();
        });
        // Initial Save state follows the current number. An empty or invalid number leaves Save
        // disabled until a valid one is entered and checked.
        saveButt.setDisable(!VatModel.checkVatNumber(vrnTF.getText()));
        Button cancelButt = new Button("Cancel");
        cancelButt.setOnMouseClicked(event -> {
            // Cancel clears changed, but not for a login reset confirmed earlier in this dialog,
            // which the model already holds.
            changed = authorityReset;
            newStage.close();
        });
        HBox butBar = new HBox(saveButt, cancelButt);
        butBar.setSpacing(20);
        butBar.setAlignment(Pos.BASELINE_RIGHT);

        // Three columns: a fixed 140 for labels, a growing middle column for inputs, and a fixed
        // 160 for hints and the VAT number error.
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(15);
        gridPane.add(new Label("Account Name"), 0, 0);
        gridPane.add(nameTF, 1, 0);
        gridPane.add(nameTFLabel, 2, 0);
        gridPane.add(vatLabel,0,1);
        gridPane.add(vrnTF,1,1);
        gridPane.add(vrnErrText,2,1);
        gridPane.add(vatDescLabel, 0,2,3,1);
        gridPane.add(vatMonthStartlabel,0,3);
        gridPane.add(monthCB,1,3);
        gridPane.add(vatYearStartlabel,0,4);
        gridPane.add(yearCB,1,4);
        gridPane.add(dataSourceButt,0,5);
        gridPane.add(dataFileLabel,1,5,2,1);
        if (showResetButton) {
            gridPane.add(resetAuthorityButt, 0, 6);
            gridPane.add(new Label("Resets your login token so forcing a new authority request"), 1, 6,2,1);
        }
        ColumnConstraints col0 = new ColumnConstraints(140);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints(160);
        gridPane.getColumnConstraints().addAll(col0,col1,col2);

        VBox vlo = new VBox(gridPane, butBar);
        vlo.setPadding(new Insets(10,10,10,10));
        vlo.setFillWidth(true);
        vlo.setSpacing(20);
        return vlo;
    }

    /**
     * Only meaningful after the stage closes. It keeps its last value if the stage is closed
     * without either button.
     */
    public boolean isChanged(){return changed;}

    public VatModel getVatModel(){return vatModel;}

    /**
     * Shows the hint beside an empty name field and clears it once any text is typed.
     */
    private void updateNameTFLabel(){
        if (nameTF.getText().isEmpty()) {
            nameTFLabel.setText("Any name OK here. FYI only");
        }
        else {
            nameTFLabel.setText("");
        }
    }

    /**
     * Round-trips the settings through Properties. It saves the current model's settings, creates
     * a new model for the same filename through DataSource.createDataSource, then restores the
     * saved settings onto it.
     */
    private void updateDataSourceModel(){
        Properties currentProps = new Properties();
        dataSourceModel.saveToProperties(currentProps);
        dataSourceModel = DataSource.createDataSource(dataSourceModel.getFilename());  //create a new dataSourceModel
        dataSourceModel.restoreFromProperties(currentProps); //restore saved props
    }

}
