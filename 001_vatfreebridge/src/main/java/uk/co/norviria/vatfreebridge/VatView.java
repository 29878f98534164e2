package uk.co.norviria.vatfreebridge;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PrinterJob;
import javafx.scene.Node;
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

import uk.co.norviria.vatfreebridge.datasource.SettingsPanel;

/**
 * Main window: a table of VAT obligations over a transaction log that is rendered as HTML in a
 * WebView.
 */
public class VatView {

    private Scene scene;
    private AppModel appModel;
    private VatModel vatModel;
    private WebView logArea;
    private LogModel logModel;
    private WebEngine webEngine;
    private Label obligationsTitle;
    private ObservableList<ObligationEntry> vatObligationEntries;
    private Stage stage;
    private TableColumn<ObligationEntry, String> quarterCol;

    /**
     * Everything is built on the calling thread, and the network calls made through
     * doUpdateObligations block until they return.
     */
    public void show(AppModel model, Stage stage) throws Exception {
        Logger.info("Starting VatView");
        appModel = model;
        vatModel = appModel.getActiveAccount();
        this.stage = stage;

        logArea = new WebView();
        logArea.setMaxHeight(Double.MAX_VALUE);
        logArea.setMaxWidth(Double.MAX_VALUE);
        StackPane logAreaSP = new StackPane(logArea);
        logAreaSP.setStyle("-fx-border-color: grey");
        VBox.setVgrow(logAreaSP, Priority.ALWAYS);
        webEngine = logArea.getEngine();
        // scroll down when updated
        webEngine.getLoadWorker().stateProperty().addListener(
                (ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        webEngine.executeScript("window.scrollTo(0, document.body.scrollHeight);");
                    }
                });
        // reset html
        logModel = new LogModel(model);
        // Each change to the log rebuilds the full HTML from logModel and reloads it; nothing is
        // appended to the existing page.
        webEngine.loadContent(logModel.getText());
        
        if( appModel.isTestMode() ){
            vatModel.testFraudPreventionHeaders();
        }

        // obligations
        vatObligationEntries = FXCollections.<ObligationEntry>observableArrayList();
        obligationsTitle = new Label();
        obligationsTitle.setFont(Font.font("Verdana", FontWeight.SEMI_BOLD, 18));
        // Called before createObligationNode, so the list is already filled when the table binds
        // to it. The title label must exist first because this call sets its text.
        doUpdateObligations();
        Node obligations = createObligationNode();
        // quarterCol is only assigned inside createObligationNode, so this line has to come after
        // it.
        quarterCol.setVisible(vatModel.isQuartersMode());

        Button settingsButt = new Button("Settings...");
        settingsButt.setOnAction((event) -> {
            Stage newStage = new Stage();
            SettingsPanel settingsPanel = new SettingsPanel(appModel,vatModel,newStage);
            Scene settingsScene = new Scene(settingsPanel.getPanel(true), 600, 350);
            newStage.setScene(settingsScene);
            newStage.setX(stage.getX() + 150);
            newStage.setY(stage.getY() + 150);
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.setTitle("Settings");
            newStage.showAndWait();
            // Obligations are reloaded and the Quarter column is shown or hidden only when the
            // settings dialog reports a change.
            if( settingsPanel.isChanged() ){
                model.saveActiveAccountProperties();
                doUpdateObligations();
                quarterCol.setVisible(vatModel.isQuartersMode());
            }
        });
        Button refreshObligationsButt = new Button("Refresh Obligations");
        refreshObligationsButt.setOnAction((event) -> {
            doUpdateObligations();
        });
        Button viewVatLiabilitiesBut = new Button("View Vat liabilities");
        viewVatLiabilitiesBut.setOnAction((event) -> {
            doViewVatLiabilities();
        });
        Button viewVatPaymentsBut = new Button("View Vat payments");
        viewVatPaymentsBut.setOnAction((event) -> {
            doViewVatPayments();
        });
        Button manageAccountsButt = new Button("Manage Accounts...");
        manageAccountsButt.setOnMouseClicked(event -> {
            ManageAccountsView view = new ManageAccountsView(model);
            view.show(stage.getX(), stage.getY());
            // Switches account only when the dialog was saved and picked an account different from
            // the current one.
            if (view.isSaved() && !vatModel.equals(view.getActiveAc())) {
                model.setActiveAccount(view.getActiveAc());
                restartView();
            }
            
        });
        Button helpButt = new Button("About...");
        helpButt.setOnAction((event) -> {
            doDisplayHelp();
        });
        HBox titleBox = new HBox(settingsButt, refreshObligationsButt, viewVatLiabilitiesBut, 
                viewVatPaymentsBut, manageAccountsButt, helpButt);
        titleBox.setSpacing(20);
        titleBox.setAlignment(Pos.BOTTOM_LEFT);

        // log easy access buttons
        Button copyButt = new Button("Copy Log to Clipboard");
        copyButt.setOnMouseClicked(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            String html = (String) webEngine.executeScript("document.documentElement.outerHTML");
            content.putHtml(html);
            clipboard.setContent(content);
        });
        Button printButt = new Button("Print Log");
        printButt.setOnMouseClicked(event -> {
            PrinterJob job = PrinterJob.createPrinterJob();
            // createPrinterJob returns null when no printer is available, and a cancelled dialog
            // returns false. In both cases nothing is printed.
            if (job != null && job.showPrintDialog(scene.getWindow())) {
                webEngine.print(job);
                job.endJob();
            }
        });
        Button clearButt = new Button("Clear Log Window");
        clearButt.setOnMouseClicked(event -> {
            clearLogWindow();
        });
        Button closeButt = new Button("Close");
        closeButt.setOnMouseClicked(event -> {
            stage.close();
        });
        HBox closeBar = new HBox(copyButt, printButt, clearButt, closeButt);
        closeBar.setAlignment(Pos.BASELINE_RIGHT);
        closeBar.setSpacing(15);

        VBox topPane = new VBox(obligationsTitle, obligations);
        topPane.setPadding(new Insets(10, 10, 10, 10));
        Label logLabel = new Label("Transaction Log");
        logLabel.setFont(Font.font("Verdana", FontWeight.SEMI_BOLD, 18));
        VBox bottPane = new VBox(logLabel, logAreaSP);
        bottPane.setSpacing(2);
        bottPane.setPadding(new Insets(10, 10, 10, 10));
        SplitPane splitPane1 = new SplitPane();
        splitPane1.setOrientation(Orientation.VERTICAL);
        // Two divider positions are given for a pane with only two items, so only the first, 0.35,
        // has any effect.
        splitPane1.setDividerPositions(0.35f, 0.65f);
        splitPane1.getItems().addAll(topPane, bottPane);
        // Keeps the obligations pane at a fixed height on resize, so extra space goes to the log.
        SplitPane.setResizableWithParent(topPane, Boolean.FALSE);
        VBox rootNode = new VBox(titleBox, splitPane1, closeBar);
        rootNode.setSpacing(20);
        rootNode.setPadding(new Insets(20, 20, 20, 20));

        Rectangle2D prefDim = appModel.getPreferredDimensions(800, 700);
        int w = (int) (prefDim.getWidth());
        int h = (int) (prefDim.getHeight());
        scene = new Scene(rootNode, w, h, Color.web("#666970"));

        stage.setTitle("MTD 100% VAT Free Bridge");
        stage.setScene(scene);
        stage.show();
    }
    
    /**
     * Reuses the existing widgets for the newly active account instead of building a new window.
     */
    void restartView(){
        vatModel = appModel.getActiveAccount();
        vatModel.reloadSettings();
        logModel.setStartupDetails(appModel);
        doUpdateObligations();
    }

    /**
     * Tries the stored token, then a refresh, and only then opens the interactive grant dialog.
     * The result is true only if one of these succeeds.
     */
    private boolean doGetAuthority() {
        boolean hasAuthority = vatModel.checkAuth();
        if (!hasAuthority) {
            hasAuthority = vatModel.refreshAuth();
            if (!hasAuthority) {
                String msg = "VAT authority needed (expired or never obtained). Performing grant authority procedure.";
                Logger.info(msg);
                logModel.createMessage("Grant Authority", msg);
                webEngine.loadContent(logModel.getText());
                GrantView view = new GrantView(appModel);
                view.show(stage.getX(), stage.getY());
                // The grant dialog is expected to block until it closes, so authority is checked
                // again afterwards.
                if (!vatModel.checkAuth()) {
                    msg = "Failed to get VAT Authority!";
                    Logger.info(msg);
                    logModel.appendMessage(msg);
                    webEngine.loadContent(logModel.getText());
                    return false;
                } else {
                    hasAuthority = true;
                    msg = "VAT Authority obtained";
                    Logger.info(msg);
                    logModel.appendMessage(msg);
                    webEngine.loadContent(logModel.getText());
                }
            }
        }
        return hasAuthority;
    }

    private void doUpdateObligations() {
        obligationsTitle.setText("VAT Obligations : " + vatModel.getVatPeriod());
        // The list is cleared before the authority check, so a failed check leaves the table empty
        // rather than showing stale rows.
        vatObligationEntries.clear();
        if (doGetAuthority()) {
            ObligationsResponse response = vatModel.getVatObligations();
            logModel.appendReponse(response);
            webEngine.loadContent(logModel.getText());
            vatObligationEntries.addAll(response.getObligationEntries());
        }
    }

    private void doViewVatLiabilities() {
        if (doGetAuthority()) {
            LiabilitiesResponse response = vatModel.getVatLiabilities();
            logModel.appendReponse(response);
            webEngine.loadContent(logModel.getText());
        }
    }

    private void doViewVatPayments() {
        if (doGetAuthority()) {
            PaymentsResponse response = vatModel.getVatPayments();
            logModel.appendReponse(response);
            webEngine.loadContent(logModel.getText());
        }
    }

    private void doPrepareVatReturn(int quarter, ObligationEntry oe) {
        if (doGetAuthority()) {
            // A negative quarter comes from an entry whose quarter label does not start with "Q".
            if( quarter >= 0 ){
                // Settings are reloaded so the box values read below are current.
                vatModel.reloadSettings();
                double box1 = vatModel.getCellValue(quarter, 1).doubleValue();
                double box2 = vatModel.getCellValue(quarter, 2).doubleValue();
                double box3 = vatModel.getCellValue(quarter, 3).doubleValue();
                double box4 = vatModel.getCellValue(quarter, 4).doubleValue();
                double box5 = vatModel.getCellValue(quarter, 5).doubleValue();
                // Boxes 6 to 9 are cut to whole values, so any fraction is dropped.
                long box6 = vatModel.getCellValue(quarter, 6).longValue();
                long box7 = vatModel.getCellValue(quarter, 7).longValue();
                long box8 = vatModel.getCellValue(quarter, 8).longValue();
                long box9 = vatModel.getCellValue(quarter, 9).longValue();
                VatReturn vatReturn 
                        = new VatReturn(oe.getPeriodKey(), oe.getPeriodFrom(), oe.getPeriodTo(), box1, box2, box3, 
                                        box4, box5, box6, box7, box8, box9);
                
                PrettyVatSubmitView submitVatView = new PrettyVatSubmitView(vatModel, vatReturn, quarter);
                Rectangle2D prefDim = appModel.getPreferredDimensions(800, 900);
                int w = (int) (prefDim.getWidth());
                int h = (int) (prefDim.getHeight());
                submitVatView.show(stage.getX(), stage.getY(), w, h);
                // The returned response is logged only when the user actually submitted; a cancel
                // adds a message instead.
                if( submitVatView.isSubmitted() ){
                    logModel.appendVatReturn(vatReturn, submitVatView.getReponse());
                } else {
                    logModel.createMessage("Submit VAT Return", "User cancelled the operation");
                }
            } else {
                logModel.createMessage("Submit VAT Return", "Invalid VAT year active: "+vatModel.getVatPeriod()+" for return start date "+oe.getPeriodFrom());
            }
            // Runs on both branches so the log shows either the submission or the error.
            webEngine.loadContent(logModel.getText());
        }
    }

    private void doViewFulfilledReturn(ObligationEntry oe) {
        if (doGetAuthority()) {
            ViewReturnResponse response = vatModel.getViewResponse(oe);
            logModel.appendReponse(response);
            webEngine.loadContent(logModel.getText());
            if (response.isValid()) {
                VatReturn vrt = response.getVatReturn();
                PrettyVatViewView prettyView = new PrettyVatViewView(vatModel, vrt);
                Rectangle2D prefDim = appModel.getPreferredDimensions(800, 900);
                int w = (int) (prefDim.getWidth());
                int h = (int) (prefDim.getHeight());
                prettyView.show(stage.getX(), stage.getY(), w, h);
            }
        }
    }

    private void doDisplayHelp() {
        AboutView view = new AboutView(appModel);
        view.show(stage.getX(), stage.getY());
    }

    /**
     * Create the table of VAT obligations
     *
     * @return Node
     */
    private Node createObligationNode() {
        quarterCol = new TableColumn("Quarter");
        quarterCol.setMinWidth(100);
        quarterCol.setStyle("-fx-alignment: CENTER;");
        quarterCol.setSortable(false);
        quarterCol.setCellValueFactory(
                new PropertyValueFactory<>("quarter")
        );
        TableColumn<ObligationEntry, String> periodCol = new TableColumn("Period");
        periodCol.setMinWidth(180);
        periodCol.setStyle("-fx-alignment: CENTER;");
        periodCol.setSortable(false);
        periodCol.setCellValueFactory(
                new PropertyValueFactory<>("period")
        );
        TableColumn<ObligationEntry, String> dueCol = new TableColumn("Due");
        dueCol.setMinWidth(100);
        dueCol.setStyle("-fx-alignment: CENTER;");
        dueCol.setSortable(false);
        dueCol.setCellValueFactory(
                new PropertyValueFactory<>("due")
        );
        TableColumn<ObligationEntry, String> statusCol = new TableColumn("Status");
        statusCol.setMinWidth(100);
        statusCol.setSortable(false);
        statusCol.setCellValueFactory(
                new PropertyValueFactory<>("status")
        );
        TableColumn<ObligationEntry, String> actionCol = new TableColumn("Action");
        actionCol.setSortable(false);
        actionCol.setCellValueFactory(
                new PropertyValueFactory<>("status")
        );
        // The cell's value is the status string, and it decides between a Prepare and a View
        // button. A cell is reused across rows, so the text, handler and disabled state are all
        // reset on every update.
        actionCol.setCellFactory(column -> {
            return new TableCell<ObligationEntry, String>() {
                final Button btn = new Button("");

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                        btn.setPrefWidth(80);
                        // The row's entry is looked up by index, because the cell value holds only
                        // the status.
                        ObligationEntry entry = (ObligationEntry) getTableView().getItems().get(getIndex());
                        if (item.startsWith("Unsubmitted")) {
                            String q = entry.getQuarter();
                            // Reads only the one character after "Q", so "Q3" gives 3. A label
                            // such as "Q10" would give 1.
                            int quarter = (q.startsWith("Q") ? q.charAt(1) - '0' : -1);
                            btn.setText("Prepare");
                            btn.setOnAction(event -> {
                                doPrepareVatReturn(quarter, entry);
                            });
                            // Prepare is disabled whenever the entry carries an error message.
                            // getErrMsg must not return null here.
                            btn.setDisable(!entry.getErrMsg().isEmpty());
                        } else {
                            btn.setDisable(false);
                            btn.setText("View");
                            btn.setOnAction(event -> {
                                doViewFulfilledReturn(entry);
                            });
                        }
                        setGraphic(btn);
                        setText(null);
                    }
                }
            };
        });
        TableColumn<ObligationEntry, String> errCol = new TableColumn("");
        errCol.setPrefWidth(180);
        errCol.setSortable(false);
        errCol.setCellValueFactory(
                new PropertyValueFactory<>("errMsg")
        );
        TableView<ObligationEntry> table = new TableView();
        table.setEditable(false);
        table.setItems(vatObligationEntries);
        table.getColumns().addAll(List.of(quarterCol, periodCol, dueCol, statusCol, actionCol, errCol));
        return table;
    }

    private void clearLogWindow() {
        logModel.reset();
        webEngine.loadContent(logModel.getText());
    }

}
