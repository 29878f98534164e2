/*
 * Shows a data file's lines as a table in a modal JavaFX window, so the user can link individual
 * cells to numbered VAT boxes by right-clicking them. show builds the window. createSelectPane
 * refills the shared tableData list from the DataFileModel and builds columns whose cells colour
 * themselves by their box mapping. A popup trigger on a cell runs showPopup, which asks for a box
 * through promptForBoxReference, writes it to the model and calls repopulateBoxes to refresh the
 * error text and rows. After show returns, getDataSourceModel yields the model only if Save was
 * pressed.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class SelectValuesView {

    /**
     * Mapping changes are written straight into this model; Cancel does not undo them, it only
     * stops getDataSourceModel from returning the model.
     */
    private final DataSourceModel candidateDSModel;
    /**
     * Rows shared by every table that createSelectPane builds; each rebuild and each
     * repopulateBoxes clears and refills it, so the visible table updates in place.
     */
    private final ObservableList<FileLine> tableData = FXCollections.observableArrayList();
    /**
     * Created in show and written by repopulateBoxes, so show must run before any mapping or
     * reload changes.
     */
    private Label dataErrLabel;
    private DataFileModel dataFileModel;
    private VBox selectValuesRootPane;
    /**
     * Set only by the Save button; getDataSourceModel reads it.
     */
    private boolean wasSaved;

    SelectValuesView(DataSourceModel dataSourceModel) {
        candidateDSModel = dataSourceModel;
    }

    /**
     * Opens the stage at screen position x, y and blocks in showAndWait until the window closes;
     * does nothing when the model has no data file.
     */
    void show(double x, double y) {
        dataFileModel = candidateDSModel.getDataFileModel();
        if (dataFileModel == null) {
            return;
        }
        Stage newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);
        selectValuesRootPane = new VBox();
        dataErrLabel = new Label(candidateDSModel.getFirstError());
        dataErrLabel.setTextFill(Color.RED);
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        // The first grid column is fixed at 30 px, so controls placed from column 1 sit indented
        // under the filename.
        double width = 30;
        ColumnConstraints column = new ColumnConstraints(width);
        gridPane.getColumnConstraints().add(column);
        gridPane.add(new Label(candidateDSModel.getFilename()), 0, 0, 3, 1);

        if (dataFileModel instanceof SheetDataFile sheetDataFile) {
            ComboBox<String> sheetCombo = new ComboBox<>();
            sheetCombo.setEditable(false);
            List<String> names = sheetDataFile.getSheetNames();
            // The first sheet is chosen before the listener below is added, so this initial
            // selection does not trigger a table rebuild; an empty name list leaves the combo
            // empty.
            if (!names.isEmpty()) {
                sheetCombo.setItems(FXCollections.observableArrayList(names));
                sheetCombo.getSelectionModel().select(0);
                sheetDataFile.selectSheet(names.get(0));
            }
            // Replaces the child at index 1, which relies on the root order gridPane, select pane,
            // closeButBar set up further down.
            sheetCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                sheetDataFile.selectSheet(newValue);
                // remove the old table view pane
                selectValuesRootPane.getChildren().remove(1);
                // add the new table view pane
                Node newTable = createSelectPane();
                selectValuesRootPane.getChildren().add(1, newTable);
            });
            HBox sheetHB = new HBox(new Label("Using SpreadSheet:"), sheetCombo);
            sheetHB.setAlignment(Pos.BASELINE_LEFT);
            sheetHB.setSpacing(10);
            gridPane.add(sheetHB, 1, 1, 3, 1);
        } else {
            // Falls back to false when the property is absent.
            boolean ignoreQuotedDelims = Boolean.parseBoolean(candidateDSModel.getProperties()
                .getProperty("model.ignoreQuotedDelims", Boolean.toString(false)));
            CheckBox ignoreQuotedDelimsCB = new CheckBox("Treat double quoted values as a single cell");
            ignoreQuotedDelimsCB.setSelected(ignoreQuotedDelims);
            ignoreQuotedDelimsCB.setOnAction(event -> {
                candidateDSModel.getProperties()
                    .setProperty("model.ignoreQuotedDelims", Boolean.toString(ignoreQuotedDelimsCB.isSelected()));
                // Reparses the file with the new property and refreshes the error label. The table
                // pane at index 1 is rebuilt, as the cell count per line and so the columns change.
                reloadData();
                Node newTable = createSelectPane();
                VBox.setVgrow(newTable, Priority.ALWAYS);
                selectValuesRootPane.getChildren().set(1, newTable);
            });
            gridPane.add(ignoreQuotedDelimsCB, 1, 1, 3, 1);
        }

        gridPane.add(new Label("Right Click on your data below to link the appropriate VAT box values:"), 0, 3, 3, 1);

        Button saveButt = new Button("Save");
        // The flag is set before closing so that getDataSourceModel returns the model once
        // showAndWait in show returns.
        saveButt.setOnMouseClicked(event -> {
            wasSaved = true;
            newStage.close();
        });
        Button cancelButt = new Button("Cancel");
        cancelButt.setOnMouseClicked((event) -> {
            newStage.close();
        });

        HBox closeButBar = new HBox(dataErrLabel, saveButt, cancelButt);
        HBox.setHgrow(dataErrLabel, Priority.ALWAYS);
        closeButBar.setSpacing(20);
        closeButBar.setAlignment(Pos.BASELINE_RIGHT);

        Node selectPane = createSelectPane();
        selectValuesRootPane.getChildren().addAll(gridPane, selectPane, closeButBar);
        selectValuesRootPane.setPadding(new Insets(10));
        selectValuesRootPane.setFillWidth(true);
        selectValuesRootPane.setSpacing(20);
        VBox.setVgrow(selectPane, Priority.ALWAYS);

        Scene scene = new Scene(selectValuesRootPane, 700, 500);
        newStage.setScene(scene);
        newStage.setResizable(true);
        // Application modality plus showAndWait keeps the caller waiting until Save or Cancel
        // closes the window.
        newStage.initModality(Modality.APPLICATION_MODAL);
        newStage.setTitle("Select VAT Box Values");
        newStage.showAndWait();
    }

    /**
     * Column 0 holds line numbers and columns 1 to getColumnCount hold cell text, hence the
     * inclusive loop below; for example, a column count of 3 gives 4 table columns.
     */
    private Node createSelectPane() {
        tableData.clear();
        for (int i = 0; i < dataFileModel.getLineCount(); i++) {
            FileLine entry = new FileLine(dataFileModel, i);
            tableData.add(entry);
        }

        TableView<FileLine> tableView = new TableView<>();
        tableView.setEditable(false);
        tableView.setItems(tableData);

        Callback<TableColumn<FileLine, String>, TableCell<FileLine, String>>
            cellFactory = new Callback<>() {
                @Override
                public TableCell<FileLine, String> call(final TableColumn<FileLine, String> column) {
                    final TableCell<FileLine, String> cell = new TableCell<>() {
                        @Override
                        public void updateItem(final String item, boolean empty) {
                            super.updateItem(item, empty);
                            // Non-empty cells get colour and tooltip from their box mapping; empty
                            // cells are reset because JavaFX reuses cell objects.
                            if (!empty) {
                                final TableColumn<FileLine, String> col = getTableColumn();
                                int colIndex = getTableView().getColumns().indexOf(col);
                                String txt = getString();
                                // The line number column is never looked up as a data cell.
                                if (colIndex == 0) {
                                    setTextFill(Color.BLACK);
                                } else {
                                    int rowIndex = getIndex();
                                    // Table column index minus one gives the data column, since
                                    // column 0 is the line number; for example, table column 2
                                    // maps to data column 1.
                                    String bmName = dataFileModel.getCellReference(rowIndex, colIndex - 1);
                                    BoxMapping bm = candidateDSModel.getBoxMappingForName(bmName);
                                    if (bm != null) {
                                        setTooltip(new Tooltip("VAT Box " + bm.getBoxNum()));
                                        // Pink marks a mapping whose error message is non-empty,
                                        // light green a valid mapping.
                                        if (!bm.getErrorMessage().isEmpty()) {
                                            setStyle("-fx-background-color: pink");
                                        } else {
                                            setStyle("-fx-background-color: lightgreen");
                                        }
                                    } else {
                                        setTooltip(null);
                                        setStyle("");
                                    }
                                    Double val = dataFileModel.parseValue(txt);
                                    // Cells that neither parse as a number nor carry a mapping are
                                    // greyed, matching the cells showPopup refuses to link.
                                    setTextFill(val == null && bm == null ? Color.DARKGRAY : Color.BLACK);
                                }
                                setText(txt);
                            } else {
                                setText(null);
                                setGraphic(null);
                                setStyle("");
                            }
                        }

                        private String getString() {
                            return getItem() == null ? "" : getItem();
                        }
                    };

                    // Filters are attached for both press and release because platforms differ on
                    // which of the two events is the popup trigger.
                    cell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                        if (event.isPopupTrigger()) {
                            showPopup(event);
                        }
                    });
                    cell.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                        if (event.isPopupTrigger()) {
                            showPopup(event);
                        }
                    });
                    return cell;
                }
            };

        for (int i = 0; i <= dataFileModel.getColumnCount(); i++) {
            TableColumn<FileLine, String> col = new TableColumn<>(DataFileModel.getColumnTitle(i));
            col.setCellFactory(cellFactory);
            col.setMinWidth(30);
            col.setSortable(false);
            final int cellI = i;
            // getCellProperty yields an empty property past the end of a line, so short lines show
            // blank trailing cells.
            col.setCellValueFactory(cellData -> cellData.getValue().getCellProperty(cellI));
            tableView.getColumns().add(col);
        }
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tableView.getSelectionModel().setCellSelectionEnabled(true);
        tableView.setStyle("-fx-selection-bar: silver; -fx-selection-bar-non-focused: lightgrey;");
        tableView.setFixedCellSize(25);
        // Preferred height is line count times 25 plus 30 px, e.g. 10 lines give 280; it is bound
        // to the item count, so it follows refills of tableData.
        tableView.prefHeightProperty().bind(Bindings.size(tableView.getItems()).multiply(tableView.getFixedCellSize()).add(30));
        VBox vbox = new VBox(tableView);
        vbox.setSpacing(15);
        vbox.setPadding(new Insets(10, 0, 0, 10));
        VBox.setVgrow(tableView, Priority.ALWAYS);
        return vbox;
    }

    /**
     * The data column is found from the column header text through getColumnIndex, not from its
     * position. The prompt opens only for a valid column whose text parses as a number or that is
     * already mapped. The returned box number, its negation or null is stored through
     * setVatBoxReference, which expects the model to be a DataSourceModelSingle.
     */
    private void showPopup(MouseEvent event) {
        var c = (TableCell<FileLine, String>) event.getSource();
        int line = c.getTableRow().getIndex();
        int col = dataFileModel.getColumnIndex(c.getTableColumn().getText());
        String bmName = dataFileModel.getCellReference(line, col);
        if (col >= 0 && (dataFileModel.parseValue(c.getText()) != null || candidateDSModel.getBoxMappingForName(bmName) != null)) {
            Integer vatBox = promptForBoxReference(c, bmName, c.getText());
            ((DataSourceModelSingle) candidateDSModel).setVatBoxReference(bmName, vatBox);
            repopulateBoxes();
        }
    }

    /**
     * Re-reads the file with the current properties, then recomputes the box values and rows.
     */
    private void reloadData() {
        dataFileModel.reloadProperties(candidateDSModel.getProperties());
        repopulateBoxes();
    }

    private void repopulateBoxes() {
        // populateBoxes returns the error text shown under the table; rebuilding the rows
        // afterwards makes the cells re-render with the new mapping colours.
        String errMsg = dataFileModel.populateBoxes(candidateDSModel.getBoxMaps());
        dataErrLabel.setText(errMsg);
        tableData.clear();
        for (int i = 0; i < dataFileModel.getLineCount(); i++) {
            FileLine entry = new FileLine(dataFileModel, i);
            tableData.add(entry);
        }
    }

    /**
     * Places the dialog just below the given cell and returns the chosen box number, the negated
     * number if a selected box is turned off, or null when the dialog is cancelled or closed.
     */
    private Integer promptForBoxReference(Node parent, String name, String value) {
        Dialog<Integer> dialog = new Dialog<>();

        int x_offset = 0;
        int y_offset = 0;
        Bounds pos = parent.localToScreen(parent.getBoundsInLocal());
        dialog.setX(pos.getMinX() + x_offset);
        dialog.setY(pos.getMaxY() + y_offset);

        dialog.setTitle("Select Box Reference");
        dialog.setHeaderText("The cell at " + name + " with value " + value + " is:");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

        // The existing mapping pre-selects its box; these selections happen before the listeners
        // are added, so they do not close the dialog.
        BoxMapping bm = candidateDSModel.getBoxMappingForName(name);
        VBox vb = new VBox();
        vb.setSpacing(10);
        // Boxes 1 to 9 each get a radio button, with no toggle group, so each listener reports
        // only its own change.
        for (int i = 1; i <= 9; i++) {
            RadioButton rb = new RadioButton();
            rb.setSelected(bm != null && i == bm.getBoxNum());
            // boxes 3 and 5 are calculated and cannot be linked to a cell
            if (i == 3 || i == 5) {
                rb.setText("VAT BOX " + i + " Calculated");
                rb.setDisable(true);
            } else {
                if (i == 2 || i == 8 || i == 9) {
                    rb.setText("VAT BOX " + i + " Optional");
                } else {
                    rb.setText("VAT BOX " + i);
                }
                // The box number is read back from user data by the listener below.
                rb.setUserData(i);
                // a deselected box is reported as its negated number
                rb.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        dialog.setResult((Integer) rb.getUserData());
                    } else if (oldValue) {
                        dialog.setResult(-((Integer) rb.getUserData()));
                    }
                    dialog.close();
                });
            }
            vb.getChildren().add(rb);
        }
        HBox hb = new HBox(vb);
        hb.setAlignment(Pos.BOTTOM_CENTER);

        dialog.getDialogPane().setContent(hb);

        // Cancel is the only button, and the converter maps it to null; a radio choice sets the
        // result directly and closes the dialog, bypassing this converter.
        dialog.setResultConverter(dialogButton -> null);

        return dialog.showAndWait().orElse(null);
    }

    /**
     * Null unless Save was pressed, so a cancelled edit is not passed back.
     */
    public DataSourceModel getDataSourceModel() {
        return wasSaved ? candidateDSModel : null;
    }

    // One table row: the line number followed by the cells of that line
    static class FileLine {
        /**
         * Index 0 holds the line number, starting at 1 (line index 0 shows "1"), and later indexes
         * hold the line's cells in order.
         */
        private final List<SimpleStringProperty> cellProperties = new ArrayList<>();
        private String errMsg = "";

        FileLine(DataFileModel dataFileModel, int lineIndex) {
            cellProperties.add(new SimpleStringProperty(String.valueOf(lineIndex + 1)));
            for (String cellText : dataFileModel.getCellsInLine(lineIndex)) {
                cellProperties.add(new SimpleStringProperty(cellText));
            }
        }

        SimpleStringProperty getCellProperty(int i) {
            // An out-of-range index returns a new empty property that is not stored, so edits to
            // it are lost.
            return (i >= 0 && i < cellProperties.size()) ? cellProperties.get(i) : new SimpleStringProperty();
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }
    }


}
