package uk.co.norviria.vatfreebridge;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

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
 * JavaFX app. A splash runs while a background task checks for updates and service downtime, then
 * the main window is built on the FX thread.
 */
public class MainApp extends Application {
    private Pane splashLayout;
    private ProgressBar loadProgress;
    private Label progressText;
    private Stage mainStage;
    /**
     * Splash size in pixels. It centres the splash and sets the progress bar to 656 px (676 - 20).
     */
    private static final int SPLASH_WIDTH = 676;
    private static final int SPLASH_HEIGHT = 227;
    
    private AppModel appModel;
    
    private UpdateChecker updateChecker = new UpdateChecker ("100PcVatFreeBridge", "1.3.6");
    private UpdateChecker.UpdateResult updateCheckResult;
    
    private UpdateChecker.HMRCDowntime downtime;

    public static void main(String[] args) throws Exception {
        // tinylog replaces {date} in the file name. The writer must be configured before the first
        // Logger call, because tinylog fixes its configuration once logging starts.
        Path logFile = Util.getAppRootPath("100PcVatFreeBridge")
                .resolve("100PcVatFreeBridge" + "-{date}.log");
        Configuration.set("writer.file", logFile.toString());
        Logger.info("100PcVatFreeBridge" + "version " + "1.3.6" + " startup, logging to " + logFile.toString());
        launch(args);
    }

    /**
     * Runs on the launcher thread before start, so it only builds the splash nodes. The stage
     * comes later.
     */
    @Override
    public void init() {
        ImageView splash = new ImageView(new Image(
                getClass().getResourceAsStream("/images/loadingBanner.jpg")
        ));
        loadProgress = new ProgressBar();
        loadProgress.setPrefWidth(SPLASH_WIDTH - 20);
        progressText = new Label("Starting App . . .");
        splashLayout = new VBox();
        splashLayout.getChildren().addAll(splash, loadProgress, progressText);
        progressText.setAlignment(Pos.CENTER);
        splashLayout.setStyle(
                "-fx-padding: 5; " +
                "-fx-background-color: cornsilk; " +
                "-fx-border-width:5; " +
                "-fx-border-color: " +
                        "linear-gradient(" +
                        "to bottom, " +
                        "chocolate, " +
                        "derive(chocolate, 50%)" +
                        ");"
        );
        splashLayout.setEffect(new DropShadow());
    }

    @Override
    public void start(final Stage initStage) throws Exception {
        // A Task is used to get off the UI thread
        final Task<String> startupTask = new Task<String>() {
            @Override
            protected String call() {
                updateProgress(20, 100);
                Logger.info("About to check for updates");
                updateMessage("Startup . . . Checking for updates");         
                String errMsg = doCheckForUpdate();

                updateProgress(50, 100);
                updateMessage("Startup . . . Checking HMRC status");         
                errMsg += doCheckForDowntime();
              
                updateProgress(80, 100);
                updateMessage("Startup . . . Loading accounts");
                updateMessage("Complete.");
                
                return errMsg;
            }
        };
        
        Application.Parameters args = getParameters();
        // "--test" anywhere in the raw arguments puts the model in test mode.
        boolean testMode = args.getRaw().contains("--test");

        appModel = new AppModel(testMode);
        // The state listener is attached inside showSplash before the thread starts, so SUCCEEDED
        // cannot be missed.
        showSplash (
                initStage,
                startupTask,
                () -> showMainStage()
        );
        new Thread(startupTask).start();
    }
    
    @Override
    public void stop() throws Exception {
        super.stop();
        // Shows the About view at the main window's position unless nagging has been switched off.
        if (!appModel.isStopNagging()){
            AboutView aboutView = new AboutView (appModel);
            aboutView.show (mainStage.getX(), mainStage.getY());
        }
    }
    
    /**
     * Called on the FX thread after the task succeeds. The order is: update alert, downtime alert,
     * model initialise, welcome or bulletin and period checks, then the main view.
     */
    private void showMainStage() {
       try {
           
            mainStage = new Stage(StageStyle.DECORATED);
            mainStage.setTitle("100PcVatFreeBridge");         
            mainStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/100PcVatFreeBridge16.png"))); 
            mainStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/100PcVatFreeBridge32.png"))); 
            mainStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/100PcVatFreeBridge64.png"))); 
            mainStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/100PcVatFreeBridge256.png"))); 
               
            //Application has been tested for obsolescence
            if (updateCheckResult.isObsolete()) {
                boolean mandatory = updateCheckResult.isMandatory();
                Alert alert;
                if (mandatory) {
                    alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Update available...");
                    alert.setHeaderText(
                            "A mandatory app update is required..."
                            + "\n\n" + updateCheckResult.getDescription());
                } else {
                    alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Update available...");
                    alert.setHeaderText(
                            "An optional app update is available..."
                            + "\n\n" + updateCheckResult.getDescription());
                }
                Hyperlink norviriaLink = new Hyperlink("100PcVatFreeBridge" + " Web page");
                norviriaLink.setOnAction(event -> {
                    Util.browseUrl("https://www.vendor.example/download.html");
                });
             
                HBox node = new HBox (new Label ("Latest version can be downloaded from "), norviriaLink);
                alert.getDialogPane().setContent(node);
                alert.showAndWait();
                // A mandatory update exits with -1 once the alert is dismissed. An optional one
                // lets startup continue.
                if (mandatory){
                    System.exit (-1);
                }
            }

            if (downtime != null) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("HMRC MTD VAT Service Warning...");
                StringBuilder sb = new StringBuilder (downtime.getType());
                sb.append(": From ").append( Util.textDateTimeFormat.format(downtime.getStart()));
                sb.append(" until ").append(Util.textDateTimeFormat.format(downtime.getEnd()));
                alert.setHeaderText(sb.toString());
                HBox node = new HBox (new Label (downtime.getDescription()));
                alert.getDialogPane().setContent(node);
                alert.showAndWait();    
            }
            
            // Accounts are loaded here on the FX thread, not in the startup task.
            appModel.initialise();
            
            if (appModel.isEmpty()){
                WelcomeView welcomeView = new WelcomeView (appModel);
                welcomeView.show();
            } else {
            
                //Check if HMRC information bulletin available for display
                int versionRead = appModel.getLastReadBulletinVersion();
                UpdateChecker.InfoLinkData bulletin = appModel.getBulletinData(versionRead);
                if (bulletin != null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(bulletin.getInfoTitle());
                    alert.setHeaderText(bulletin.getInfoDescription());
                    GridPane grid = new GridPane();
                    grid.setVgap(20);
                    int row = 0;
                    // The link row is added only for a non-empty URI. The checkbox then lands on
                    // row 1 instead of row 0.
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
                    alert.showAndWait();

                    // The version is saved only when ticked, so an unticked bulletin shows again
                    // on the next start.
                    if (cb.isSelected()) {
                        appModel.saveLastReadBulletinVersion(bulletin.getInfoVersion());
                    }
                }
                
                //Warn if the configured VAT year no longer covers the current date
                VatModel vatModel = appModel.getActiveAccount();
                if (vatModel != null) {
                    LocalDate endDate = vatModel.getVatYearEndOrNow();
                    // Warns once today is more than 37 days past the year end. For example, an end
                    // of 31 March warns from 8 May.
                    if (endDate.plusDays(37).isBefore(LocalDate.now())) {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("App VAT Period Check");
                        alert.setHeaderText("The App VAT setting for date interval does not include the current date");
                        Node node = new Label("Please update the VAT start month / year setting if you want data for the current year");
                        alert.getDialogPane().setContent(node);
                        alert.showAndWait();
                    }
                }
            }
            
            //Check if there is any data to view
            if (appModel.isEmpty()){
                mainStage.close();
                return;
            }
            
            VatView view = new VatView();
            view.show(appModel, mainStage);
            
        }
        catch (Exception ex){
            // Any failure is only logged, so the main window may never appear.
            Logger.error(ex, "Exception");
        }
    }
    
    private void showSplash(final Stage initStage, 
                            Task<String> task, 
                            InitCompletionHandler initCompletionHandler) {
        progressText.textProperty().bind(task.messageProperty());
        loadProgress.progressProperty().bind(task.progressProperty());
              
        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                String errMsg = task.getValue();
                if (!errMsg.isEmpty()){
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Startup Error...");
                    alert.setHeaderText(errMsg);
                    alert.setContentText("Program function may be limited");
                    alert.showAndWait();
                }  
                
                //Application can now continue
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(event -> initStage.hide());
                fadeSplash.play();
                // Called at once, so the main stage is built while the splash fades over 1.2 s.
                initCompletionHandler.complete();
            } else {
                // FAILED exits the program. Other states, such as CANCELLED, are ignored.
                if (newState == Worker.State.FAILED) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Fatal Startup Error...");
                    alert.setHeaderText("Worker failed!");
                    alert.setContentText("Program will exit");
                    alert.showAndWait();
                    System.exit(-1);
                }
            }
        });

        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.setScene(splashScene);
        // Centres on the primary screen. For a 1920 x 1080 screen: x = 960 - 338 = 622, y = 540 -
        // 113 = 427.
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        // The stage style must be set before the first show.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.setAlwaysOnTop(true);
        initStage.show();
    }

    public interface InitCompletionHandler {
        public void complete();
    }
    
    
    private String doCheckForUpdate() {
        //Check if Application is obsolete
        updateCheckResult = updateChecker.checkForUpdate();
        if (updateCheckResult.isError()) {
            return updateCheckResult.getDescription();
        }   
        return "";
    }
    
    private String doCheckForDowntime() {
        // Only the first downtime whose window, widened by an hour on each side, contains now is
        // kept. For example, 02:00–04:00 matches from 01:00 to 05:00. This always returns "", so
        // downtime never counts as a startup error.
        List<UpdateChecker.HMRCDowntime> downtimes = updateChecker.getHMRCStatus();
                      
        for (UpdateChecker.HMRCDowntime d : downtimes){
           if (d.getStart().minusHours(1).isBefore(LocalDateTime.now())&&
               d.getEnd().plusHours(1).isAfter(LocalDateTime.now())){
                downtime = d;
                break;
            }
        }
        return "";
    }    

}
