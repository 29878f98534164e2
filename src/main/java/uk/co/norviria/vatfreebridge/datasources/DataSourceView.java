/*
 * Shows a modal JavaFX dialog listing the spreadsheet value, range name, cell reference and status
 * behind each of the nine VAT boxes of a candidate data source, and lets the user pick, reload or
 * hand-map the data file. show() builds a root VBox from three parts in order: file controls, a
 * table area and a button bar. Every action that replaces candidateDSModel then calls refreshData,
 * which swaps only the table area. Tables are filled with VatEntry rows, one per box, as one table
 * or as four quarter tabs depending on the model's data type. After show returns, the caller reads
 * getDataSourceModel, which yields the latest model only if Save closed the window.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import uk.co.norviria.vatfreebridge.datasources.DataSource.DataSourceType;

/**
 * Class to create a form containing dialog to edit the candidate data source
 * <p>
 * The data source contains either 1 or 4 data tables showing referenced values for the 9 VAT boxes
 * <p>
 */
public class DataSourceView {

    /**
     * Position of the table node among vlo's children. It holds only because show adds gridPane,
     * then the table node, then buttonBar, in that order.
     */
    private static final int TAB_PANE_INDEX = 1;

    private DataSourceModel candidateDSModel;  // holds any edited model; returned only if the form was saved
    /**
     * Nine labels where box n uses descriptions[n - 1]. The array length also sets how many rows
     * each table builder creates.
     */
    private final String[] descriptions;

    /**
     * Kept as a field so refreshData can replace the table node. It is assigned only in show, so
     * refreshData works only after show has built the layout.
     */
    private VBox vlo;
    private Label fileErrMsg;

    private Button selectCellsButt;

    /**
     * Set to true only by the Save handler. Cancel and closing the window leave it false.
     */
    private boolean wasSaved;


    /**
     * Only the box 6 label depends on the scheme flag: with flatRateScheme true it reads "Total
     * Sales (inc)", otherwise "Total Sales (exc)".
     */
    public DataSourceView(DataSourceModel dataSourceModel, boolean flatRateScheme) {
        this.candidateDSModel = dataSourceModel;
        this.descriptions = new String[] {
            "VAT due on Sales",
            "VAT due NI from EU",
            "Total VAT due",
            "VAT Reclaimable",
            "VAT to pay/claim",
            "Total Sales "      + (flatRateScheme ? "(inc)" : "(exc)"),
            "Total Purchases (exc)",
            "Goods NI to EU (exc)",
            "Goods NI from EU (exc)"
        };
    }

    /**
     * Returns null unless Save was pressed. After a save it returns whichever model was current at
     * that moment, including one replaced by a file choice, reload or manual selection.
     */
    public DataSourceModel getDataSourceModel() {
        return wasSaved ? candidateDSModel : null;
    }


    /**
     * Blocks until the window closes because it ends with showAndWait. x and y set the new
     * window's screen position.
     */
    public void show(double x, double y) {

        Stage newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);

        vlo = new VBox();

        // top left file chooser widgets
        final String fileName = candidateDSModel.getFilename();
        // fileName is captured once here, so the chooser's starting folder below always comes from
        // the file the dialog opened with, even after another file has been picked.
        Label fileTF = new Label(fileName);
        fileErrMsg = new Label(candidateDSModel.getFirstError());
        Button chooseSheetButt = new Button("Choose Data File");
        chooseSheetButt.setOnMouseClicked((event) -> {
            FileChooser fileChooser = new FileChooser();
            // A blank name gives no starting folder. getParentFile returns null for a bare file
            // name, and an unreadable folder is skipped too, so in both cases the chooser uses its
            // default location.
            if (!fileName.isBlank()) {
                File initialDir = new File(fileName).getParentFile();
                if (initialDir != null && initialDir.canRead())
                    fileChooser.setInitialDirectory(initialDir);
            }
            // showOpenDialog returns null when the user cancels, and then nothing changes.
            File file = fileChooser.showOpenDialog(newStage);
            if (file != null) {
                String newFileName = file.getAbsolutePath();
                fileTF.setText(newFileName);
                Properties props = candidateDSModel.getProperties();
                // The new path is written into the current model's properties, and a whole new
                // model is built from them, so all other settings carry over to the new file.
                props.setProperty("company.inputDataFile", newFileName);
                candidateDSModel = DataSource.createDataSource(props);
                refreshData();
            }
        });
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        // Fixes the first grid column at 120 pixels so both file buttons line up above each other.
        double width = 120;
        ColumnConstraints column = new ColumnConstraints(width);
        gridPane.getColumnConstraints().add(column);
        gridPane.add(chooseSheetButt, 0, 2);

        // reload file button
        Button reloadSheetButt = new Button("Reload Data File");
        reloadSheetButt.setOnMouseClicked((event) -> {
            // Builds a fresh model from the same properties, then redraws the file error and
            // tables from it.
            candidateDSModel = DataSource.createDataSource(candidateDSModel.getProperties());
            refreshData();
        });
        gridPane.add(reloadSheetButt, 0, 3);

        // these are second column
        gridPane.add(fileTF, 1, 2, 2, 1);
        gridPane.add(fileErrMsg, 1, 3);

        // optional select Box values button
        selectCellsButt = new Button("Select VAT Box values");
        // Three outcomes are possible. If named ranges exist, an information alert is shown and
        // selection is refused. If it is a sheet source, a confirmation is shown and selection
        // goes ahead only on OK. Otherwise selection opens straight away.
        selectCellsButt.setOnMouseClicked((event) -> {
            boolean showSelectValuesView = true;
            if (candidateDSModel.getDataFileModel().hasAnyValidRangeNames()) {
                Alert alert = new Alert(AlertType.INFORMATION);
                alert.setTitle("Selecting Box Values for Excel");
                alert.setHeaderText("Named ranges are present in data source");
                alert.setContentText("Named cell ranges are present in this data source and are preferred over manually " +
                        "selecting boxes here. If you wish to manually select boxes then use Excel NameManager to " +
                        "delete all the VAT_BOX style names in the xls file first.\n");
                alert.setResizable(true);
                alert.showAndWait();
                showSelectValuesView = false;
            }
            else if (candidateDSModel.getDataFileModel().isSheetDataSource()) {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Selecting Box Values in Excel");
                alert.setHeaderText("Prefer named ranges over selecting box values");
                alert.setContentText("Named cell ranges provide a more robust method of linking data values to VAT boxes. " +
                        "You can do this within Excel by right clicking on the value, selecting 'Define name...' (eg VAT_BOX1 etc), " +
                        "saving your spreadsheet then reloading in the App. Prefer to do that rather than selecting boxes here. \n" +
                        "However, if you cannot edit the Excel data or don't understand named ranges or just want to get the " +
                        "return filed now then carry on. Absolute cell references will be defined in the App for your selections.\n");
                alert.setResizable(true);
                Optional<ButtonType> result = alert.showAndWait();
                // Closing the confirmation without pressing a button gives an empty Optional,
                // which is treated as CANCEL.
                showSelectValuesView = (ButtonType.OK == result.orElse(ButtonType.CANCEL));
            }

            if (showSelectValuesView) {
                // SelectValuesView works on a freshly built model, not the candidate itself. When
                // the result is not a DataSourceModelSingle, as it is not for quarterly data, the
                // click does nothing.
                DataSourceModel newModel = DataSource.createDataSource(candidateDSModel.getProperties());
                if (newModel instanceof DataSourceModelSingle) {  // never quarterly for manually selected values
                    SelectValuesView selectValuesView = new SelectValuesView(newModel);
                    selectValuesView.show(newStage.getX(), newStage.getY());
                    // A null result from SelectValuesView leaves the current model in place.
                    // Otherwise its model becomes the candidate and the tables are redrawn.
                    if (selectValuesView.getDataSourceModel() != null) {
                        candidateDSModel = selectValuesView.getDataSourceModel();
                        refreshData();
                    }
                }
            }
        });
        // Hidden whenever the file has valid named ranges. refreshData repeats this check after
        // every model change.
        selectCellsButt.setVisible(!candidateDSModel.getDataFileModel().hasAnyValidRangeNames());

        Button saveButt = new Button("Save");
        saveButt.setOnMouseClicked((event) -> {
            // The flag is set before close, so it is already true when showAndWait in show returns
            // to the caller.
            wasSaved = true;
            newStage.close();
        });

        Button cancelButt = new Button("Cancel");
        cancelButt.setOnMouseClicked((event) -> newStage.close());

        HBox buttonBar = new HBox(selectCellsButt, saveButt, cancelButt);
        buttonBar.setSpacing(20.0);
        buttonBar.setAlignment(Pos.BASELINE_RIGHT);

        // Created after gridPane and added second, so it lands at TAB_PANE_INDEX where refreshData
        // expects it.
        Node tabPane = createTabPane();

        vlo.getChildren().addAll(gridPane, tabPane, buttonBar);
        vlo.setPadding(new Insets(10));
        vlo.setFillWidth(true);
        vlo.setSpacing(20);

        // Height is chosen once from the data type at opening: 570 for four quarters, which adds
        // tab headers and a quarter heading, else 470. A later refresh that changes the data type
        // does not resize the scene.
        int height = (candidateDSModel.getDataType() == DataSourceType.FOUR_QUARTERS) ? 570 : 470;
        Scene scene = new Scene(vlo, 720, height);
        newStage.setScene(scene);
        // initModality must be called before the stage is first shown, which is why it comes
        // before showAndWait.
        newStage.initModality(Modality.APPLICATION_MODAL);  // blocks input to underlying windows
        newStage.setTitle("Select Data Source");
        newStage.showAndWait();
    }

    private Node createTabPane() {
        // FOUR_QUARTERS gives four tabs. Any other data type gives a single table.
        return (candidateDSModel.getDataType() == DataSourceType.FOUR_QUARTERS) ? createQuartersTabPane() : createSingleReturnPane();
    }


    private Node createSingleReturnPane() {
        // A single return is read through quarter index 1 of the model's quarter-and-box getters.
        int q = 1;
        ObservableList<VatEntry> data = FXCollections.observableArrayList();

        // Runs over boxes 1 to 9. For example, box 6 takes descriptions[5] and the model's quarter
        // 1, box 6 value, range name, cell ref and error.
        for (int box = 1; box <= descriptions.length; box++) {
            String val = candidateDSModel.getCellValue(q, box).toString();
            String range = candidateDSModel.getCellRangeName(q, box);
            String ref = candidateDSModel.getCellRef(q, box);
            VatEntry entry = new VatEntry(box, descriptions[box - 1], val, range, ref);
            String errMsg = candidateDSModel.getCellRefError(q, box);
            entry.setErrMsg(errMsg);
            data.add(entry);
        }

        TableColumn<VatEntry, String> boxCol = new TableColumn<>("Box");
        boxCol.setMinWidth(50);
        boxCol.setSortable(false);
        // PropertyValueFactory finds the value through VatEntry's getter by name, so "box" reads
        // getBox. This lookup is also why VatEntry and its getters are public.
        boxCol.setCellValueFactory(new PropertyValueFactory<>("box"));
        boxCol.setStyle("-fx-alignment: CENTER;");

        TableColumn<VatEntry, String> descCol = new TableColumn<>("Description");
        descCol.setMinWidth(120);
        descCol.setSortable(false);
        descCol.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<VatEntry, String> valueCol = new TableColumn<>("Value");
        valueCol.setMinWidth(65);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn<VatEntry, String> rangeCol = new TableColumn<>("Range Name");
        rangeCol.setPrefWidth(150);
        rangeCol.setStyle("-fx-alignment: CENTER-RIGHT;");
        rangeCol.setSortable(false);
        rangeCol.setCellValueFactory(new PropertyValueFactory<>("range"));

        TableColumn<VatEntry, String> refCol = new TableColumn<>("Cell ref");
        refCol.setPrefWidth(100);
        refCol.setSortable(false);
        refCol.setCellValueFactory(new PropertyValueFactory<>("cellRef"));

        TableColumn<VatEntry, String> statusCol = new TableColumn<>("Status");
        statusCol.setPrefWidth(200);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(new PropertyValueFactory<>("errMsg"));
        // The status cell shows errors in red with the full message as a tooltip, and all other
        // rows in black with no tooltip.
        statusCol.setCellFactory(column -> {
            return new TableCell<>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !isEmpty()) {
                        // The row is fetched by index so the colour follows the entry's isError
                        // result rather than the displayed text.
                        VatEntry entry = getTableView().getItems().get(getIndex());
                        if (entry.isError()) {
                            setTooltip(new Tooltip(entry.getErrMsg()));
                            setTextFill(Color.RED);
                        } else {
                            setTooltip(null);
                            setTextFill(Color.BLACK);
                        }
                        setText(item);
                    }
                }
            };
        });

        TableView<VatEntry> table = new TableView<>();
        table.setEditable(false);
        table.setItems(data);

        table.getColumns().addAll(List.of(boxCol, descCol, valueCol, rangeCol, refCol, statusCol));

        // A fixed cell size is needed so the height binding below can multiply rows by a known row
        // height.
        table.setFixedCellSize(25);
        // Sizes the table to show every row without scrolling. For example, 9 rows × 25 + 30 for
        // the header gives 255 pixels.
        table.prefHeightProperty().bind(Bindings.size(table.getItems()).multiply(table.getFixedCellSize()).add(30));

        VBox vbox = new VBox();
        vbox.setSpacing(15);
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.getChildren().addAll(table);

        return vbox;
    }



    /**
     * Each tab title gets a trailing "!" when the model reports that quarter as invalid, for
     * example "Quarter 3 !".
     */
    private Node createQuartersTabPane() {

        // create four tabs, one for each quarter
        Node q1Panel = createVatMapPanel( 1);
        Node q2Panel = createVatMapPanel( 2);
        Node q3Panel = createVatMapPanel( 3);
        Node q4Panel = createVatMapPanel( 4);

        Tab q1Tab = new Tab(candidateDSModel.isQuarterValid(1) ? "Quarter 1" : "Quarter 1 !", q1Panel);
        Tab q2Tab = new Tab(candidateDSModel.isQuarterValid(2) ? "Quarter 2" : "Quarter 2 !", q2Panel);
        Tab q3Tab = new Tab(candidateDSModel.isQuarterValid(3) ? "Quarter 3" : "Quarter 3 !", q3Panel);
        Tab q4Tab = new Tab(candidateDSModel.isQuarterValid(4) ? "Quarter 4" : "Quarter 4 !", q4Panel);

        // Tabs cannot be closed, so all four quarters stay reachable.
        q1Tab.setClosable(false);
        q2Tab.setClosable(false);
        q3Tab.setClosable(false);
        q4Tab.setClosable(false);

        return new TabPane(q1Tab, q2Tab, q3Tab, q4Tab);
    }


    /**
     * Builds the same six-column table as the single-return pane but for quarter q (1 to 4), with
     * a heading above it and different column widths.
     */
    private Node createVatMapPanel(int q) {

        // quarter heading above the table
        Label label = new Label("Quarter " + q);
        label.setFont(new Font("Arial", 20));

        ObservableList<VatEntry> data = FXCollections.observableArrayList();

        // Each row's data comes from the model for this quarter q, with the box label taken from
        // descriptions[box - 1].
        for (int box = 1; box <= descriptions.length; box++) {
            String val = candidateDSModel.getCellValue(q, box).toString();
            String range = candidateDSModel.getCellRangeName(q, box);
            String ref = candidateDSModel.getCellRef(q, box);
            VatEntry entry = new VatEntry(box, descriptions[box-1], val, range, ref);
            String errMsg = candidateDSModel.getCellRefError(q, box);
            entry.setErrMsg(errMsg);
            data.add(entry);
        }

        TableColumn<VatEntry, String> boxCol = new TableColumn<>("Box");
        boxCol.setMinWidth(50);
        boxCol.setSortable(false);
        boxCol.setCellValueFactory(new PropertyValueFactory<>("box"));
        boxCol.setStyle("-fx-alignment: CENTER;");

        TableColumn<VatEntry, String> descCol = new TableColumn<>("Description");
        descCol.setMinWidth(120);
        descCol.setSortable(false);
        descCol.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<VatEntry, String> valueCol = new TableColumn<>("Value");
        valueCol.setMinWidth(65);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn<VatEntry, String> rangeCol = new TableColumn<>("Range Name");
        rangeCol.setMinWidth(100);
        rangeCol.setStyle("-fx-alignment: CENTER-RIGHT;");
        rangeCol.setSortable(false);
        rangeCol.setCellValueFactory(new PropertyValueFactory<>("range"));

        TableColumn<VatEntry, String> refCol = new TableColumn<>("Cell ref");
        refCol.setMinWidth(150);
        refCol.setSortable(false);
        refCol.setCellValueFactory(new PropertyValueFactory<>("cellRef"));

        TableColumn<VatEntry, String> statusCol = new TableColumn<>("Status");
        statusCol.setMinWidth(200);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(new PropertyValueFactory<>("errMsg"));
        statusCol.setCellFactory(column -> {
            return new TableCell<>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !isEmpty()) {
                        VatEntry entry = getTableView().getItems().get(getIndex());
                        if (entry.isError()) {
                            setTooltip(new Tooltip(entry.getErrMsg()));
                            setTextFill(Color.RED);
                        } else {
                            setTooltip(null);
                            setTextFill(Color.BLACK);
                        }
                        setText(item);
                    }
                }
            };
        });

        TableView<VatEntry> table = new TableView<>();
        table.setEditable(false);
        table.setItems(data);

        table.getColumns().addAll(List.of(boxCol, descCol, valueCol, rangeCol, refCol, statusCol));

        table.setFixedCellSize(25);
        // The same height rule as the single table applies: 9 × 25 + 30 = 255 pixels, plus the
        // heading label in the surrounding VBox.
        table.prefHeightProperty().bind(Bindings.size(table.getItems()).multiply(table.getFixedCellSize()).add(30));

        VBox vbox = new VBox();
        vbox.setSpacing(15);
        vbox.setPadding(new Insets(10, 0, 0, 10));
        vbox.getChildren().addAll(label, table);

        return vbox;
    }


    /**
     * Redraws everything that depends on the model except the file name label, which only the file
     * chooser updates.
     */
    private void refreshData() {
        fileErrMsg.setText(candidateDSModel.getFirstError());
        selectCellsButt.setVisible(!candidateDSModel.getDataFileModel().hasAnyValidRangeNames());
        // Removing and then inserting at the same index keeps the button bar last and the file
        // controls first.
        vlo.getChildren().remove(TAB_PANE_INDEX);
        vlo.getChildren().add(TAB_PANE_INDEX, createTabPane());
    }





    /**
     * One table row per VAT box. The displayed fields are JavaFX properties read through getters
     * by PropertyValueFactory. errMsg is a plain String set once when the row is built, before the
     * table shows it.
     */
    public static class VatEntry {

        private final SimpleIntegerProperty box;
        private final SimpleStringProperty description;
        private final SimpleStringProperty value;
        private final SimpleStringProperty range;
        private final SimpleStringProperty cellRef;

        /**
         * An empty string means no error. It must stay non-null because isError calls isEmpty on
         * it.
         */
        private String errMsg = "";

        /**
         * The constructor is private, so rows are created only by the enclosing view.
         */
        private VatEntry(int box, String desc, String value, String range, String ref) {
            this.box = new SimpleIntegerProperty(box);
            this.description = new SimpleStringProperty(desc);
            this.value = new SimpleStringProperty(value);
            this.range = new SimpleStringProperty(range);
            this.cellRef = new SimpleStringProperty(ref);
        }

        /**
         * Boxes the int property's value, so the Box column receives an Integer object.
         */
        public Integer getBox() {
            return box.get();
        }
        public void setBox(Integer boxVal) {
            box.set(boxVal);
        }

        public String getDescription() {
            return description.get();
        }
        public void setDescription(String desc) {
            description.set(desc);
        }

        public String getValue() {
            return value.get();
        }
        public void setValue(String val) {
            value.set(val);
        }

        public String getRange() {
            return range.get();
        }
        public void setRange(String fName) {
            range.set(fName);
        }

        public String getCellRef() {
            return cellRef.get();
        }
        public void setCellRef(String ref) {
            cellRef.set(ref);
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        /**
         * Private, yet still callable from the status cells because they live inside the enclosing
         * class.
         */
        private boolean isError() { return !errMsg.isEmpty(); }
    }
}
