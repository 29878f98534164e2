/*
 * Builds and drives the main window for the active VAT account: a table of VAT obligations above
 * an HTML transaction log, with buttons for data source, refresh, liabilities, payments, accounts,
 * settings and log handling. Every action that queries the VAT service first passes through
 * doGetAuthority, which may open the grant dialog. The action then asks the account model for a
 * response, appends it to the LogModel and reloads the whole log HTML into the WebView. show must
 * run first, because it creates the fields that all other methods use: the cached account model,
 * log model, web engine, table and its backing list. The table's action buttons route back into
 * the prepare and view methods, which open the submit or read-only return windows.
 */
package uk.co.norviria.vatfreebridge;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.tinylog.Logger;

import uk.co.norviria.vatfreebridge.datasources.DataSource;
import uk.co.norviria.vatfreebridge.datasources.DataSourceModel;
import uk.co.norviria.vatfreebridge.datasources.DataSourceView;
import uk.co.norviria.vatfreebridge.datasources.SettingsPanel;

public class VatView {
    /**
     * Assigned at the end of show. The print button uses it to find the owner window for the print
     * dialog.
     */
    private Scene scene;
    // Model
    private AppModel appModel;   // Application Model
    /**
     * A cached copy of the active account. restartView must refresh it whenever the active account
     * changes, or actions keep using the old account.
     */
    private VatModel vatModel;   // Use this -> appModel.getActiveAccount()
    private LogModel logModel;

    // View
    private WebEngine webEngine;
    private Label obligationsTitle;
    private TableView<ObligationEntry> obligationsTable;
    /**
     * The table observes this list, so clearing it or adding to it in doUpdateObligations redraws
     * the rows.
     */
    private ObservableList<ObligationEntry> vatObligationEntries;   // Backing store for TableView
    private Stage stage;

    /**
     * Sets up the whole window on the given stage and then shows it. The initial obligations
     * fetch, and possibly the grant procedure, happen before the window appears.
     */
    public void show(AppModel model, Stage stage) {
        Logger.info("Starting VatView");

        String javaVersion = System.getProperty("java.version");
        String javafxVersion = System.getProperty("javafx.version");
        Logger.info("Hello, JavaFX " + javafxVersion + ", running on Java " + javaVersion + ".");

        appModel = model;
        vatModel = appModel.getActiveAccount();

        //  --- Set up WebView log window ---
        this.stage = stage;
        WebView logArea = new WebView();
        logArea.setMaxHeight(Double.MAX_VALUE);
        logArea.setMaxWidth(Double.MAX_VALUE);
        StackPane logAreaSP = new StackPane(logArea);
        logAreaSP.setStyle("-fx-border-color: grey");

        VBox.setVgrow(logAreaSP, Priority.ALWAYS);
        webEngine = logArea.getEngine();
        // loadContent replaces the whole document each time, so after each load succeeds the page
        // is scrolled to the bottom to keep the newest log entries in view.
        webEngine.getLoadWorker().stateProperty().addListener(
                (observable, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        // Scroll to bottom
                        webEngine.executeScript("window.scrollTo(0, document.body.scrollHeight);");
                    }
                });

        // The log model must exist before the first load and before any response is appended to
        // it.
        logModel = new LogModel(model);
        webEngine.loadContent(logModel.getText());

        // Runs only in test mode; a false result is logged as a warning and does not stop
        // start-up.
        if (appModel.isTestMode()) {
            if (!vatModel.testFraudPreventionHeaders())
                Logger.warn("Fraud prevention headers test returned false");
        }

        // --- Create VatObligations table ---

        vatObligationEntries = FXCollections.observableArrayList();
        obligationsTitle = new Label();
        obligationsTitle.setFont(Font.font("Verdana", FontWeight.SEMI_BOLD, 18));
        obligationsTable = createObligationTable();
        // Must come after the title label, the table and the backing list are created, because
        // doUpdateObligations writes to all three.
        doUpdateObligations();

        //  --- Data Source button ---
        Button dataSourceButt = new Button("Data Source...");
        dataSourceButt.setOnMouseClicked(event -> {
                    // The candidate is a fresh data source built from the current properties.
                    // Edits in the dialog therefore do not touch the live model unless they are
                    // accepted.
                    DataSourceModel candidateDataSourceModel = DataSource.createDataSource(vatModel.getDataSourceModel()
                            .getProperties());
                    DataSourceView dataSourceView = new DataSourceView(candidateDataSourceModel, vatModel.isFlatRateScheme());
                    dataSourceView.show(stage.getX() + 20, stage.getY() + 100);
                    // A null model after the dialog means the changes were not accepted, so
                    // nothing is saved or refreshed.
                    if (dataSourceView.getDataSourceModel() != null) {
                        // User has accepted changes in the datasource
                        vatModel.setDataSourceModel(dataSourceView.getDataSourceModel());
                        vatModel.saveAccountProperties();
                        doUpdateObligations();
                    }
                }
        );

        //  --- Update Obligations Button ---
        Button refreshObligationsButt = new Button("Refresh Obligations");
        refreshObligationsButt.setOnAction(event -> doUpdateObligations());

        //  --- View VAT Liabilities button ---
        Button viewVatLiabilitiesBut = new Button("Vat liabilities");
        viewVatLiabilitiesBut.setOnAction(event -> doViewVatLiabilities());

        //  --- View VAT Payments button ---
        Button viewVatPaymentsBut = new Button("Vat payments");
        viewVatPaymentsBut.setOnAction(event -> doViewVatPayments());

        //  --- Manage Accounts button ---
        Button manageAccountsButt = new Button("Manage Accounts...");
        manageAccountsButt.setOnMouseClicked(event -> {
                    ManageAccountsView view = new ManageAccountsView(model);
                    view.show(stage.getX(), stage.getY());
                    // Only act if the user selected "Save"
                    if (view.isSaved()) {
                        // Relies on VatModel.equals to decide whether a different account became
                        // active. Saving with the same account active leaves the view as it is.
                        if (!vatModel.equals(view.getActiveAc())) {
                            // Active account has changed so application model needs updating and the view restarting
                            model.setActiveAccount(view.getActiveAc());
                            restartView();
                        }
                    }
                }
        );

        //  --- Settings button ---
        Button settingsButt = new Button("Settings...");
        settingsButt.setOnAction(event -> {
            Stage newStage = new Stage();
            SettingsPanel settingsPanel = new SettingsPanel(appModel, vatModel, newStage);
            // The settings window is a fixed 460 by 290 and is offset 150 pixels from the main
            // stage.
            Scene settingsScene = new Scene(settingsPanel.getPanel(true), 460, 290);
            newStage.setScene(settingsScene);
            newStage.setX(stage.getX() + 150);
            newStage.setY(stage.getY() + 150);
            // Initialize modality and title, and have it displayed
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.setTitle("Settings");
            newStage.showAndWait();
            if (settingsPanel.isChanged()) {
                // Something may have changed with the settings, so save and refresh
                model.saveActiveAccountProperties();        // TODO: check if save always required?
                doUpdateObligations();
            }
        });

        HBox titleBox = new HBox(dataSourceButt,
                refreshObligationsButt,
                viewVatLiabilitiesBut,
                viewVatPaymentsBut,
                manageAccountsButt,
                settingsButt);
        titleBox.setSpacing(20.0);
        titleBox.setAlignment(Pos.BOTTOM_LEFT);    // Default for HBox is TOP_LEFT

        //  --- Button bar under log area ---
        Button copyButt = new Button("Copy Log to Clipboard");
        copyButt.setOnMouseClicked(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            // Takes the full rendered log document, markup included, and places it on the system
            // clipboard as HTML content.
            String html = (String) webEngine.executeScript("document.documentElement.outerHTML");
            content.putHtml(html);
            clipboard.setContent(content);
        });

        Button printButt = new Button("Print Log");
        printButt.setOnMouseClicked(event -> {
            // createPrinterJob returns null when no printer is available, and then the click does
            // nothing.
            PrinterJob job = PrinterJob.createPrinterJob();
            if (job != null) {
                // Cancelling the dialog skips printing. endJob is called only after a page has
                // been sent.
                if (job.showPrintDialog(scene.getWindow())) {
                    webEngine.print(job);
                    job.endJob();
                }
            }
        });

        Button clearButt = new Button("Clear Log Window");
        clearButt.setOnMouseClicked(event -> clearLogWindow());

        Button closeButt = new Button("Close");
        closeButt.setOnMouseClicked(event -> stage.close());

        HBox closeBar = new HBox(copyButt,
                printButt,
                clearButt,
                closeButt);
        closeBar.setAlignment(Pos.BASELINE_RIGHT);
        closeBar.setSpacing(15);

        VBox topPane = new VBox(obligationsTitle, obligationsTable);
        topPane.setPadding(new Insets(10));

        Label logLabel = new Label("Transaction Log");
        logLabel.setFont(Font.font("Verdana", FontWeight.SEMI_BOLD, 18));

        VBox bottPane = new VBox(logLabel, logAreaSP);
        bottPane.setSpacing(2.0);  // VBox spacing property is vertical spacing
        bottPane.setPadding(new Insets(10));

        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        // The top pane is set not to resize with the window, so extra window height goes to the
        // log pane.
        splitPane.setDividerPositions(0.35f, 0.65f);
        splitPane.getItems().addAll(topPane, bottPane);
        SplitPane.setResizableWithParent(topPane, false);

        VBox rootNode = new VBox(titleBox, splitPane, closeBar);
        rootNode.setSpacing(20.0f);
        rootNode.setPadding(new Insets(20));

        // Falls back to 800 by 700 as the defaults. The casts drop any fractional part of the
        // preferred size.
        Rectangle2D prefDim = appModel.getPreferredDimensions(800, 700);
        int w = (int) prefDim.getWidth();
        int h = (int) prefDim.getHeight();
        scene = new Scene(rootNode, w, h, Color.web("#666970"));
        stage.setTitle("MTD 100% VAT Free Bridge 1.4.10");
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Called after the active account changes: it re-reads the account, rewrites the log's
     * start-up details for it and reloads its obligations.
     */
    void restartView() {
        vatModel = appModel.getActiveAccount();
        logModel.setStartupDetails(appModel);
        doUpdateObligations();
    }

    // true = VatAuthority state is good, either it was already valid, was refreshed, or was obtained through the grant procedure
    // false = VatAuthority state is bad, app is not yet able to query for anything
    private boolean doGetAuthority() {
        boolean hasAuthority = vatModel.checkAuth();
        if (!hasAuthority) {
            hasAuthority = vatModel.refreshAuth();
            if (!hasAuthority) {
                // Need to do the 'full-fat' grant-authority procedure
                String msg = "VAT authority needed (expired or never obtained). Performing grant authority procedure.";
                Logger.info(msg);
                logModel.createMessage("Grant Authority", msg);
                webEngine.loadContent(logModel.getText());

                // The result of the grant window is not read directly; the checkAuth call that
                // follows decides success.
                GrantView view = new GrantView(appModel);
                view.show(stage.getX(), stage.getY());

                // We should now be good to go
                if (!vatModel.checkAuth()) {
                    msg = "Failed to get VAT Authority!";
                    Logger.info(msg);
                    logModel.appendMessage(msg);
                    webEngine.loadContent(logModel.getText());
                    return false;
                }
                msg = "VAT Authority obtained";
                Logger.info(msg);
                logModel.appendMessage(msg);
                webEngine.loadContent(logModel.getText());
            }
        }
        return true;
    }

    private void doUpdateObligations() {
        // The title is set and the rows cleared before the authority check, so a failed check
        // leaves an empty table under the current period title.
        obligationsTitle.setText("VAT Obligations : " + vatModel.getVatPeriod());
        vatObligationEntries.clear();

        if (doGetAuthority()) {
            ObligationsResponse response = vatModel.getVatObligations();
            logModel.appendResponse(response);
            webEngine.loadContent(logModel.getText());
            // The response is logged first, then its entries become the table rows.
            vatObligationEntries.addAll(response.getObligationEntries());
        }
        /* Display Quarter column in table only if in quarters mode, else not required */
        obligationsTable.getColumns().get(0).setVisible(vatModel.isQuartersMode());
    }

    private void doViewVatLiabilities() {
        if (doGetAuthority()) {
            LiabilitiesResponse response = vatModel.getVatLiabilities();
            logModel.appendResponse(response);
            webEngine.loadContent(logModel.getText());
        }
    }

    private void doViewVatPayments() {
        if (doGetAuthority()) {
            PaymentsResponse response = vatModel.getVatPayments();
            logModel.appendResponse(response);
            webEngine.loadContent(logModel.getText());
        }
    }

    /**
     * A negative quarter means the obligation's quarter label did not start with "Q". In that case
     * no return is built, and only an invalid-year message is logged.
     */
    private void doPrepareVatReturn(int quarter, ObligationEntry oe) {
        // Called from the "Prepare" button in the obligations table.
        // - Refresh the data source model from its properties
        // - Read the nine box values for the quarter from the VatModel
        // - Build the VatReturn and let the user review and submit it

        if (doGetAuthority()) {
            if (quarter >= 0) {
                // Rebuilds the data source from its properties before reading the cells, so the
                // box values reflect the current source data rather than what was loaded earlier.
                DataSourceModel refreshedDataSourceModel = DataSource.createDataSource(vatModel.getDataSourceModel()
                        .getProperties());
                vatModel.setDataSourceModel(refreshedDataSourceModel);

                // Boxes 1 to 5 are read as doubles for the money amounts. Boxes 6 to 9 are taken
                // as whole numbers through longValue.
                double box1 = vatModel.getCellValue(quarter, 1).doubleValue();
                double box2 = vatModel.getCellValue(quarter, 2).doubleValue();
                double box3 = vatModel.getCellValue(quarter, 3).doubleValue();
                double box4 = vatModel.getCellValue(quarter, 4).doubleValue();
                double box5 = vatModel.getCellValue(quarter, 5).doubleValue();
                long box6 = vatModel.getCellValue(quarter, 6).longValue();
                long box7 = vatModel.getCellValue(quarter, 7).longValue();
                long box8 = vatModel.getCellValue(quarter, 8).longValue();
                long box9 = vatModel.getCellValue(quarter, 9).longValue();
                // The period key and dates come from the chosen obligation row, not from the
                // account model.
                VatReturn vatReturn = new VatReturn(oe.getPeriodKey(), oe.getPeriodFrom(), oe.getPeriodTo(),
                        box1, box2, box3, box4, box5, box6, box7, box8, box9);

                // PrettyVatSubmitView displays the prepared return and allows the user to submit it
                PrettyVatSubmitView submitVatView = new PrettyVatSubmitView(vatModel, vatReturn, quarter);
                Rectangle2D prefDim = appModel.getPreferredDimensions(800, 900);
                int w = (int) prefDim.getWidth();
                int h = (int) prefDim.getHeight();
                // This call returns once the view is closed
                submitVatView.show(stage.getX(), stage.getY(), w, h);

                // Log the submission response, or that the user cancelled
                if (submitVatView.isSubmitted())
                    logModel.appendVatReturn(vatReturn, submitVatView.getResponse());
                else
                    logModel.createMessage("Submit VAT Return", "User cancelled the operation");
            } else {
                logModel.createMessage("Submit VAT Return", "Invalid VAT year active: " + vatModel.getVatPeriod() +
                        " for return start date " + oe.getPeriodFrom());
            }
            // Reached on both branches, so either the submission result or the invalid-year
            // message is shown.
            webEngine.loadContent(logModel.getText());
        }
    }

    private void doViewFulfilledReturn(ObligationEntry oe) {
        if (doGetAuthority()) {
            // The response is logged whether or not it is valid; the read-only return window opens
            // only for a valid response.
            ViewReturnResponse response = vatModel.getViewResponse(oe);
            logModel.appendResponse(response);
            webEngine.loadContent(logModel.getText());
            if (response.isValid()) {
                VatReturn vrt = response.getVatReturn();
                PrettyVatViewView prettyView = new PrettyVatViewView(vatModel, vrt);
                Rectangle2D prefDim = appModel.getPreferredDimensions(800, 900);
                int w = (int) prefDim.getWidth();
                int h = (int) prefDim.getHeight();
                prettyView.show(stage.getX(), stage.getY(), w, h);
            }
        }
    }

    /**
     * Column order matters: doUpdateObligations addresses the Quarter column as index 0. Each
     * PropertyValueFactory name is resolved against ObligationEntry's matching getter or property
     * method.
     */
    private TableView<ObligationEntry> createObligationTable() {
        // Define the columns here, their property names should match the getters

        TableColumn<ObligationEntry, String> quarterCol = new TableColumn<>("Quarter");
        quarterCol.setMinWidth(100);
        quarterCol.setStyle("-fx-alignment: CENTER;");
        quarterCol.setSortable(false);
        quarterCol.setCellValueFactory(new PropertyValueFactory<>("quarter"));

        TableColumn<ObligationEntry, String> periodCol = new TableColumn<>("Period");
        periodCol.setMinWidth(180);
        periodCol.setStyle("-fx-alignment: CENTER;");
        periodCol.setSortable(false);
        periodCol.setCellValueFactory(new PropertyValueFactory<>("period"));

        TableColumn<ObligationEntry, String> dueCol = new TableColumn<>("Due");
        dueCol.setMinWidth(100);
        dueCol.setStyle("-fx-alignment: CENTER;");
        dueCol.setSortable(false);
        dueCol.setCellValueFactory(new PropertyValueFactory<>("due"));

        TableColumn<ObligationEntry, String> statusCol = new TableColumn<>("Status");
        statusCol.setMinWidth(100);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));

        TableColumn<ObligationEntry, String> actionCol = new TableColumn<>("Action");
        actionCol.setSortable(false);
        // Bound to the status text, so each action cell's item is the row's status string and is
        // used to choose between Prepare and View.
        actionCol.setCellValueFactory(new PropertyValueFactory<>("status"));

        // Display a relevant button in the cell, depending on whether submitted or not
        actionCol.setCellFactory(column -> new TableCell<>() {
            // One button per cell. Cells are reused across rows, so its text, handler and disabled
            // state are all reset on every updateItem to avoid carrying state from another row.
            final Button btn = new Button("");

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the data must show neither a button nor text.
                if (empty) {
                    setGraphic(null);
                    setText(null);
                } else {
                    final int w = 80;
                    btn.setPrefWidth(w);
                    // Get hold of the entire entry for the current row
                    final ObligationEntry entry = getTableView().getItems().get(getIndex());

                    if (item.startsWith("Unsubmitted")) {
                        String q = entry.getQuarter();
                        // The quarter number is read from the second character, e.g. "Q3" gives
                        // '3' - '0' = 3. Any label not starting with "Q" gives -1.
                        int quarter = q.startsWith("Q") ? q.charAt(1) - '0' : -1;
                        btn.setText("Prepare");
                        btn.setOnAction(event -> doPrepareVatReturn(quarter, entry));
                        // Prepare is disabled whenever the entry carries a non-empty error
                        // message.
                        btn.setDisable(!entry.getErrMsg().isEmpty());
                    } else {
                        // Explicitly re-enabled because this reused button may have been disabled
                        // while it showed an unsubmitted row.
                        btn.setDisable(false);
                        btn.setText("View");
                        btn.setOnAction(event -> doViewFulfilledReturn(entry));
                    }
                    setGraphic(btn);
                    setText(null);
                }
            }
        });

        // The header is blank; the column shows each entry's error message next to its action
        // button.
        TableColumn<ObligationEntry, String> errCol = new TableColumn<>("");
        errCol.setPrefWidth(160);
        errCol.setSortable(false);
        errCol.setCellValueFactory(new PropertyValueFactory<>("errMsg"));

        TableView<ObligationEntry> table = new TableView<>();
        table.setEditable(false);

        table.setItems(vatObligationEntries);
        table.getColumns().addAll(List.of(quarterCol, periodCol, dueCol, statusCol, actionCol, errCol));
        return table;
    }

    /**
     * Empties the log model and then reloads the now-empty log into the view.
     */
    private void clearLogWindow() {
        logModel.reset();
        webEngine.loadContent(logModel.getText());
    }

}
