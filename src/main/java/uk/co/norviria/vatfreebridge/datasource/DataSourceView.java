/*
 * Runs a modal dialog where the user picks a data file, loads it through a DataSourceModel, and
 * lists each VAT box's value, range name, cell reference and validation status in tables. show
 * builds a vertical layout with three children: the file selection grid, the data pane, and the
 * button bar. Choosing a file, reloading, or committing a range-name edit reopens the file and
 * swaps the data pane for a newly built one. createTabPane picks a four-quarter tabbed view or a
 * single editable table from the model's data type. The dsModel field is shared state: picking a
 * file replaces it, Cancel sets it to null, and callers read the final value through
 * getDataSourceModel.
 */
package uk.co.norviria.vatfreebridge.datasource;

import java.io.File;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.tinylog.Logger;

public class DataSourceView {

    /**
     * Position of the data pane among vlo's children. It depends on the grid being added first in
     * show, so replacing the child at this index leaves the grid above and the button bar below.
     */
    private static final int TAB_PANE_INDEX = 1;
    /**
     * Model the dialog reads and edits. It is replaced with a new model when a file is chosen and
     * set to null when Cancel is pressed.
     */
    private DataSourceModel dsModel;
    /**
     * vlo and fileErrMsg are created in show, so reloadData and the edit handlers only work after
     * show has built the layout.
     */
    private VBox vlo;
    private Label fileErrMsg;

    /**
     * Only stores the model; no file is read until show calls openDataFile.
     */
    DataSourceView(DataSourceModel dataSourceModel)
    {
        this.dsModel = dataSourceModel;
    }

    /**
     * After show returns, null means the user pressed Cancel. Otherwise it is the model in use
     * when the dialog closed, which may be a new one created from a chosen file.
     */
    public DataSourceModel getDataSourceModel(){ return this.dsModel; }

    /**
     * Builds the dialog at screen position x, y and blocks in showAndWait until it closes. The
     * file is opened before any table is built so the getCellValue calls read loaded data.
     */
    void show(double x, double y) {
        Stage newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);

        vlo = new VBox();

        String fileName = dsModel.getFilename();
        Label fileTF = new Label(fileName);
        fileErrMsg = new Label("");

        //Load the data into the dataModel
        String loadResult = dsModel.openDataFile();
        // openDataFile returns an empty string on success, or error text that is logged and shown
        // under the file name.
        if (loadResult.isEmpty() ) {
            Logger.info("Success on opening " + fileName);
        } else {
            Logger.error("Failed to open '" + fileName + "' : " + loadResult);
            fileErrMsg.setText(loadResult);
        }


        Button chooseSheetButt = new Button("Choose Data File");
        chooseSheetButt.setOnMouseClicked( (MouseEvent t) -> {

            FileChooser fileChooser = new FileChooser();

            //Set initial location of the file chooser
            if (!fileName.isBlank()) {
                // fileName was captured when show started, so the chooser starts in the first
                // file's folder even after another file has been picked. getParentFile returns
                // null for a name with no directory part, which is why the null check is needed.
                File initialDir = new File(fileName).getParentFile();
                if ( initialDir != null && initialDir.canRead() ) {
                    fileChooser.setInitialDirectory(initialDir);
                }
            }

            File file = fileChooser.showOpenDialog(newStage);
            if (file != null) {
                String newFileName = file.getAbsolutePath();
                fileTF.setText(newFileName);

                // The field now refers to a new model for the chosen path. Any range names set on
                // the previous model are not carried over.
                dsModel = DataSource.createDataSource(newFileName);

                //load the file to check that it is OK
                String errMsg = dsModel.openDataFile();
                // An empty message on success also clears any earlier error shown in the label.
                fileErrMsg.setText( errMsg );

                //Have to redraw the whole tabPane because of possibly different datasource
                vlo.getChildren().remove(TAB_PANE_INDEX);
                // Removing and reinserting at the same index keeps the grid at 0 and the button
                // bar at 2. It also lets the view change between tabbed and single layouts if the
                // new file's type differs.
                vlo.getChildren().add(TAB_PANE_INDEX, createTabPane());
            }
        });

        //Grid for the data file selection
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        double width = 120;
        ColumnConstraints column = new ColumnConstraints( width );
        gridPane.getColumnConstraints().add( column );

        // The button sits in grid row 2; the file name spans two columns beside it, and the error
        // label goes underneath in row 3.
        gridPane.add(chooseSheetButt, 0, 2);
        gridPane.add(fileTF, 1,2,2,1);
        gridPane.add(fileErrMsg, 1,3);

        //create the pane for the close button bar
        Button reloadSheetButt = new Button("Reload Data File");
        // Reopens the current model's file without choosing a new one, so changes made to the file
        // on disk are picked up and the tables rebuilt.
        reloadSheetButt.setOnMouseClicked( (MouseEvent t) -> this.reloadData() );

        Button saveButt = new Button("Save");
        // Save only closes the window. Range-name edits were already written to the model when
        // each edit was committed, so the caller reads the result through getDataSourceModel.
        saveButt.setOnMouseClicked( (MouseEvent t) -> {newStage.close();} );

        Button cancelButt = new Button("Cancel");
        cancelButt.setOnMouseClicked( (MouseEvent t) -> {
                    // A null model is how the caller can tell that the dialog was cancelled.
                    dsModel = null;
                    newStage.close(); }
        );

        HBox closeButBar = new HBox(reloadSheetButt, saveButt, cancelButt);
        closeButBar.setSpacing(20);
        closeButBar.setAlignment(Pos.BASELINE_RIGHT);

        //Now add all the panels and button bars to a vertical layout
        Node tabPane = createTabPane();

        // The order matters: the data pane must be the second child to match TAB_PANE_INDEX.
        vlo.getChildren().addAll(gridPane, tabPane, closeButBar);
        vlo.setPadding( new Insets(10.0));
        vlo.setFillWidth(true);
        vlo.setSpacing(20);

        // The height is chosen once from the first model's type: 500 for four quarters, 450
        // otherwise. It is not changed if a file of another type is picked later.
        int height = (dsModel.getDataType() == DataSource.DataSourceType.FOUR_QUARTERS) ?  500 : 450;
        Scene scene = new Scene(vlo, 700, height);

        newStage.setScene(scene);
        // Application modal together with showAndWait means the caller's code waits here until
        // Save, Cancel or the window close button ends the dialog.
        newStage.initModality(Modality.APPLICATION_MODAL);
        newStage.setTitle("Select Data Source");

        newStage.showAndWait();
    }

    /**
     * Populate the Panel with the minimum amount of data depending on the type
     * of dataModel.  Create tabs in to which the data tables for each quarter
     * will be loaded
     *
     * @return Pane containing the data for this model
     */
    private Node createTabPane() {
        return (dsModel.getDataType() == DataSource.DataSourceType.FOUR_QUARTERS) ?
                createQuartersTabPane() : createSingleReturnPane();
    }

    /**
     * Single-return view: one table for quarter 1 in which the Range Name column can be edited. A
     * committed edit is written to the model and triggers a full reload.
     */
    private Node createSingleReturnPane() {
        // Single-return data is always read from quarter index 1.
        final int q = 1;
        // Boxes are numbered 1 to 9 and descriptions are indexed by box - 1. For example, box 3
        // maps to "Total VAT due".
        final int NUM_ROWS = 9;
        ObservableList<VatEntry> data = FXCollections.observableArrayList();

        String [] descriptions = {"VAT due on Sales", "VAT due from EU", "Total VAT due", "VAT Reclaimable", "VAT to pay/claim"
                , "Total Sales (exc)", "Total Purchases (exc)", "Goods to EU (exc)", "Goods from EU (exc)"};

        // The default text-field factory is created once, then called for each range cell so a
        // listener can be added to the cell it returns.
        Callback<TableColumn<VatEntry, String>, TableCell<VatEntry,String>>
                defaultTextFieldCellFactory = TextFieldTableCell.forTableColumn();

        for (int box = 1; box <= NUM_ROWS; ++box) {
            // getCellValue is expected to return a non-null object here, because toString is
            // called on it directly.
            String val = this.dsModel.getCellValue(q, box).toString();
            String range = this.dsModel.getCellRangeName(q, box);
            String ref = this.dsModel.getCellRef(q, box);

            VatEntry entry = new VatEntry(descriptions[box -1], val, range, ref);

            //Check each box is valid and set the error message
            String errMsg = this.dsModel.getCellRefError(q, box);
            entry.setErrMsg(errMsg);

            data.add(entry);
        }

        //Description column
        TableColumn<VatEntry, String> descCol
                = new TableColumn<>("Description");
        descCol.setMinWidth(120);
        descCol.setSortable(false);
        descCol.setCellValueFactory(
                new PropertyValueFactory<>("description"));

        //Value column
        TableColumn<VatEntry, String> valueCol
                = new TableColumn<>("Value");
        valueCol.setMinWidth(65);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(
                new PropertyValueFactory<>("value"));
        valueCol.setStyle( "-fx-alignment: CENTER-RIGHT;");

        //Range name Column
        TableColumn<VatEntry, String> rangeCol
                = new TableColumn<>("Range Name");
        rangeCol.setPrefWidth(150);
        rangeCol.setStyle( "-fx-alignment: CENTER-RIGHT;");
        rangeCol.setSortable(false);
        rangeCol.setCellValueFactory(
                new PropertyValueFactory<>("range"));
        rangeCol.setCellFactory(column -> {
            TableCell<VatEntry, String> cell = defaultTextFieldCellFactory.call(column);
            // Runs whenever the cell's item changes. Rows 2 and 4 are zero-based, so they are
            // boxes 3 and 5 ("Total VAT due" and "VAT to pay/claim"); their range names are locked
            // and greyed. Other rows are editable only if they hold an entry, which keeps the
            // blank filler rows below the nine boxes read-only.
            cell.itemProperty().addListener((obs,oldValue,newValue) -> {
                TableRow<VatEntry> row = cell.getTableRow();
                if (row == null
                    || row.getIndex() == 2
                    || row.getIndex() == 4)
                {
                    cell.setEditable(false);
                    cell.setTextFill(Color.GRAY);
                } else {
                    VatEntry item = cell.getTableRow().getItem();
                    cell.setEditable(item != null);
                }
            });
            return cell;
        });

        // The table position is zero-based, so row + 1 is the box number; for example, editing row
        // 0 renames box 1. reloadData then reopens the file and replaces this whole table, so the
        // value, cell ref and status reflect the new range name.
        rangeCol.setOnEditCommit(event -> {
                    int row = event.getTablePosition().getRow();
                    String newVal = event.getNewValue();
                    event.getTableView().getItems().get(row).setRange(newVal);
                    dsModel.setCellRangeName(q, row + 1, newVal);

                    this.reloadData();
                }
        );

        TableColumn<VatEntry, String> refCol
                = new TableColumn<>("Cell ref");
        refCol.setPrefWidth(100);
        refCol.setSortable(false);
        refCol.setCellValueFactory(
                new PropertyValueFactory<>("cellRef"));

        TableColumn<VatEntry, String> statusCol
                = new TableColumn<>("Status");
        statusCol.setPrefWidth(200);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(
                new PropertyValueFactory<>("errMsg"));
        // Status cells show the error text in red with the full message as a tooltip, and in black
        // with no tooltip when the entry has no error. Empty rows and null items return right
        // after super.updateItem.
        statusCol.setCellFactory(column ->
                new TableCell<VatEntry, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || isEmpty())
                        {
                            return;
                        }

                        // The entry is looked up by row index because the colour depends on that
                        // row's isError, not on the displayed string.
                        VatEntry entry = this.getTableView().getItems().get(this.getIndex());
                        if (entry.isError()) {
                            this.setTooltip(new Tooltip(entry.getErrMsg()));
                            this.setTextFill(Color.RED);
                        } else {
                            this.setTooltip(null);
                            this.setTextFill(Color.BLACK);
                        }
                        this.setText(item);
                    }
                });

        final TableView<VatEntry> table = new TableView<>();
        table.setEditable(true);
        table.setItems(data);
        table.getColumns().addAll(List.of(descCol, valueCol, rangeCol, refCol, statusCol));
        // A fixed cell size lets the height below be computed exactly: 9 rows × 25 + 30 for the
        // header gives 255.
        table.setFixedCellSize(25);

        /* Set the Table view Height based on the number of table rows */
        table.prefHeightProperty().bind(Bindings.size(table.getItems()).multiply(table.getFixedCellSize()).add(30));

        VBox vbox = new VBox();
        vbox.setSpacing(15);
        vbox.setPadding( new Insets(10.0,0.0, 0.0, 10.0));
        vbox.getChildren().addAll(table);

        return vbox;

    }


    /**
     * Builds four tabs that cannot be closed, one per quarter, each holding that quarter's table.
     * A tab's title ends in " !" when isQuarterValid reports the quarter as invalid.
     */
    private Node createQuartersTabPane() {


        Node q1Panel = createVatMapPanel(1);
        Node q2Panel = createVatMapPanel(2);
        Node q3Panel = createVatMapPanel(3);
        Node q4Panel = createVatMapPanel(4);

        //Create tabs for each panel
        Tab q1Tab = new Tab( (dsModel.isQuarterValid(1)) ? "Quarter 1" : "Quarter 1 !",
                q1Panel);
        Tab q2Tab = new Tab( (dsModel.isQuarterValid(2)) ? "Quarter 2" : "Quarter 2 !",
                q2Panel);
        Tab q3Tab = new Tab( (dsModel.isQuarterValid(3)) ? "Quarter 3" : "Quarter 3 !",
                q3Panel);
        Tab q4Tab = new Tab( (dsModel.isQuarterValid(4)) ? "Quarter 4" : "Quarter 4 !",
                q4Panel);
        q1Tab.setClosable(false);
        q2Tab.setClosable(false);
        q3Tab.setClosable(false);
        q4Tab.setClosable(false);

        TabPane tabPane = new TabPane(q1Tab, q2Tab, q3Tab, q4Tab);
        return tabPane;
    }

    /**
     * Create a Pane containing the VAT box table for the given quarter
     *
     */
    private Node createVatMapPanel(int q) {

        // Read-only view for quarter q (1 to 4). It loads the same nine boxes as the single-return
        // view but uses no editable cell factory, and it adds a quarter title label above the
        // table.
        final int NUM_ROWS = 9;

        //Pane title
        Label label = new Label("Quarter " + q);
        label.setFont(new Font("Arial", 20));

        ObservableList<VatEntry> data = FXCollections.observableArrayList();

        String [] descriptions = {"VAT due on Sales", "VAT due from EU", "Total VAT due", "VAT Reclaimable", "VAT to pay/claim"
                , "Total Sales (exc)", "Total Purchases (exc)", "Goods to EU (exc)", "Goods from EU (exc)"};
        for (int box = 1; box <= NUM_ROWS; ++box) {
            String val = this.dsModel.getCellValue(q, box).toString();
            String range = this.dsModel.getCellRangeName(q, box);
            String ref = this.dsModel.getCellRef(q, box);

            VatEntry entry = new VatEntry(descriptions[box -1], val, range, ref);

            //Check each box is valid and set the error message
            String errMsg = this.dsModel.getCellRefError(q, box);
            entry.setErrMsg(errMsg);

            data.add(entry);
        }

        //Description column
        TableColumn<VatEntry, String> descCol
                = new TableColumn<>("Description");
        descCol.setMinWidth(120);
        descCol.setSortable(false);
        descCol.setCellValueFactory(
                new PropertyValueFactory<>("description"));

        //Value column
        TableColumn<VatEntry, String> valueCol
                = new TableColumn<>("Value");
        valueCol.setMinWidth(65);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(
                new PropertyValueFactory<>("value"));
        valueCol.setStyle( "-fx-alignment: CENTER-RIGHT;");

        //Range name Column
        TableColumn<VatEntry, String> rangeCol
                = new TableColumn<>("Range Name");
        rangeCol.setMinWidth(100);
        rangeCol.setStyle( "-fx-alignment: CENTER-RIGHT;");
        rangeCol.setSortable(false);
        rangeCol.setCellValueFactory(
                new PropertyValueFactory<>("range"));

        TableColumn<VatEntry, String> refCol
                = new TableColumn<>("Cell ref");
        refCol.setMinWidth(150);
        refCol.setSortable(false);
        refCol.setCellValueFactory(
                new PropertyValueFactory<>("cellRef"));

        TableColumn<VatEntry, String> statusCol
                = new TableColumn<>("Status");
        statusCol.setMinWidth(200);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(
                new PropertyValueFactory<>("errMsg"));
        statusCol.setCellFactory(column ->
                new TableCell<VatEntry, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || isEmpty())
                        {
                            return;
                        }

                        VatEntry entry = this.getTableView().getItems().get(this.getIndex());
                        if (entry.isError()) {
                            this.setTooltip(new Tooltip(entry.getErrMsg()));
                            this.setTextFill(Color.RED);
                        } else {
                            this.setTooltip(null);
                            this.setTextFill(Color.BLACK);
                        }
                        this.setText(item);
                    }
                });

        final TableView<VatEntry> table = new TableView<>();
        // Not editable, so range names cannot be changed in the four-quarter view; only the
        // single-return table writes them back.
        table.setEditable(false);
        table.setItems(data);
        table.getColumns().addAll(List.of(descCol, valueCol, rangeCol, refCol, statusCol));
        table.setFixedCellSize(25);

        /* Set the Table view Height based on the number of table rows */
        table.prefHeightProperty().bind(Bindings.size(table.getItems()).multiply(table.getFixedCellSize()).add(30));

        VBox vbox = new VBox();
        vbox.setSpacing(15);
        vbox.setPadding( new Insets(10.0,0.0, 0.0, 10.0));
        vbox.getChildren().addAll(label, table);

        return vbox;
    }

    /**
     * Works on whichever model dsModel holds now, including one swapped in by the file chooser. It
     * relies on vlo and fileErrMsg already built by show.
     */
    private void reloadData() {
        //Rather than binding to the datamodel, reload the data file and
        //rebuild the tab Pane with the new data and errors
        String errMsg = this.dsModel.openDataFile();
        fileErrMsg.setText( errMsg );

        //Have to redraw the whole tabPane
        vlo.getChildren().remove(TAB_PANE_INDEX);
        vlo.getChildren().add(TAB_PANE_INDEX, createTabPane());
    }

    /**
     * Row model for both tables. PropertyValueFactory finds getters by the names "description",
     * "value", "range", "cellRef" and "errMsg", so renaming a getter breaks its column. errMsg is
     * a plain String rather than a property, so status cells only change when the tables are
     * rebuilt.
     */
    public static class VatEntry {

        private final SimpleStringProperty description;
        private final SimpleStringProperty value;
        private final SimpleStringProperty range;
        private final SimpleStringProperty cellRef;

        /**
         * An empty string means no error. The value must not be set to null, because isError calls
         * isEmpty on it.
         */
        private String errMsg = "";

        /**
         * Private, so entries are created only by the view's table builders.
         */
        private VatEntry(String desc, String value, String range, String ref) {
            this.description = new SimpleStringProperty(desc);
            this.value = new SimpleStringProperty(value);
            this.range = new SimpleStringProperty(range);
            this.cellRef = new SimpleStringProperty(ref);
        }

        public String getDescription() {
            return description.get();
        }

        public void setDescription(String desc) { description.set(desc);}

        public String getValue() {
            return value.get();
        }

        public void setValue(String val) { value.set(val);}

        public String getRange() {return range.get();}

        /**
         * Called from the range-name edit commit just before the model is updated and the tables
         * are rebuilt.
         */
        public void setRange(String fName) { range.set(fName);}

        public String getCellRef() { return cellRef.get(); }

        public void setCellRef(String ref) { cellRef.set(ref); }

        public String getErrMsg() { return errMsg;}

        public void setErrMsg(String errMsg) { this.errMsg = errMsg; }

        /**
         * Private, but the status cells can still reach it because they are inside the same outer
         * class.
         */
        private boolean isError() { return !errMsg.isEmpty(); }
    }
}
