package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.scene.control.Alert;

import org.tinylog.Logger;

public class Util {

    /**
     * Read once when the class loads. The is* checks below test substrings of this lower-cased
     * name.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    public static final DateTimeFormatter hmrcDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter textDateFormat = DateTimeFormatter.ofPattern("dd MMM yyyy");
    public static final DateTimeFormatter textDateTimeFormat = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");

    public static String textDate(JsonElement je) {
        if (je == null) {
            return "";
        }
        try {
            // Converts "2024-01-31" style text to "31 Jan 2024". Bad input returns a message
            // string instead of throwing.
            LocalDate date = LocalDate.parse(je.getAsString(), hmrcDateFormat);
            return textDateFormat.format(date);
        } catch (DateTimeParseException ex) {
            return "DateTime parse error on " + je.getAsString();
        }

    }

    /**
     * Expects the "dd MMM yyyy" display form. Unparseable text gives null.
     */
    public static LocalDate getDate(String textDate) {
        try {
            LocalDate date = LocalDate.parse(textDate, textDateFormat);
            return date;
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static String getString(JsonObject ob, String key) {
        return getString(ob, key, "");
    }

    /**
     * A null object returns the marker text "null jo!" rather than the default. A JSON null or a
     * non-primitive value under the key makes getAsString throw.
     */
    public static String getString(JsonObject ob, String key, String defaultStr) {
        if (ob == null) {
            return "null jo!";
        }
        String r = ob.has(key) ? ob.get(key).getAsString() : defaultStr;
        return r;
    }

    public static BigDecimal getNumeric(JsonObject jo, String key) {
        try {
            // Going through double can add binary rounding error, for example 0.1 stays 0.1 but
            // long fractions may shift. A missing key gives "", which is caught and turns into
            // null.
            BigDecimal val = BigDecimal.valueOf(Double.valueOf(getString(jo, key)));
            return val;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing or non-numeric key gives null from getNumeric, and the BigDecimal overload then
     * throws NullPointerException.
     */
    static String getNumericString2DP(JsonObject jo, String key) {

        BigDecimal val = getNumeric(jo, key);
        return getNumericString2DP(val);
    }

    static String getNumericString0DP(JsonObject jo, String key) {

        BigDecimal val = getNumeric(jo, key);
        return getNumericString0DP(val);
    }

    static String getNumericString2DP(BigDecimal bd) {
        // HALF_UP: 2.345 becomes 2.35, and 2.344 becomes 2.34.
        BigDecimal val = bd.setScale(2, RoundingMode.HALF_UP);
        return val.toPlainString();
    }

    static String getNumericString0DP(BigDecimal bd) {
        // CEILING rounds toward positive infinity: 2.1 becomes 3, and -2.9 becomes -2.
        BigDecimal val = bd.setScale(0, RoundingMode.CEILING);   // round up to a whole number
        return val.toPlainString();
    }

    static String getInfoHorizRule(String id) {

        StringBuilder sb = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();

        // A two-cell table draws a rule with the id and the current time beside it. The 1px nowrap
        // cell shrinks to fit its text, and the rule fills the rest of the width.
        sb.append("<br><table width=\"100%\">");

        sb.append("<tr>");
        sb.append("<td><hr/></td>");
        sb.append("<td style=\"width:1px; padding: 0 10px; white-space: nowrap;\">");
        sb.append("(").append(id).append(") - ").append(textDateTimeFormat.format(now)).append("</td>");
        sb.append("</tr>");

        sb.append("</table>");

        return sb.toString();
    }

    // Open the default browser at the supplied URL
    public static void browseUrl(String urlString) {

        try {
            if (isUnix()) {
                // use xdg if available
                if (Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream().read() != -1) {
                    Runtime.getRuntime().exec(new String[]{"xdg-open", urlString});
                } else {
                    showAlert("Browse URL", "xdg-open not supported!", true);
                }
            } else if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(urlString));
            } else {
                showAlert("Browse URL", "Desktop command not supported!", true);
            }
        } catch (URISyntaxException | IOException ex) {
            Logger.error(ex, "Browse URL casued exception ");
        }
    }

    // Open the default email app at the supplied URL
    public static void mailUrl(String urlString) {

        try {
            if (isUnix()) {
                // Not supported on Linux
                showAlert("Integrated mail not supported!", "Please email " + urlString + " using your mail app", false);
            } else if (Desktop.isDesktopSupported()) {
                // A mailto URI passed to browse opens the system handler for that scheme.
                Desktop.getDesktop().browse(new URI(urlString));
            } else {
                showAlert("MailTo", "Desktop command not supported!", true);
            }
        } catch (URISyntaxException | IOException ex) {
            Logger.error(ex, "MailTo URL casued exception ");
        }
    }

    /**
     * Must run on the JavaFX application thread, because showAndWait blocks until the dialog
     * closes.
     */
    public static void showAlert(String title, String message, boolean isError) {

        Alert.AlertType type = isError ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION;

        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(message);

        alert.showAndWait();
    }

    public static boolean isWindows() {

        // Order matters to callers: "darwin" contains "win", but macOS reports "mac os x", so
        // isWindows stays false there.
        return (OS.contains("win"));

    }

    public static boolean isMac() {

        return (OS.contains("mac"));

    }

    public static boolean isUnix() {

        return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));

    }

    public static boolean isSolaris() {

        return (OS.contains("sunos"));

    }

    /**
     * @param appName The name of this application
     * @return the path to the root of the application area
     */
    public static Path getAppRootPath(String appName) {

        // If APPDATA is unset on Windows, Paths.get receives null and throws NullPointerException.
        String appData = "";
        Path rootPath;

        if (isWindows()) {
            appData = System.getenv("APPDATA");
            rootPath = Paths.get(appData, appName);

        } else {
            // UNIX-like systems
            appData = System.getProperty("user.home");

            if (isMac()) {
                appData = appData + "/Library/Application Support";
                rootPath = Paths.get(appData, appName);

            } else {
                // Other Unix-like systems use a hidden directory named after the app directly
                // under the home directory, for example ~/.app.
                appData = appData + "/." + appName;
                rootPath = Paths.get(appData);
            }
        }

        // Make sure that the root is there!
        if (!Files.exists(rootPath)) {
            try {
                Files.createDirectories(rootPath);
            } catch (IOException ex) {
                // Creation failure is only logged, and the path is still returned even if the
                // directory does not exist.
                Logger.error(ex, "Failed to create App Directory " + rootPath);
            }
        }

        return rootPath;

    }

}
