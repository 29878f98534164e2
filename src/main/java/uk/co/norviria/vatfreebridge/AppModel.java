/*
 * Keeps the stored VAT accounts, which one is active, and the program's own settings file, and
 * supplies the URLs, client credentials and fraud prevention header values that the HMRC calls
 * use. initialise must run before the accounts are read: it loads the settings, creates a device
 * id on first run and builds a VatModel from each account file in the data folder. Settings
 * changes are written to disk at once through saveAppProperties, while account changes go through
 * each VatModel's own save.
 */
package uk.co.norviria.vatfreebridge;

import io.mikael.urlbuilder.UrlBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.tinylog.Logger;

/**
 * The application model: the stored accounts and the active one, the program's own state, and
 * the settings and values that the HMRC calls need.
 */
public class AppModel {

    private static final String APP_NAME = "100PcVatFreeBridge";
    private static final String VERSION = "1.4.10";
    /**
     * Account files are named ACCOUNT_PREFIX + VAT number + ACCOUNT_SUFFIX; the settings file
     * shares the suffix but not the prefix, so initialise passes over it.
     */
    private static final String ACCOUNT_PREFIX = "VAT_";
    private static final String ACCOUNT_SUFFIX = ".properties";
    /**
     * HMRC sends the browser here after the user grants or refuses authority; Browser catches it
     * without loading it.
     */
    static final String REDIRECT_URI = "http://localhost/grant";

    /**
     * Encrypts the refresh token kept in each account file.
     */
    static final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

    static {
        // The password is the OS user name joined to the app name, so a refresh token written
        // under one user name can only be read back by runs under the same user name.
        encryptor.setPassword(System.getProperty("user.name") + "@" + APP_NAME);
    }

    private final boolean testMode;
    private final Properties appProps = new Properties();
    private final List<VatModel> accounts = new ArrayList<>();
    private VatModel activeAccount;
    private final UpdateChecker updateChecker = new UpdateChecker(APP_NAME, VERSION);
    private final SystemInfoModel systemInfo = new SystemInfoModel();
    /**
     * Read once for each AppModel, so getLocalIPs and getLocalIPsTimestamp report this snapshot
     * and the moment it was taken, not the current state.
     */
    private final List<String> localIPs = systemInfo.getLocalIPAddresses();
    private final Instant localIPsTime = Instant.now();

    public AppModel(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Loads the program's state and every stored account; the active account is the one saved
     * last, or the first found.
     */
    void initialise() {
        Path root = Util.getAppRootPath(APP_NAME);
        Path appFile = root.resolve(APP_NAME + ACCOUNT_SUFFIX);
        if (Files.exists(appFile)) {
            try (InputStream in = Files.newInputStream(appFile)) {
                appProps.load(in);
            } catch (IOException ex) {
                Logger.error(ex, "Failed to load " + appFile);
            }
        }
        // The device id is made once and kept in the settings file, so it, and the licence id
        // hashed from it, stay the same across runs.
        if (appProps.getProperty("app.deviceId", "").isEmpty()) {
            appProps.setProperty("app.deviceId", UUID.randomUUID().toString());
            saveAppProperties();
        }
        accounts.clear();
        activeAccount = null;
        try (Stream<Path> files = Files.list(root)) {
            for (Path file : files.collect(Collectors.toList())) {
                String fileName = file.getFileName().toString();
                if (fileName.startsWith(ACCOUNT_PREFIX) && fileName.endsWith(ACCOUNT_SUFFIX)) {
                    // E.g. the file VAT_234 567 847.properties gives the VAT number 234 567 847,
                    // spaces kept.
                    String vrn = fileName.substring(ACCOUNT_PREFIX.length(), fileName.length() - ACCOUNT_SUFFIX.length());
                    VatModel vatModel = VatModel.createVatModel(this, vrn);
                    if (vatModel != null) {
                        accounts.add(vatModel);
                    }
                }
            }
        } catch (IOException ex) {
            Logger.error(ex, "Failed to read accounts from " + root);
        }
        String activeVrn = appProps.getProperty("app.activeAccount", "");
        for (VatModel vatModel : accounts) {
            // The first account is taken at once and then replaced by the one whose VAT number
            // matches the saved choice: with accounts A, B, C and B saved the result is B, and
            // with no match it stays A.
            if (activeAccount == null || vatModel.getVatNumber().equals(activeVrn)) {
                activeAccount = vatModel;
            }
        }
    }

    private void saveAppProperties() {
        Path appFile = Util.getAppRootPath(APP_NAME).resolve(APP_NAME + ACCOUNT_SUFFIX);
        // The whole settings file is rewritten on every save; a write failure is only logged and
        // the value in memory stays changed.
        try (OutputStream out = Files.newOutputStream(appFile)) {
            appProps.store(out, APP_NAME + " state");
        } catch (IOException ex) {
            Logger.error(ex, "Failed to save " + appFile);
        }
    }

    Path getPropertyFilePath(String vrn) {
        return Util.getAppRootPath(APP_NAME).resolve(ACCOUNT_PREFIX + vrn + ACCOUNT_SUFFIX);
    }

    boolean isEmpty() {
        return accounts.isEmpty();
    }

    /**
     * The active account; with no account yet a blank one, for the first use settings.
     */
    VatModel getActiveAccount() {
        // The blank account is not added to the list, so isEmpty stays true and getAccounts stays
        // empty until it is stored.
        if (activeAccount == null) {
            activeAccount = VatModel.createVatModel(this, "");
        }
        return activeAccount;
    }

    String getActiveId() {
        return getActiveAccount().getId();
    }

    /**
     * Makes the account active, in place of the stored account with the same VAT number.
     */
    void setActiveAccount(VatModel vatModel) {
        // Matching is on the exact VAT number text; the new object goes to the end of the list,
        // and the choice is saved so initialise picks it again.
        accounts.removeIf(ac -> ac.getVatNumber().equals(vatModel.getVatNumber()));
        accounts.add(vatModel);
        activeAccount = vatModel;
        appProps.setProperty("app.activeAccount", vatModel.getVatNumber());
        saveAppProperties();
    }

    /**
     * Stores the account. Only the first account, at first use, becomes active here; later ones
     * become active when the user selects them in ManageAccountsView.
     */
    void addActiveAccount(VatModel vatModel) {
        if (accounts.isEmpty()) {
            setActiveAccount(vatModel);
        } else {
            accounts.add(vatModel);
        }
        vatModel.hasChanged = true;
        vatModel.saveAccountProperties();
    }

    void deleteAccount(String vrn) {
        accounts.removeIf(ac -> ac.getVatNumber().equals(vrn));
        try {
            Files.deleteIfExists(getPropertyFilePath(vrn));
        } catch (IOException ex) {
            Logger.error(ex, "Failed to delete account " + vrn);
        }
        // If the deleted account was active, the first remaining one becomes active and is saved
        // as the choice; with none left the active account stays null, so the next
        // getActiveAccount gives a blank one.
        if (activeAccount != null && activeAccount.getVatNumber().equals(vrn)) {
            activeAccount = null;
            if (!accounts.isEmpty()) {
                setActiveAccount(accounts.get(0));
            }
        }
    }

    List<ManageAccountsView.VatTableEntry> getAccounts() {
        // A new list on each call, in stored order, so changing it does not touch the accounts.
        List<ManageAccountsView.VatTableEntry> result = new ArrayList<>();
        for (VatModel vatModel : accounts) {
            result.add(new ManageAccountsView.VatTableEntry(vatModel.getName(), vatModel.getVatNumber()));
        }
        return result;
    }

    /**
     * True when no stored account has this VAT number, whatever its spaces.
     */
    public boolean isNewAccount(String vrn) {
        // E.g. 2345 678 47 and a stored 234 567 847 both become 234567847, so the number is not
        // new.
        String digits = vrn.replace(" ", "");
        return accounts.stream().noneMatch(ac -> ac.getVatNumber().replace(" ", "").equals(digits));
    }

    void saveActiveAccountProperties() {
        getActiveAccount().saveAccountProperties();
    }

    boolean isTestMode() {
        return testMode;
    }

    String getVersion() {
        return VERSION;
    }

    String getAppName() {
        return APP_NAME;
    }

    int getLastReadBulletinVersion() {
        return Integer.parseInt(appProps.getProperty("app.lastReadBulletinVersion", "0"));
    }

    void saveLastReadBulletinVersion(int version) {
        appProps.setProperty("app.lastReadBulletinVersion", Integer.toString(version));
        saveAppProperties();
    }

    /**
     * The update server's bulletin, or null when there is none newer than the version read.
     */
    UpdateChecker.InfoLinkData getBulletinData(int versionRead) {
        UpdateChecker.InfoLinkData bulletin = updateChecker.getInfoLinkData("bulletin/");
        // E.g. with a bulletin of version 3, versionRead 0 or 2 returns it and versionRead 3
        // returns null; a null reply from the update checker also gives null.
        return bulletin != null && bulletin.getInfoVersion() > versionRead ? bulletin : null;
    }

    boolean isStopNagging() {
        return Boolean.parseBoolean(appProps.getProperty("app.stopNagging", "false"));
    }

    void setStopNagging(boolean stopNagging) {
        appProps.setProperty("app.stopNagging", Boolean.toString(stopNagging));
        saveAppProperties();
    }

    /**
     * The asked size, shrunk to fit the primary screen.
     */
    Rectangle2D getPreferredDimensions(double w, double h) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The rectangle always starts at 0,0; e.g. 2000 by 900 asked on visual bounds of 1920 by
        // 1040 gives 1920 by 900.
        return new Rectangle2D(0, 0, Math.min(w, bounds.getWidth()), Math.min(h, bounds.getHeight()));
    }

    String getUrl(String path) {
        // The hmrc.url system property, when set, takes the place of the test or live host chosen
        // by testMode; path is appended as is, e.g. /oauth/token.
        String defaultUrl = testMode ? "https://test-api.service.hmrc.gov.uk" : "https://api.service.hmrc.gov.uk";
        return System.getProperty("hmrc.url", defaultUrl) + path;
    }

    String getAppClientId() {
        return System.getProperty("hmrc.clientId", "");
    }

    String getAppClientSecret() {
        return System.getProperty("hmrc.clientSecret", "");
    }

    String getServerTokenSecret() {
        return System.getProperty("hmrc.serverToken", "");
    }

    String getAuthRequestLocationUri(String scope) {
        // scope is a space-separated list such as read:vat write:vat, and the answer comes back to
        // REDIRECT_URI, where Browser watches for it; each call makes a fresh random state.
        return UrlBuilder.fromString(getUrl("/oauth/authorize"))
                .addParameter("response_type", "code")
                .addParameter("client_id", getAppClientId())
                .addParameter("scope", scope)
                .addParameter("redirect_uri", REDIRECT_URI)
                .addParameter("state", UUID.randomUUID().toString())
                .toString();
    }

    // <editor-fold defaultstate="collapsed" desc=" Fraud prevention header values">
    private static String encode(String value) {
        // Form encoding in UTF-8: a space becomes + and other reserved characters become %XX, e.g.
        // Windows 10 becomes Windows+10.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String encodeList(List<String> values) {
        // Each value is encoded before joining, so a comma inside a value becomes %2C and cannot
        // be taken for the separator.
        return values.stream().map(AppModel::encode).collect(Collectors.joining(","));
    }

    String getUserAgent() {
        return "os-family=" + encode(systemInfo.getOsName())
                + "&os-version=" + encode(systemInfo.getOsVersion())
                + "&device-manufacturer=" + encode(systemInfo.getDeviceManufacturer())
                + "&device-model=" + encode(systemInfo.getDeviceModel());
    }

    String getDeviceId() {
        return appProps.getProperty("app.deviceId", "");
    }

    String getLocalIPs() {
        return encodeList(localIPs);
    }

    String getLocalIPsTimestamp() {
        return localIPsTime.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    String getMacAddresses() {
        return encodeList(systemInfo.getMACAddresses());
    }

    String getClientScreens() {
        return String.join(",", systemInfo.getScreens());
    }

    String getWindowSize() {
        return systemInfo.getWindowSize();
    }

    String getUserId() {
        return "os=" + encode(System.getProperty("user.name"));
    }

    String getVendorVersion() {
        return encode(APP_NAME) + "=" + encode(VERSION);
    }

    /**
     * The program is free, so its licence id is the hashed device id of this installation.
     */
    String getLicenceId() {
        try {
            // SHA-256 of the UTF-8 device id, written as 64 lowercase hex characters after the
            // encoded app name and =; on a Java runtime without SHA-256 the value is empty.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(getDeviceId().getBytes(StandardCharsets.UTF_8));
            return encode(APP_NAME) + "=" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(ex, "No SHA-256");
            return "";
        }
    }
    // </editor-fold>
}
