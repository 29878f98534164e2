package uk.co.norviria.vatfreebridge;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Shared by the tests: the user's home in a temporary folder, the stand-in started once on a free
 * loopback port with a seeded state, the settings pointed at it, and the JavaFX toolkit started.
 */
public final class TestSupport {

    static final String ACCESS_TOKEN = "seeded-access";
    static final String REFRESH_TOKEN = "seeded-refresh";
    /** The first day of the month six months ago: three quarters of the VAT year have begun. */
    public static final LocalDate YEAR_START = LocalDate.now().withDayOfMonth(1).minusMonths(6);
    public static final Path HOME;

    static {
        try {
            HOME = Files.createTempDirectory("vatfreebridge-home");
            System.setProperty("user.home", HOME.toString());
            Path state = HOME.resolve("stub-state.json");
            Files.writeString(state, "{\"accessTokens\": [\"" + ACCESS_TOKEN + "\"], \"refreshTokens\": [\"" + REFRESH_TOKEN + "\"],"
                    + " \"latest\": {\"OptionalApp\": {\"version\": \"2.0\", \"level\": \"OPTIONAL\", \"description\": \"Optional update\"},"
                    + " \"MandatoryApp\": {\"version\": \"2.0\", \"level\": \"MANDATORY\", \"description\": \"Mandatory update\"}},"
                    + " \"downtimes\": [{\"type\": \"Planned\", \"startSecs\": 1900000000, \"endSecs\": 1900003600, \"description\": \"Line1\\\\nLine2\"}],"
                    + " \"bulletin\": {\"title\": \"News\", \"uri\": \"\", \"description\": \"Bulletin text\", \"version\": 3},"
                    + " \"payments\": {\"234567847\": [{\"amount\": 50.0, \"received\": \"" + YEAR_START.plusDays(10) + "\"}]}}");
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process stub = new ProcessBuilder("python3", "stubs/hmrc_stub.py", Integer.toString(port), "--state", state.toString(),
                    "--client-id", "test-client", "--client-secret", "test-secret", "--server-token", "test-server-token")
                    .redirectErrorStream(true).redirectOutput(HOME.resolve("stub.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            waitForPort(port);
            System.setProperty("hmrc.url", "http://localhost:" + port);
            System.setProperty("updates.url", "http://localhost:" + port + "/updateCheckServer/rest/v1/");
            System.setProperty("hmrc.clientId", "test-client");
            System.setProperty("hmrc.clientSecret", "test-secret");
            System.setProperty("hmrc.serverToken", "test-server-token");
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private TestSupport() {
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The stand-in did not start");
    }

    /** Runs the call on the JavaFX thread and waits for its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get();
    }

    /** A new AppModel on an empty program folder, as on first use. */
    static AppModel freshAppModel() throws Exception {
        try (Stream<Path> files = Files.list(Util.getAppRootPath("100PcVatFreeBridge"))) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        return reloadedAppModel();
    }

    /** A new AppModel reading what the earlier ones stored, as on the next start. */
    static AppModel reloadedAppModel() {
        AppModel appModel = new AppModel(false);
        appModel.initialise();
        return appModel;
    }

    /** A stored account, as the settings make it; only the first one added is active. */
    static VatModel addAccount(AppModel appModel, String name, String vrn) {
        VatModel vatModel = VatModel.createVatModel(appModel, "");
        vatModel.setName(name);
        vatModel.setVatNumber(vrn);
        vatModel.setVatYearStartDate(YEAR_START);
        appModel.addActiveAccount(vatModel);
        return vatModel;
    }

    /** Gives the account the access token that the stand-in was seeded with. */
    static void authorise(VatModel vatModel) {
        vatModel.setOAuthResponse(new AccessTokenResponse(
                new Tokens(new BearerAccessToken(ACCESS_TOKEN, 14400, null), new RefreshToken("unused"))));
    }

    /** Clicks the node with the primary mouse button, as the user does. */
    public static void click(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /** Waits for the window with this title, opened by a dialog shown through Platform.runLater. */
    public static Stage window(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage stage = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (stage != null) {
                return stage;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException(title + " did not open");
    }
}
