/*
 * Static helpers for a JavaFX desktop app that read values out of Gson JSON objects, format dates
 * and numbers for display, build an HTML separator line, open links or mail addresses through the
 * operating system, show alerts and find a per-user app folder. The number helpers build on each
 * other: getString reads a raw value, getNumeric parses it and logs failures, and the 0DP/2DP
 * formatters turn a missing value into a zero string. The browse, mail and alert methods use the
 * JavaFX Alert, so they belong on the JavaFX application thread.
 */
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
import javafx.scene.control.Alert.AlertType;

import org.tinylog.Logger;

public class Util {

    /**
     * Read once when the class loads and lowercased, so every is* check below is a
     * case-insensitive substring test.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static final DateTimeFormatter hmrcDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Month names come from the default locale because no locale is given.
     */
    public static final DateTimeFormatter textDateFormat = DateTimeFormatter.ofPattern("dd MMM yyyy");
    public static final DateTimeFormatter textDateTimeFormat = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");

    public static String textDate(JsonElement je) {
        if (je == null) {
            return "";
        }
        try {
            // Turns the ISO-style text into day, short month name and year; input that does not
            // parse comes back as a message, not an exception.
            LocalDate date = LocalDate.parse(je.getAsString(), hmrcDateFormat);
            return textDateFormat.format(date);
        } catch (DateTimeParseException ex) {
            return "DateTime parse error on " + je.getAsString();
        }
    }

    public static LocalDate getDate(String textDate) {
        try {
            // Reverse of textDate: parses the display form and gives null instead of throwing when
            // it does not match.
            return LocalDate.parse(textDate, textDateFormat);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static String getString(JsonObject ob, String key) {
        return getString(ob, key, "");
    }

    public static String getString(JsonObject ob, String key, String defaultStr) {
        if (ob == null) {
            return "null jo!";
        }

        // A missing key gives the default, while a null object gives a fixed marker string, which
        // getNumeric then fails to parse.
        return ob.has(key) ? ob.get(key).getAsString() : defaultStr;

    }

    public static long getNumericOrZero(JsonObject jo, String key) {

        BigDecimal result = getNumeric(jo, key);
        // longValue drops the fraction toward zero, so 12.9 gives 12 and -3.7 gives -3; a missing
        // or unparsable value gives 0.
        return result != null ? result.longValue() : 0;

    }

    public static BigDecimal getNumeric(JsonObject jo, String key) {
        String s = getString(jo, key);

        try {
            // A missing key reaches here as "", which throws and is logged, so the method returns
            // null for both absent and non-numeric values.
            return BigDecimal.valueOf(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            Logger.info("Number format error for '" + s + "' from key " + key);
        }
        return null;

    }

    static String getNumericString2DP(JsonObject jo, String key) {
        BigDecimal val = Util.getNumeric(jo, key);
        return getNumericString2DP(val);
    }

    static String getNumericString0DP(JsonObject jo, String key) {
        BigDecimal val = Util.getNumeric(jo, key);
        return getNumericString0DP(val);
    }

    static String getNumericString2DP(BigDecimal bd) {
        if (bd != null) {
            // HALF_UP rounds 2.345 to 2.35; a null value prints as 0.00.
            BigDecimal val = bd.setScale(2, RoundingMode.HALF_UP);
            return val.toPlainString();
        }
        return "0.00";
    }

    static String getNumericString0DP(BigDecimal bd) {
        if (bd != null) {
            // CEILING always rounds up toward positive infinity: 12.01 gives 13, while -12.5 gives
            // -12.
            BigDecimal val = bd.setScale(0, RoundingMode.CEILING);
            return val.toPlainString();
        }
        return "0";
    }

    static String getInfoHorizRule(String id) {
        StringBuilder sb = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();
        sb.append("<br><table width=\"100%\">");
        sb.append("<tr>");
        sb.append("<td><hr/></td>");
        // The 1px width with nowrap shrinks this cell to fit its label, so the rule in the first
        // cell fills the rest of the row.
        sb.append("<td style=\"width:1px; padding: 0 10px; white-space: nowrap;\">");
        sb.append("(").append(id).append(") - ").append(textDateTimeFormat.format(now)).append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        return sb.toString();
    }

    // First, check that the workbench OS supports browse
    public static void browseUrl(String urlString) {

        try {
            if (Util.isUnix()) {
                // which prints a path only when it finds xdg-open, so reading one byte that is not
                // -1 means the command exists.
                if (Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream().read() != -1) {
                    // Started without waiting for it, so a failure inside xdg-open is not reported
                    // here.
                    Runtime.getRuntime().exec(new String[]{"xdg-open", urlString});
                } else {
                    showAlert("Browse URL", "xdg-open not supported!", true);
                }
            } else {
                // Mac and Windows both come here, because isUnix does not match their os.name
                // values.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(urlString));
                } else {
                    showAlert("Browse URL", "Desktop command not supported!", true);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            Logger.error(ex, "Browse URL casued exception ");
        }

    }

    public static void mailUrl(String urlString) {

        try {

            if (Util.isUnix()) {
                // On Unix no mail client is launched; the user only sees the address in an
                // information alert.
                showAlert("Integrated mail not supported!", "Please email " + urlString + " using your mail app", false);
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(urlString));
                } else {
                    showAlert("MailTo", "Desktop command not supported!", true);
                }
            }
        } catch (URISyntaxException | IOException ex) {
            Logger.error(ex, "MailTo URL casued exception ");
        }

    }

    public static void showAlert(String title, String message, boolean isError) {

        // Errors use WARNING rather than ERROR.
        AlertType type = isError ? AlertType.WARNING : AlertType.INFORMATION;
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.setResizable(true);

        // Blocks until the user closes the dialog.
        alert.showAndWait();

    }

    public static boolean isWindows() {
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

    /* Create an app working directory
       NT: C:\Documents and Settings\<username>\Application Data\<appName>
       Linux: /home/<username>/.appName
       Mac: /Users/<username>/Library/Applicaton Support/appName/ */
    public static Path getAppRootPath(String appName) {

        Path rootPath;

        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            // Solaris and any other non-Windows, non-Mac system fall to the hidden-folder branch
            // below.
            rootPath = Paths.get(appData, appName);
        } else {
            String appData = System.getProperty("user.home");
            if (isMac()) {
                appData += "/Library/Application Support";
                rootPath = Paths.get(appData, appName);
            } else {
                appData += "/." + appName;
                rootPath = Paths.get(appData);
            }
        }

        if (!Files.exists(rootPath)) {
            try {
                //Create directories for this path
                Files.createDirectories(rootPath);
            } catch (IOException ex) {
                // Creation failure is only logged, so callers still get a path that may not exist.
                Logger.error(ex, "Failed to create App Directory " + rootPath);
            }
        }

        return rootPath;

    }
}
