/*
 * Runs a JavaFX desktop app. main points the Tinylog file writer at the app folder and then
 * launches the app, and init builds the splash pane. start creates the AppModel, with test mode
 * set by a raw "--test" argument, and binds the splash to a background Task that runs the update
 * check and the HMRC status check. Those checks store their results in updateCheckResult and
 * downtime. When the task succeeds, the splash listener on the FX thread shows any error, fades
 * the splash and calls showMainStage. showMainStage reads those fields to raise alerts,
 * initialises the model and then opens the welcome view or the VAT view.
 */
package uk.co.norviria.vatfreebridge;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.tinylog.Logger;
import org.tinylog.configuration.Configuration;

/**
 * FX GUI main
 *
 */
public class MainApp extends Application {

    /**
     * Built in init, before start runs, and then bound and shown by showSplash.
     */
    private Pane splashLayout;
    private ProgressBar loadProgress;
    private Label progressText;
    private Stage mainStage;

    private static final int SPLASH_WIDTH = 676;
    private static final int SPLASH_HEIGHT = 227;

    private AppModel appModel;
    /**
     * The same version text appears in the startup log line written by main.
     */
    private final UpdateChecker updateChecker = new UpdateChecker("100PcVatFreeBridge", "1.4.10");
    /**
     * Written on the worker thread by doCheckForUpdate and read on the FX thread by showMainStage,
     * which runs only after the task has reached SUCCEEDED.
     */
    private UpdateChecker.UpdateResult updateCheckResult;
    /**
     * Stays null unless doCheckForDowntime finds a window around the current time.
     */
    private UpdateChecker.HMRCDowntime downtime;

    public static void main(String[] args) {

        //----------------------------------------------------------
        // Enable Tinylog logging as soon as possible, set the log file
        //----------------------------------------------------------
        Path logFile = Util.getAppRootPath("100PcVatFreeBridge").resolve("100PcVatFreeBridge-{date}.log");
        // Set before launch so logging during JavaFX startup already goes to the file; {date} in
        // the name is filled in by Tinylog.
        Configuration.set("writer.file", logFile.toString());
        Logger.info("100PcVatFreeBridgeversion 1.4.10 startup, logging to " + logFile);
        launch(args);
    }

    @Override
    public void init() {
        // requireNonNull fails at once with a NullPointerException if the image is missing from
        // the classpath, instead of handing null to Image.
        ImageView splash = new ImageView(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/loadingBanner.jpg"))));
        loadProgress = new ProgressBar();
        loadProgress.setPrefWidth(SPLASH_WIDTH - 20);
        progressText = new Label("Starting App . . .");
        splashLayout = new VBox();
        splashLayout.getChildren().addAll(splash, loadProgress, progressText);
        progressText.setAlignment(Pos.CENTER);
        splashLayout.setStyle(
                "-fx-padding: 5; "
                + "-fx-background-color: cornsilk; "
                + "-fx-border-width:5; "
                + "-fx-border-color: "
                + "linear-gradient("
                + "to bottom, "
                + "chocolate, "
                + "derive(chocolate, 50%)"
                + ");"
        );
        splashLayout.setEffect(new DropShadow());
    }

    @Override
    public void start(final Stage initStage) {

        // call runs off the FX thread, so it reports to the splash only through updateProgress and
        // updateMessage. Update errors are logged here, while the downtime result is returned and
        // shown later by the splash listener.
        final Task<String> startupTask = new Task<String>() {
            @Override
            protected String call() {
                updateProgress(20, 100);
                Logger.info("About to check for updates");
                updateMessage("Startup . . . Checking for updates");
                String updateErrMsg = MainApp.this.doCheckForUpdate();
                if (!updateErrMsg.isEmpty()) {
                    Logger.warn(updateErrMsg);
                }
                updateProgress(50, 100);
                updateMessage("Startup . . . Checking HMRC status");
                String downtimeErrMsg = MainApp.this.doCheckForDowntime();
                updateProgress(80, 100);
                updateMessage("Startup . . . Loading accounts");
                updateMessage("Complete.");
                return downtimeErrMsg;
            }
        };

        Application.Parameters args = getParameters();
        boolean testMode = args.getRaw().contains("--test");
        appModel = new AppModel(testMode);

        // The bindings and the state listener are attached before the worker thread is started.
        showSplash(
                initStage, startupTask, this::showMainStage
        );
        new Thread(startupTask).start();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // mainStage is null if the app exits before showMainStage ran; About is then not shown.
        if (!appModel.isStopNagging() && mainStage != null) {
            AboutView aboutView = new AboutView(appModel);
            aboutView.show(mainStage.getX(), mainStage.getY());
        }
    }

    /**
     * Runs on the FX thread from the splash listener. The steps are: update alert, downtime alert,
     * model initialisation, then either the welcome view or the bulletin and period checks, and
     * finally the VAT view. Any exception is logged and shown as an alert, and the main stage is
     * then not shown.
     */
    private void showMainStage() {
        try {
            mainStage = new Stage(StageStyle.DECORATED);
            mainStage.setTitle("100PcVatFreeBridge");
            mainStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/100PcVatFreeBridge16.png"))));
            mainStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/100PcVatFreeBridge32.png"))));
            mainStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/100PcVatFreeBridge64.png"))));
            mainStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/100PcVatFreeBridge256.png"))));
            // Check for updates here
            if (updateCheckResult.isObsolete()) {
                boolean mandatory = updateCheckResult.isMandatory();
                Alert alert;
                if (mandatory) {
                    alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Update available...");
                    alert.setHeaderText("A mandatory app update is required...\n\n"
                            + updateCheckResult.getDescription());
                } else {
                    alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Update available...");
                    alert.setHeaderText("An optional app update is available...\n\n"
                            + updateCheckResult.getDescription());
                }
                Hyperlink norviriaLink = new Hyperlink("100PcVatFreeBridge Web page");
                norviriaLink.setOnAction(event -> {
                    Util.browseUrl("https://www.vendor-site.example/100PcVatFreeBridge.html");
                });
                HBox node = new HBox(
                        new Label("Latest version can be downloaded from "), norviriaLink);
                alert.getDialogPane().setContent(node);
                alert.setResizable(true);
                alert.showAndWait();
                // A mandatory update ends the process with status -1 after the alert is closed,
                // before the model is initialised.
                if (mandatory) {
                    System.exit(-1);
                }
            }
            if (downtime != null) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("HMRC MTD VAT Service Warning...");
                StringBuilder sb = new StringBuilder();
                sb.append(downtime.getType()).append(": From ")
                        .append(Util.textDateTimeFormat.format(downtime.getStart()))
                        .append(" until ").append(Util.textDateTimeFormat.format(downtime.getEnd()));
                alert.setHeaderText(sb.toString());
                HBox node = new HBox(
                        new Label(downtime.getDescription()));
                alert.getDialogPane().setContent(node);
                alert.setResizable(true);
                alert.showAndWait();
            }
            // Must come before the isEmpty check and the account reads below.
            appModel.initialise();
            if (appModel.isEmpty()) {
                WelcomeView welcomeView = new WelcomeView(appModel);
                welcomeView.show();
            } else { // Check for bulletins
                // getBulletinData is given the last-read version, and a null result means no
                // bulletin dialog is shown.
                int versionRead = appModel.getLastReadBulletinVersion();
                UpdateChecker.InfoLinkData bulletin = appModel.getBulletinData(versionRead);
                if (bulletin != null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(bulletin.getInfoTitle());
                    alert.setHeaderText(bulletin.getInfoDescription());
                    //-----------------------------------------------------
                    // This is a dont show again for THIS bulletin only
                    //-----------------------------------------------------
                    GridPane grid = new GridPane();
                    grid.setVgap(20);
                    int row = 0;
                    // The link row is added only for a non-empty URI, so the checkbox goes to row
                    // 1 when a link is present and to row 0 otherwise.
                    if (!bulletin.getInfoURI().isEmpty()) {
                        Hyperlink hLink = new Hyperlink(bulletin.getInfoURI());
                        hLink.setOnAction(event -> {
                            Util.browseUrl(bulletin.getInfoURI());
                        });
                        grid.add(new Label("More information : "), 0, row);
                        grid.add(hLink, 1, row);
                        row++;
                    }
                    CheckBox cb = new CheckBox("Don't show me again");
                    grid.add(cb, 1, row);
                    alert.getDialogPane().setContent(grid);
                    alert.setResizable(true);
                    alert.showAndWait();
                    // Only a ticked box stores this bulletin's own version as the last read
                    // version.
                    if (cb.isSelected()) {
                        appModel.saveLastReadBulletinVersion(bulletin.getInfoVersion());
                    }
                }
                VatModel vatModel = appModel.getActiveAccount();
                if (vatModel != null) {
                    LocalDate endDate = vatModel.getVatYearEndOrNow();
                    // For example, a year end of 31 March plus 37 days gives 7 May; isBefore is
                    // strict, so the warning first shows on 8 May.
                    if (endDate.plusDays(37).isBefore(LocalDate.now())) {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("App VAT Period Check");
                        alert.setHeaderText("The App VAT setting for date interval does not include the current date");
                        Node node = new Label("Please update the VAT start month / year setting if you want data for the current year");
                        alert.getDialogPane().setContent(node);
                        alert.setResizable(true);
                        alert.showAndWait();
                    }
                }
            }
            // Checked again after the welcome view has closed; if the model is still empty, the
            // unshown main stage is closed and the view is skipped.
            if (appModel.isEmpty()) {
                mainStage.close();
                return;
            }
            VatView view = new VatView();
            view.show(appModel, mainStage);
        } catch (Exception ex) {
            Logger.error(ex, "Exception");
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Startup Error...");
            alert.setHeaderText("Exception " + ex.getMessage());
            alert.setContentText("Program function may be limited");
            alert.setResizable(true);
            alert.showAndWait();
        }
    }

    /**
     * The splash label and bar follow the task's message and progress, and the listener below runs
     * on the FX thread.
     */
    private void showSplash(final Stage initStage, Task<String> task,
            InitCompletionHandler initCompletionHandler) {

        progressText.textProperty().bind(task.messageProperty());
        loadProgress.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener((ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // The value is the string returned by call, and an empty string means no error.
                String errMsg = task.getValue();
                if (!errMsg.isEmpty()) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Startup Error...");
                    alert.setHeaderText(errMsg);
                    alert.setContentText("Program function may be limited");
                    alert.setResizable(true);
                    alert.showAndWait();
                }
                // The bar must be unbound first, because setting a bound property throws an
                // exception.
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                // The splash hides only after the fade, but complete() is called right after play
                // starts, so the main stage opens while the splash is still fading.
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                fadeSplash.play();
                initCompletionHandler.complete();
            } else if (newState == Worker.State.FAILED) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Fatal Startup Error...");
                alert.setHeaderText("Worker failed!");
                alert.setContentText("Program will exit");
                alert.setResizable(true);
                alert.showAndWait();
                // A failed task ends the process with status -1 once the alert has been dismissed.
                System.exit(-1);
            }

        });

        // A transparent fill and the TRANSPARENT stage style leave only the bordered VBox and its
        // drop shadow visible.
        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.setScene(splashScene);
        // Centres the splash on the primary screen. On a 1920x1080 screen at the origin, X is 960
        // - 338 = 622 (integer division) and Y is 540 - 113.5 = 426.5.
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2.0);
        // initStyle must be called before the stage is first shown.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.setAlwaysOnTop(true);

        initStage.show();
    }

    /**
     * Keeps the full result in the field and returns its description only when the check reports
     * an error.
     */
    private String doCheckForUpdate() {
        updateCheckResult = updateChecker.checkForUpdate();
        if (updateCheckResult.isError()) {
            return updateCheckResult.getDescription();
        }
        return "";
    }

    /**
     * Takes the first window that contains now once it is widened by one hour on each side. For
     * example, 02:00 to 04:00 matches after 01:00 and before 05:00. With no match, downtime keeps
     * its earlier value, and the method always returns an empty string.
     */
    private String doCheckForDowntime() {

        List<UpdateChecker.HMRCDowntime> downtimes = updateChecker.getHMRCStatus();
        for (UpdateChecker.HMRCDowntime d : downtimes) {
            if (d.getStart().minusHours(1).isBefore(LocalDateTime.now())
                    && d.getEnd().plusHours(1).isAfter(LocalDateTime.now())) { // Downtime
                downtime = d;
                break;
            }
        }
        return "";
    }

    /**
     * Called by the splash listener once the startup task succeeds; start passes
     * this::showMainStage.
     */
    public interface InitCompletionHandler {

        void complete();
    }
}
