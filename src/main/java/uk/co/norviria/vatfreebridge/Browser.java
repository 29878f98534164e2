/*
 * A JavaFX Region holding one WebView that fills it. The constructor registers the location
 * listener before starting the load, so the redirect cannot be missed. The listener runs on the FX
 * thread, so the window waits while the token request runs, and the stage then closes whether the
 * exchange worked, was refused or failed.
 */
package uk.co.norviria.vatfreebridge;

import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.tinylog.Logger;

/**
 * Shows HMRC's sign-in page. When the page sends the browser to the redirect URI, the code it
 * carries is exchanged for tokens for the active account, and the stage closes.
 */
public class Browser extends Region {

    private final WebView webView = new WebView();

    Browser(AppModel model, String uri, Stage stage) {
        WebEngine webEngine = webView.getEngine();
        webEngine.locationProperty().addListener((obs, oldLocation, location) -> {
            // A prefix test, because the redirect carries the code and state as query parameters
            // after the bare URI.
            if (location.startsWith(AppModel.REDIRECT_URI)) {
                // The redirect URI is never loaded, only read
                webEngine.getLoadWorker().cancel();
                exchangeCode(model, location);
                stage.close();
            }
        });
        getChildren().add(webView);
        webEngine.load(uri);
    }

    private void exchangeCode(AppModel model, String location) {
        try {
            AuthorizationResponse authResponse = AuthorizationResponse.parse(new URI(location));
            // A refusal logs the error code and stores nothing; the stage still closes, leaving
            // the account without authority.
            if (!authResponse.indicatesSuccess()) {
                Logger.info("Grant authority refused: " + authResponse.toErrorResponse().getErrorObject().getCode());
                return;
            }
            // The code must be sent with the same redirect URI as the authorize request.
            URI redirectUri = new URI(AppModel.REDIRECT_URI);
            AuthorizationCodeGrant codeGrant = new AuthorizationCodeGrant(
                    authResponse.toSuccessResponse().getAuthorizationCode(), redirectUri);
            // ClientSecretPost puts the client id and secret in the form body of the token
            // request.
            ClientSecretPost clientAuth = new ClientSecretPost(new ClientID(model.getAppClientId()),
                    new Secret(model.getAppClientSecret()));
            TokenRequest request = new TokenRequest(new URI(model.getUrl("/oauth/token")), clientAuth, codeGrant);
            TokenResponse response = TokenResponse.parse(request.toHTTPRequest().send());
            // Passed on without checking indicatesSuccess, so an error reply also reaches
            // setOAuthResponse.
            model.getActiveAccount().setOAuthResponse(response);
        } catch (URISyntaxException | IOException | ParseException ex) {
            Logger.error(ex, "Grant authority exception ");
        }
    }

    @Override
    protected void layoutChildren() {
        layoutInArea(webView, 0, 0, getWidth(), getHeight(), 0, HPos.CENTER, VPos.CENTER);
    }
}
