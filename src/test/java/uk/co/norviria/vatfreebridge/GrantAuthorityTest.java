/*
 * Runs the Browser against the sign-in page from getAuthRequestLocationUri and checks how the
 * result lands on the account. A grant leaves the account authorised, with its refresh token
 * stored encrypted, and a refusal leaves it unauthorised. After a reload a stored refresh token
 * restores authority, until resetAuthority clears it.
 */
package uk.co.norviria.vatfreebridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.norviria.vatfreebridge.TestSupport.addAccount;
import static uk.co.norviria.vatfreebridge.TestSupport.freshAppModel;
import static uk.co.norviria.vatfreebridge.TestSupport.fx;
import static uk.co.norviria.vatfreebridge.TestSupport.reloadedAppModel;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.nio.file.Files;

import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class GrantAuthorityTest {

    /** Opens the sign-in page in the Browser, presses the button and waits for the stage to close. */
    private static void signIn(AppModel appModel, String buttonId) throws Exception {
        // The stage and the Browser are made on the FX thread, as JavaFX requires.
        Stage stage = fx(Stage::new);
        Browser browser = fx(() -> {
            Browser b = new Browser(appModel, appModel.getAuthRequestLocationUri("read:vat write:vat"), stage);
            stage.setScene(new Scene(b, 600, 400));
            stage.show();
            return b;
        });
        WebView webView = (WebView) browser.getChildrenUnmodifiable().get(0);
        // Waits up to 200 × 50 ms, about 10 seconds, for the page to finish loading before
        // clicking.
        for (int i = 0; i < 200 && fx(() -> webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED); i++) {
            Thread.sleep(50);
        }
        // Clicks the page element with the given id, as a user would press the grant or deny
        // button.
        fx(() -> webView.getEngine().executeScript("document.getElementById('" + buttonId + "').click()"));
        // Browser closes the stage once the redirect is handled, so a stage still showing after
        // about 10 seconds fails the assertion.
        for (int i = 0; i < 200 && fx(stage::isShowing); i++) {
            Thread.sleep(50);
        }
        assertFalse(fx(stage::isShowing));
    }

    @Test
    void grantingAuthorityKeepsAnEncryptedRefreshToken() throws Exception {
        AppModel appModel = freshAppModel();
        VatModel vatModel = addAccount(appModel, "Alpha", "123456782");
        assertFalse(vatModel.checkAuth());
        signIn(appModel, "grant");
        assertTrue(vatModel.checkAuth());
        // The refresh token must appear in the account file only in its ENC(...) wrapped,
        // encrypted form.
        assertTrue(Files.readString(appModel.getPropertyFilePath("123456782")).contains("client.refreshToken=ENC("));
    }

    @Test
    void refusedGrantLeavesTheAccountUnauthorised() throws Exception {
        AppModel appModel = freshAppModel();
        VatModel vatModel = addAccount(appModel, "Alpha", "123456782");
        signIn(appModel, "deny");
        assertFalse(vatModel.checkAuth());
    }

    @Test
    void laterStartsRefreshTheTokenUntilLoginIsReset() throws Exception {
        AppModel appModel = freshAppModel();
        VatModel vatModel = addAccount(appModel, "Alpha", "123456782");
        vatModel.setOAuthResponse(new AccessTokenResponse(
                new Tokens(new BearerAccessToken("old-access", 1, null), new RefreshToken(TestSupport.REFRESH_TOKEN))));
        // the access token lasts only as long as the token reply says
        assertFalse(vatModel.checkAuth());

        // After a reload the access token no longer counts, and refreshAuth must restore authority
        // from the stored refresh token.
        VatModel restarted = reloadedAppModel().getActiveAccount();
        assertFalse(restarted.checkAuth());
        assertTrue(restarted.refreshAuth());
        assertTrue(restarted.checkAuth());

        // resetAuthority must also drop the saved token, since a later reload can no longer
        // refresh.
        restarted.resetAuthority();
        assertFalse(restarted.checkAuth());
        assertFalse(reloadedAppModel().getActiveAccount().refreshAuth());
    }
}
