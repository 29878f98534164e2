package uk.co.norviria.vatfreebridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import io.mikael.urlbuilder.UrlBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javafx.scene.control.Alert;

import org.jasypt.properties.EncryptableProperties;
import org.tinylog.Logger;

import uk.co.norviria.vatfreebridge.datasources.DataSource;
import uk.co.norviria.vatfreebridge.datasources.DataSourceModel;

/**
 * HMRC VAT API interface for a single VAT account
 */
public class VatModel {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final AppModel appModel;
    // Java 11 httpclient
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build();
    // Authorisation bearer tokens
    private LocalDateTime accessExpires = LocalDateTime.MIN;
    private String vrn = "";
    /**
     * This default is kept when the properties file has no start date.
     */
    private LocalDate vatYearStartDate = LocalDate.of(2019, 4, 1);
    // tool specific properties
    private DataSourceModel dataSourceModel;
    private String accessToken = "";
    private String appRefreshToken = "";
    private String name = ""; // the business name
    private boolean flatRateScheme;
    /**
     * Has anything changed that will need to save the property file
     */
    boolean hasChanged;

    public static VatModel createVatModel(AppModel appModel, String vrn) {
        VatModel vatModel = new VatModel(appModel, vrn);
        if (!vrn.isEmpty()) {
            Logger.info("Creating Vat Model for " + vrn);
            if (!vatModel.loadAccountProperties()) {
                Logger.warn("Failed creating Vat Model for " + vrn);
                // Callers get null when the properties file for a non-empty vrn cannot be loaded.
                // An empty vrn skips loading and returns a model with an empty data source.
                vatModel = null;
            }
        }
        return vatModel;
    }

    /**
     * The check algorithm:
     * Check that the VAT number is 9 digits, spaces are ignored
     * Multiply each of the first 7 digits by a weight from 8 down to 2
     * Add the products so obtained
     * The check digits are valid if they equal 97 minus the sum modulo 97,
     * or 97 minus (the sum + 55) modulo 97
     * If either match, then it's a valid format but still may not exist
     * @param vrnStr String candidate to test
     * @return true if valid 9 digit VAT number
     */
    public static boolean checkVatNumber(String vrnStr) {
        // Only space characters are removed; any other non-digit makes the number invalid.
        vrnStr = vrnStr.replaceAll(" ", "");
        boolean valid = false;
        if (vrnStr.length() == 9) {
            int checkSum = 0;
            int lastTwoDigits = 0;
            for (int i = 0; i < 9; i++) {
                Character c = vrnStr.charAt(i);
                if (!Character.isDigit(c)) {
                    return false;
                }
                int cVal = Integer.parseInt(String.valueOf(c));
                if (i < 7) {
                    checkSum = checkSum + (8- i)*cVal;
                } else {
                    lastTwoDigits = lastTwoDigits * 10 + cVal;
                }
            }
            List<Integer> validEndings = new ArrayList<>();
            int mod97 = checkSum;
            // Repeated subtraction leaves a value from -96 to 0, so negating it gives 97 minus
            // (sum mod 97), or 0 when the sum is a multiple of 97. For example, digits 1234567
            // give 8+14+18+20+20+18+14 = 112; 112 - 97 - 97 = -82, so the ending 82 is valid.
            while (mod97 > 0) {
                mod97 = mod97 - 97;
            }
            validEndings.add(-mod97);
            // A sum that is an exact multiple of 97 accepts both 00 and 97 as check digits.
            if (mod97 == 0) {
                validEndings.add(97);
            }
            // With the +55 variant, the same digits give 112 + 55 = 167, which reduces to -27, so
            // the ending 27 is also valid. Both "123456782" and "123456727" pass.
            int mod9755 = checkSum + 55;
            while (mod9755 > 0) {
                mod9755 = mod9755 - 97;
            }
            validEndings.add(-mod9755);
            if (mod9755 == 0) {
                validEndings.add(97);
            }
            valid = validEndings.contains(lastTwoDigits);
        }
        return valid;
    }

    /**
     * Create model for the given VAT number with an empty data source
     */
    private VatModel(AppModel appModel, String vrn) {
        this.appModel = appModel;
        this.vrn = vrn;
        this.dataSourceModel = DataSource.createDataSource(new Properties());
    }

    /**
     * Check fraud Prevention Headers - uses the server token, not the user's authorisation
     *
     * @return True if the validation request completed
     */
    boolean testFraudPreventionHeaders() {
        URI uri = UrlBuilder.fromString(appModel.getUrl("/test/fraud-prevention-headers/validate"))
                .toUri();
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        addTestCommonHeaders(request);
        try {
            HttpResponse<String> response = httpClient.send(request.build(),
                    HttpResponse.BodyHandlers.ofString()
            );
            int statusCode = response.statusCode();
            String responseBody = response.body();
            Logger.info("Get FPH finished with status " + statusCode + " response " + responseBody);
            // now parse the returned data if there was a response
            JsonObject jo = DecodedResponse.parseObject(statusCode, responseBody);
            if (jo != null) {
                JsonArray obs = jo.getAsJsonArray("errors");
                if (obs != null && obs.size() > 0) {
                    for (JsonElement obJe : obs) {
                        JsonObject ob = obJe.getAsJsonObject();
                        String code = Util.getString(ob, "code");
                        String message = Util.getString(ob, "message");
                        String headers = "";
                        JsonArray obs2 = ob.getAsJsonArray("headers");
                        if (obs2 != null && obs2.size() > 0) {
                            for (JsonElement obJe2 : obs2) {
                                headers = headers + obJe2.getAsString() + " ";
                            }
                        }
                        Logger.info("Got error " + code + " " + message + " for headers " + headers);
                    }
                }
            }
        } catch (InterruptedException | IOException ex) {
            String errMsg = "Exception" + ex.getMessage();
            Logger.error(errMsg);
            return false;
        }
        // True means only that the request completed. Any errors the service reports are logged,
        // not returned.
        return true;
    }

    /**
     * get all vat obligations from the VAT year start to its end or the current date
     *
     * @return an ObligationsResponse with status
     */
    ObligationsResponse getVatObligations() {
        LocalDate from = getVatYearStart(); // vat Year Start
        LocalDate to = getVatYearEndOrNow(); // vat Year end or today
        // Equal from and to dates are rejected as well, not only reversed ones.
        if (from.isBefore(to)) { // check dates in range
            // The URL path takes digits only, so "123 4567 82" is sent as "123456782".
            URI uri = UrlBuilder.fromString(appModel.getUrl("/organisations/vat/" + digitsOnlyVrn(vrn) + "/obligations"))
                    .addParameter("from", Util.hmrcDateFormat.format(from))
                    .addParameter("to", Util.hmrcDateFormat.format(to))
                    .toUri();
            HttpRequest.Builder request = HttpRequest.newBuilder(uri);
            addCommonHeaders(request);
            try {
                HttpResponse<String> response = httpClient.send(request.build(),
                        HttpResponse.BodyHandlers.ofString()
                );
                ObligationsResponse result = new ObligationsResponse(this, response, from, to);
                if (!result.isAuthorised()) {
                    // An unauthorised reply clears the access token and its expiry, so checkAuth
                    // returns false and authorisation must be gained again before the next call.
                    accessExpires = LocalDateTime.MIN;
                    accessToken = "";
                }
                return result;
            } catch (InterruptedException | IOException ex) {
                String errMsg = "Exception" + ex.getMessage();
                Logger.error(errMsg);
                return new ObligationsResponse(errMsg, from, to);
            }
        }
        return new ObligationsResponse("Invalid interval: 'from' date is after 'to' date", from, to);
    }

    /**
     * Get view of period from prior submission
     * @param oe ObligationEntry with period and status
     * @return ViewReturnResponse
     */
    ViewReturnResponse getViewResponse(ObligationEntry oe) {
        String periodKey = oe.getPeriodKey();
        if (appModel.isTestMode()) {
            // In test mode a fixed period key replaces the entry's key, but the period dates
            // passed to the response still come from the entry.
            periodKey = "18A2";
        }
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(appModel.getUrl("/organisations/vat/" + digitsOnlyVrn(vrn) + "/returns/"
                        + URLEncoder.encode(
                                periodKey, UTF8
                        ))))
        ;
        addCommonHeaders(request);
        try {
            HttpResponse<String> response = httpClient.send(request.build(),
                    HttpResponse.BodyHandlers.ofString()
            );
            ViewReturnResponse result = new ViewReturnResponse(response, oe.getPeriodFrom(), oe.getPeriodTo());
            result.period = oe.getPeriod();
            return result;
        } catch (InterruptedException | IOException ex) {
            Logger.error("IO Exception" + ex.getMessage());
            return new ViewReturnResponse("IO Exception" + ex.getMessage());
        }
    }

    /**
     * Return liabilities for VAT Year
     * @return LiabilitiesResponse object
     */
    LiabilitiesResponse getVatLiabilities() {
        LocalDate from = getVatYearStart(); // vat Year Start
        LocalDate to = getVatYearEndOrNow(); // vat Year end or today
        if (from.isBefore(to)) {
            URI uri = UrlBuilder
                    .fromString(appModel.getUrl("/organisations/vat/" + digitsOnlyVrn(vrn) + "/liabilities"))
                    .addParameter("from", Util.hmrcDateFormat.format(from))
                    .addParameter("to", Util.hmrcDateFormat.format(to))
                    .toUri();
            HttpRequest.Builder request = HttpRequest.newBuilder(uri);
            addCommonHeaders(request);
            if (appModel.isTestMode()) {
                // The scenario header only affects the sandbox, so it is sent only in test mode.
                addTestHeader(request, "MULTIPLE_LIABILITIES");
            }
            try {
                HttpResponse<String> response = httpClient.send(request.build(),
                        HttpResponse.BodyHandlers.ofString()
                );
                return new LiabilitiesResponse(response, from, to);
            } catch (IOException | InterruptedException ex) {
                Logger.error("IO Exception" + ex.getMessage());
                return new LiabilitiesResponse("IO Exception" + ex.getMessage(), from, to);
            }
        }
        return new LiabilitiesResponse("Invalid interval: 'from' date is after 'to' date", from, to);
    }

    /**
     * get payments for the VAT year, assuming access has been authorised
     *
     * @return PaymentsResponse object
     */
    PaymentsResponse getVatPayments() {
        LocalDate from = getVatYearStart(); // vat Year Start
        LocalDate to = getVatYearEndOrNow(); // vat Year end or today
        if (from.isBefore(to)) {
            URI uri = UrlBuilder
                    .fromString(appModel.getUrl("/organisations/vat/" + digitsOnlyVrn(vrn) + "/payments"))
                    .addParameter("from", Util.hmrcDateFormat.format(from))
                    .addParameter("to", Util.hmrcDateFormat.format(to))
                    .toUri();
            HttpRequest.Builder request = HttpRequest.newBuilder(uri);
            addCommonHeaders(request);
            if (appModel.isTestMode()) {
                addTestHeader(request, "MULTIPLE_PAYMENTS");
            }
            try {
                HttpResponse<String> response = httpClient.send(request.build(),
                        HttpResponse.BodyHandlers.ofString()
                );
                return new PaymentsResponse(response, from, to);
            } catch (IOException | InterruptedException ex) {
                Logger.error("IO Exception" + ex.getMessage());
                return new PaymentsResponse("IO Exception" + ex.getMessage(), from, to);
            }
        }
        return new PaymentsResponse("Invalid interval: 'from' date is after 'to' date", from, to);
    }

    /**
     * Submit VAT Return as JSON using POST
     *
     * @param vatReturn the return to submit
     * @return SubmitReturnResponse with the outcome
     */
    SubmitReturnResponse setVatReturn(VatReturn vatReturn) {
        Gson gson = new Gson();
        // The request body is made by Gson from the VatReturn's fields, so renaming those fields
        // changes the JSON sent.
        String json = gson.toJson(vatReturn);
        HttpRequest.Builder request = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .uri(URI.create(appModel.getUrl("/organisations/vat/" + digitsOnlyVrn(vrn) + "/returns")))
                .header("Content-Type", "application/json");
        addCommonHeaders(request);
        try {
            HttpResponse<String> response = httpClient.send(request.build(),
                    HttpResponse.BodyHandlers.ofString()
            );
            return new SubmitReturnResponse(response, vatReturn.getPeriod());
        } catch (IOException | InterruptedException ex) {
            Logger.error("IO Exception" + ex.getMessage());
            return new SubmitReturnResponse("IO Exception" + ex.getMessage());
        }
    }

    /**
     * Reset authority - setting access and refresh tokens to empty strings
     */
    public void resetAuthority() {
        // accessExpires is left alone, but checkAuth fails anyway because the token is now empty.
        accessToken = "";
        appRefreshToken = "";
        hasChanged = true;
        saveAccountProperties();
    }

    boolean refreshAuth() {
        // With no stored refresh token this returns false without any network request.
        if (appRefreshToken.isEmpty()) {
            return false;
        }
        // refresh the access token
        try {
            RefreshToken refreshToken = new RefreshToken(appRefreshToken);
            AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
            ClientID clientID = new ClientID(appModel.getAppClientId());
            Secret clientSecret = new Secret(appModel.getAppClientSecret());
            ClientAuthentication clientAuth = new ClientSecretPost(clientID, clientSecret);
            URI tokenEndpoint = new URI(appModel.getUrl("/oauth/token"));
            TokenRequest request = new TokenRequest(tokenEndpoint, clientAuth, refreshTokenGrant);
            TokenResponse response = TokenResponse.parse(request.toHTTPRequest().send());
            return setOAuthResponse(response);
        } catch (URISyntaxException | IOException | ParseException ex) {
            Logger.error(ex, "OAuth Exception: ");
            // Setting the expiry to MIN makes checkAuth fail until a later refresh succeeds.
            accessExpires = LocalDateTime.MIN;
            Logger.error(ex, "Auth Refresh Exception ");
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Authorisation error...");
            alert.setHeaderText("Error :" + ex.getMessage());
            alert.setContentText("Is the Internet connected?");
            // showAndWait must run on the JavaFX application thread, so refreshAuth can only be
            // called from that thread when an exception is possible.
            alert.showAndWait();
        }
        return false;
    }

    /**
     * Set authority bearer tokens from given OAuth response and expiry dates
     *
     * @return true if authority has been gained
     */
    boolean setOAuthResponse(TokenResponse response) {
        if (!response.indicatesSuccess()) {
            // We got an error response...
            TokenErrorResponse errorResponse = response.toErrorResponse();
            Logger.info("Got errorResponse: " + errorResponse.getErrorObject().getDescription());
            return false;
        }

        AccessTokenResponse successResponse = response.toSuccessResponse();
        accessToken = successResponse.getTokens().getAccessToken().getValue();
        appRefreshToken = successResponse.getTokens().getRefreshToken().getValue();
        // The access token is treated as valid for the lifetime the token reply gives, in
        // seconds, less one minute. Only the refresh token is saved to the properties file, so a
        // freshly loaded model stays unauthorised until refreshAuth succeeds.
        accessExpires = LocalDateTime.now().plusSeconds(successResponse.getTokens().getAccessToken().getLifetime())
                .minusMinutes(1); // allow margin
        // Setting hasChanged is needed here, otherwise saveAccountProperties would skip writing
        // the new refresh token.
        hasChanged = true;
        saveAccountProperties();
        return true;
    }

    /**
     * return $Sheet$AbsoluteRef of Cell for VatReturn
     *
     */
    String getCellRangeName(int quarter, int box) {
        return dataSourceModel.getCellRangeName(quarter, box);
    }

    /**
     * return $Sheet$Ref of Cell for VatReturn
     *
     */
    String getCellRef(int quarter, int box) {
        return dataSourceModel.getCellRef(quarter, box);
    }

    /**
     * return a string value for the sheets used in data entry for HMRC message parts 1-9
     *
     */
    String getSheetRef(int quarter) {
        // A HashSet removes repeats but leaves the order of the joined names unfixed. A ref such
        // as "Sales!B4" contributes "Sales", while refs with no "!" or a leading "!" contribute
        // nothing.
        Set<String> sheets = new HashSet<String>();
        for (int i = 1; i <= 9; i++) {
            String cellRef = getCellRef(quarter, i);
            int sheetEnd = cellRef.indexOf("!");
            if (sheetEnd > 0) {
                sheets.add(cellRef.substring(0, sheetEnd));
            }
        }
        StringBuilder result = new StringBuilder();
        for (String sheet : sheets) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(sheet);
        }
        return result.toString();
    }

    /**
     * return BigDecimal value of Cell for VatReturn
     *
     */
    BigDecimal getCellValue(int quarter, int box) {
        return dataSourceModel.getCellValue(quarter, box);
    }

    /**
     * Error text for a given box, or empty if no error
     *
     * @param q   quarter
     * @param box box number
     */
    String getCellRefError(int q, int box) {
        return dataSourceModel.getCellRefError(q, box);
    }

    /**
     * Whether the data for the quarter is valid
     */
    boolean isQuarterValid(int q) {
        return dataSourceModel.isQuarterValid(q);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The flag stays set once set; renaming back to the original name does not clear it.
        this.hasChanged = this.hasChanged || ! this.name.equals(name);
        this.name = name;
    }

    public void setVatNumber(String newVrn) {
        // Comparison is done after cleaning, so re-entering the same number with stray characters
        // or outer spaces does not mark the model as changed.
        String cleanVrn = digitsAndEmbeddedSpacesVrn(newVrn);
        if (!cleanVrn.equals(this.vrn)) {
            hasChanged = true;
            this.vrn = cleanVrn;
        }
    }

    public void setVatYearStartDate(LocalDate sd) {
        hasChanged = hasChanged || !this.vatYearStartDate.equals(sd);
        this.vatYearStartDate = sd;
    }

    public boolean isFlatRateScheme() {
        return flatRateScheme;
    }

    public void setFlatRateScheme(boolean flatRateScheme) {
        hasChanged = hasChanged || this.flatRateScheme != flatRateScheme;
        this.flatRateScheme = flatRateScheme;
    }

    public DataSourceModel getDataSourceModel() {
        return dataSourceModel;
    }

    public void setDataSourceModel(DataSourceModel dataSourceModel) {
        this.hasChanged = true;
        this.dataSourceModel = dataSourceModel;
    }

    /**
     * Load Account properties from a vrn named file
     * including the refresh token and data file name
     *
     * @return true on load success
     */
    private boolean loadAccountProperties() {
        try {
            Path accountPath = appModel.getPropertyFilePath(vrn);
            Properties accountProps = new EncryptableProperties(AppModel.encryptor);
            // The data source is created from the stored properties, file name and settings
            // alike. A missing file, an unreadable value or an
            // unparsable start date all end in the catch below and return false.
            try (InputStream in = Files.newInputStream(accountPath)) {
                accountProps.load(in);
            }
            dataSourceModel = DataSource.createDataSource(accountProps);
            appRefreshToken = accountProps.getProperty("client.refreshToken", "");
            String startDate = accountProps.getProperty("company.vatYearStartDate", "");
            name = accountProps.getProperty("company.name", "");
            flatRateScheme = Boolean.parseBoolean(accountProps.getProperty("company.flatRateScheme", "false"));
            if (!startDate.isEmpty()) {
                vatYearStartDate = LocalDate.parse(startDate);
            }
            return true;
        } catch (Exception e) {
            Logger.error(e, "Properties load error : ");
        }
        return false;
    }

    /**
     * Saves Account properties to a vrn named file
     * including the refresh token and data file name and selection option
     */
    void saveAccountProperties() {
        if (hasChanged) {
            try {
                // The file is chosen by the current vrn, so after setVatNumber changes the number
                // the next save goes to a different file.
                Path accountPath = appModel.getPropertyFilePath(vrn);
                Properties props = new Properties() {
                    @Override
                    public synchronized Enumeration<Object> keys() {
                        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
                    }
                };
                // The ENC(...) wrapper marks the value so that the EncryptableProperties used in
                // loadAccountProperties decrypts it on load.
                props.setProperty("client.refreshToken", "ENC(" + AppModel.encryptor.encrypt(appRefreshToken) + ")");
                props.setProperty("company.name", name);
                props.setProperty("company.flatRateScheme", Boolean.toString(flatRateScheme));
                if (vatYearStartDate != null) {
                    props.setProperty("company.vatYearStartDate", vatYearStartDate.toString());
                }
                props.setProperty("model.quarters", Boolean.toString( isQuartersMode()));
                props.setProperty("company.inputDataFile", dataSourceModel.getFilename());
                dataSourceModel.copySettingsToProperties(props);
                try (OutputStream out = Files.newOutputStream(accountPath)) {
                    props.store(out, "100PcVatFreeBridge properties");
                }
                Logger.info("Saved account properties for account " + name);
                // The flag is cleared only after a successful store, so a failed save is tried
                // again on the next call.
                hasChanged = false;
            } catch (IOException | InvalidPathException ex) {
                Logger.error(ex, "Failed to save properties file");
            }
        }
    }

    /**
     * get the VAT registration number
     */
    public String getVatNumber() {
        return vrn;
    }

    public LocalDate getVatYearStart() {
        return vatYearStartDate;
    }

    LocalDate getVatYearEndOrNow() {
        // For example, a start of 2019-04-01 gives 2020-03-31, capped at today. A start date in
        // the future therefore yields today, which is before the start, and every date-ranged
        // request then returns the "Invalid interval" response.
        LocalDate result = vatYearStartDate.plusYears(1).minusDays(1);
        if (result.isAfter(LocalDate.now())) {
            result = LocalDate.now();
        }
        return result;
    }

    public String getDataFilename() {
        return dataSourceModel.getFilename();
    }

    boolean checkAuth() {
        // Both a non-empty token and an unexpired time are required.
        return !accessToken.isEmpty() && LocalDateTime.now().isBefore(accessExpires);
    }

    /**
     * add a minimum set of header fields
     * including those that HMRC expects, authorised with the server token
     *
     * @param request builder to add the headers to
     */
    private void addTestCommonHeaders(HttpRequest.Builder request) {
        request.header("Accept", "application/vnd.hmrc.1.0+json");
        // This uses the server token instead of the user's access token.
        request.header("Authorization", "Bearer " + appModel.getServerTokenSecret());
        addFraudPreventionHeaders(request);
        // Building the request only to log it throws if no URI has been set yet, so callers must
        // set the URI before adding headers.
        Logger.info("Preparing Request " + request.build().uri());
    }

    /**
     * add a minimum set of header fields
     * including those that HMRC expects and local settings
     *
     * @param request builder to add the headers to
     */
    private void addCommonHeaders(HttpRequest.Builder request) {
        request.header("Accept", "application/vnd.hmrc.1.0+json");
        request.header("Authorization", "Bearer " + accessToken);
        addFraudPreventionHeaders(request);
        Logger.info("Preparing Request " + request.build().uri());
    }

    /**
     * add HMRC fraud prevention headers
     */
    private void addFraudPreventionHeaders(HttpRequest.Builder request) {
        request.header("Gov-Client-Connection-Method", "DESKTOP_APP_DIRECT");
        int millisOffset = TimeZone.getDefault().getOffset(Instant.now().toEpochMilli());
        // Offsets keep their minutes, so +5:30 is sent as "UTC+05:30" and -3:30 as "UTC-03:30".
        // The offset is taken at the current instant, so daylight saving is included.
        int minutesOffset = millisOffset / (1000 * 60);
        // The sign is always printed, so an offset of 1 hour gives "UTC+01:00" and 0 gives
        // "UTC+00:00".
        String offset = String.format("UTC%s%02d:%02d", minutesOffset < 0 ? "-" : "+",
                Math.abs(minutesOffset) / 60, Math.abs(minutesOffset) % 60);
        request.header("Gov-Client-Timezone", offset);
        request.header("Gov-Client-User-Agent", appModel.getUserAgent());
        request.header("Gov-Client-Device-ID", appModel.getDeviceId());
        request.header("Gov-Client-Local-IPs-Timestamp", appModel.getLocalIPsTimestamp());
        request.header("Gov-Client-Local-IPs", appModel.getLocalIPs());
        request.header("Gov-Client-MAC-Addresses", appModel.getMacAddresses());
        request.header("Gov-Client-Screens", appModel.getClientScreens());
        request.header("Gov-Client-Window-Size", appModel.getWindowSize());
        request.header("Gov-Client-User-IDs", appModel.getUserId());
        request.header("Gov-Vendor-Version", appModel.getVendorVersion());
        request.header("Gov-Vendor-Product-Name", appModel.getAppName());
        request.header("Gov-Vendor-License-IDs", appModel.getLicenceId());
        request.header("Gov-Client-Multi-Factor", "");
    }

    /**
     * set test scenario header to get HMRC system to return specific
     * responses in the sandbox area
     *
     * @param test scenario name e.g. MULTIPLE_LIABILITIES
     */
    private void addTestHeader(HttpRequest.Builder request, String test) {
        request.header("Gov-Test-Scenario", test);
    }

    /**
     * Date range for VAT reporting period
     *
     * @return start and end dates joined by " to "
     */
    String getVatPeriod() {
        return Util.textDateFormat.format(getVatYearStart())
                + " to " + Util.textDateFormat.format(getVatYearEndOrNow());
    }

    /**
     * Find the quarter of the VAT year that contains the given date
     *
     * @param start date text
     * @return quarter 1 - 4, or -1 if not a date within the VAT year
     */
    int getQuarterForStartDate(String start) {
        LocalDate startDate = Util.getDate(start);
        // A null date, a date before the VAT year, or a date on or after the next year's start all
        // return -1.
        if (startDate == null
                || startDate.isBefore(vatYearStartDate)
                || !startDate.isBefore(vatYearStartDate.plusYears(1))) {
            return -1;
        }
        // Scanning from quarter 4 down returns the first quarter whose start is on or before the
        // date. With a start of 2019-04-01, the date 2019-08-15 falls on or after 2019-07-01,
        // giving quarter 2.
        for (int q = 4; q >= 1; q--) {
            if (!startDate.isBefore(getQuarterStartDate(q))) {
                return q;
            }
        }
        return -1; // should not get here
    }

    /**
     * calculate start of quarter rolling year
     *
     * @return if first quarter return vatYearStartDate
     */
    private LocalDate getQuarterStartDate(int q) {
        // plusMonths clamps to the month's end, so a year starting on Jan 31 has quarter 2
        // starting on Apr 30.
        return vatYearStartDate.plusMonths(3 * (q - 1));
    }

    /**
     * VRN may be same but company name different...
     */
    String getId() {
        // Including the name keeps two entries with the same VRN but different names apart.
        return name + ": " + vrn;
    }

    @Override
    public String toString() {
        return "VatModel{"
                + " name=" + name
                + ", vrn=" + vrn
                + ", hasChanged=" + hasChanged
                + "}";
    }

    boolean isQuartersMode() {
        return dataSourceModel.getDataType() == DataSource.DataSourceType.FOUR_QUARTERS;
    }

    /**
     * filter input text of VRN to extract digits only
     *
     */
    private String digitsOnlyVrn(String newVrn) {
        StringBuilder sb = new StringBuilder();
        for (char c : newVrn.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Return vrn with only digits and spaces
     */
    public static String digitsAndEmbeddedSpacesVrn(String newVrn) {
        StringBuilder sb = new StringBuilder();
        for (char c : newVrn.trim().toCharArray()) {
            if (Character.isDigit(c) || c == ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
