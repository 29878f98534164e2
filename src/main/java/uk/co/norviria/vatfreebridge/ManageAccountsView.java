/*
 * Shows a modal dialog that lists the app model's accounts in a table, with a Delete button on
 * each account row and a blank row at the end whose button reads Add. show builds the stage and
 * blocks until it closes, after which callers read isSaved and getActiveAc. reloadTable fills the
 * shared data list from the app model, sorts it, appends the blank row and reselects the active
 * account. Add opens a nested settings dialog, registers the account if its VAT number is new,
 * then reloads the table.
 */
package uk.co.norviria.vatfreebridge;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import uk.co.norviria.vatfreebridge.datasources.SettingsPanel;

class ManageAccountsView {

    private final AppModel appModel;
    /**
     * Stays false unless Select picks a real account, so callers can tell Select from Cancel or
     * closing the window once show returns.
     */
    private boolean saved;
    /**
     * Starts as the app model's active account and is replaced only by Select; reloadTable reads
     * its VAT number to preselect a row, so it must be non-null before show runs.
     */
    private VatModel activeAc;
    private TableView<VatTableEntry> table;
    ObservableList<VatTableEntry> data;
    /**
     * Kept as a field so the Select and Cancel handlers can close it and doAddNewVatModel can
     * place the Add dialog relative to it.
     */
    private Stage newStage;

    ManageAccountsView(AppModel appModel) {
        this.appModel = appModel;
        activeAc = appModel.getActiveAccount();
    }

    /**
     * x and y give the dialog's screen position; the call does not return until the dialog is
     * closed.
     */
    void show(double x, double y) {
        newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);
        Label desc = new Label("If you have more than one business or client then create a separate account for each.\n" +
                "Select an account to make it active");

        //actions
        TableColumn<VatTableEntry, String> actionCol = new TableColumn<>("Action");
        TableColumn<VatTableEntry, String> nameCol = new TableColumn<>("Name");
        TableColumn<VatTableEntry, String> numberCol = new TableColumn<>("VAT Number");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        numberCol.setCellValueFactory(new PropertyValueFactory<>("number"));
        // Each row gets one button whose label and action depend on whether the row's VAT number
        // is empty, which marks the blank Add row.
        actionCol.setCellFactory(
                p -> new TableCell<VatTableEntry, String>() {
                    final Button btn = new Button("");
                    { //create instance init block
                        btn.setOnAction(event -> {
                            // The action column has no cell value factory, so the row's entry is
                            // looked up by cell index rather than taken from the cell item.
                            VatTableEntry ac = table.getItems().get(getIndex());
                            if (ac != null) {
                                if (!ac.getVatNumber().isEmpty()) {
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                    alert.setTitle("Delete Account...");
                                    alert.setHeaderText("Delete account " + ac.getAccountName() + ' ' + ac.getVatNumber());
                                    alert.setContentText("Are you sure?");
                                    alert.setResizable(true);
                                    alert.showAndWait().ifPresent(rs -> {
                                        if (rs == ButtonType.OK) {
                                            // The entry is removed from both the table and the app
                                            // model, and the refresh makes the other rows recheck
                                            // their Delete disable rule against the new row count.
                                            table.getItems().remove(ac);
                                            appModel.deleteAccount(ac.getVatNumber());
                                            table.refresh();
                                        }
                                    });
                                } else {
                                    doAddNewVatModel();
                                }
                            }
                        });
                    }
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            VatTableEntry ac = table.getItems().get(getIndex());
                            if (ac != null) {
                                if (!ac.getVatNumber().isEmpty()) {
                                    btn.setText("Delete");
                                    // The count includes the blank row, so a size of 2 means only
                                    // one real account is left and its Delete button is disabled.
                                    btn.setDisable(table.getItems().size() <= 2);
                                } else {
                                    btn.setText("Add");
                                }
                                setGraphic(btn);
                                setText(null);
                            }
                        }
                    }
                });

        // The cell factory above refers to this field, which works because its handlers only run
        // after the table is built here.
        table = new TableView<>();
        table.setEditable(false);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(240);
        actionCol.setMinWidth(80);
        actionCol.setMaxWidth(80);
        table.getColumns().addAll(List.of(actionCol, nameCol, numberCol));

        // The list must exist before reloadTable, which clears and refills it.
        data = FXCollections.observableArrayList();
        reloadTable();

        Button selectButt = new Button("Select");
        selectButt.setOnMouseClicked(event -> {
            // saved is set, and the dialog closes, only when a real account, not the placeholder
            // or no row at all, is selected.
            VatTableEntry selected = table.getSelectionModel().getSelectedItem();
            if (selected != null && !selected.getVatNumber().isEmpty()) {
                saved = true;
                // A fresh VatModel is built from the app model by VAT number instead of reusing
                // the table entry.
                activeAc = VatModel.createVatModel(appModel, selected.getVatNumber());
                newStage.close();
            }
        });
        Button cancelButt = new Button("Cancel");
        cancelButt.setOnMouseClicked(event -> newStage.close());
        HBox closeButBar = new HBox(selectButt, cancelButt);
        closeButBar.setSpacing(20);
        closeButBar.setAlignment(Pos.BASELINE_RIGHT);

        VBox vlo = new VBox( desc, table, closeButBar);
        VBox.setVgrow(table, Priority.ALWAYS);
        vlo.setPadding(new Insets(10));
        vlo.setFillWidth(true);
        vlo.setSpacing(20);

        Scene scene = new Scene(vlo, 500, 400);
        newStage.setScene(scene);
        newStage.initModality(Modality.APPLICATION_MODAL);
        newStage.setTitle("Manage Accounts");
        newStage.showAndWait();
    }

    public boolean isSaved() {
        return saved;
    }

    public VatModel getActiveAc() {
        return activeAc;
    }

    private void reloadTable() {
        data.clear();
        data.addAll(appModel.getAccounts());
        // Sorting is case-insensitive and happens before the blank row is added, so that row is
        // always last; for example "beta" and "Alpha" sort as Alpha, beta, then the blank row.
        data.sort(Comparator.comparing(o -> o.getAccountName().toLowerCase()));
        data.add(new VatTableEntry("", ""));
        table.setItems(data);
        // Only the first row whose VAT number equals the active account's is selected; if none
        // matches, nothing is selected.
        for (VatTableEntry item : table.getItems()) {
            if (item.getVatNumber().equals(activeAc.getVatNumber())) {
                table.getSelectionModel().select(item);
                break;
            }
        }
    }

    /**
     * The property accessors follow the names "name" and "number", which the PropertyValueFactory
     * columns use to find them.
     */
    public static class VatTableEntry {

        private final StringProperty nameProp;
        private final StringProperty numberProp;

        public VatTableEntry(String name, String number) {
            this.nameProp = new SimpleStringProperty(name);
            this.numberProp = new SimpleStringProperty(number);
        }

        public StringProperty nameProperty() {
            return nameProp;
        }

        public StringProperty numberProperty() {
            return numberProp;
        }

        String getAccountName() {
            return nameProp.get();
        }

        String getVatNumber() {
            return numberProp.get();
        }
    }

    /**
     * Opens a settings panel on a VatModel built with an empty VAT number, placed 150 px right of
     * and below the manage dialog, and blocks until it closes.
     */
    private void doAddNewVatModel() {
        Stage addStage = new Stage();
        SettingsPanel settingsPanel = new SettingsPanel(appModel, VatModel.createVatModel(appModel, ""), addStage);
        Scene scene = new Scene(settingsPanel.
                getPanel(false), 460, 290);
        addStage.setScene(scene);
        addStage.setX(newStage.getX() + 150);
        addStage.setY(newStage.getY() + 150);
        addStage.initModality(Modality.APPLICATION_MODAL);
        addStage.setTitle("Add Account");
        addStage.showAndWait();

        // Nothing happens unless the panel reports a change; the account is added only if its VAT
        // number is new, but the table is reloaded either way so edits show up.
        if (settingsPanel.isChanged()) {
            if (appModel.isNewAccount(settingsPanel.getVatModel().getVatNumber())) {
                appModel.addActiveAccount(settingsPanel.getVatModel());
            }
            reloadTable();
        }
    }

    /**
     * A cell with a Delete button that removes its row's entry from the data list only, leaving
     * the app model unchanged.
     */
    private class ButtonCell extends TableCell<Object, Boolean> {
        final Button cellButton = new Button("Delete");

        ButtonCell(){
            cellButton.setOnAction(event -> {
                VatTableEntry currentPerson = (VatTableEntry) getTableView().getItems().get(getIndex());
                data.remove(currentPerson);
            });
        }

        @Override
        protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            if(!empty){
                setGraphic(cellButton);
            }
        }
    }
}
