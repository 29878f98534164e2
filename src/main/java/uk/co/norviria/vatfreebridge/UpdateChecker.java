package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.mikael.urlbuilder.UrlBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Client for the update-check service. One HttpClient is shared by all requests.
 */
class UpdateChecker {

  private static final String URI_ROOT = System.getProperty("updates.url", "https://updates.example/updateCheckServer/rest/v1/");
  private final String appName;
  private final String version;
  /**
   * HTTP/2 is requested. The JDK client falls back to HTTP/1.1 if the server does not support it.
   * Redirects are followed, so a moved service still answers with its JSON.
   */
  private final HttpClient httpClient = HttpClient.newBuilder()
          .version(HttpClient.Version.HTTP_2)
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();
  /**
   * This same list is cleared and refilled by every getHMRCStatus() call and returned directly. A
   * list a caller got earlier therefore changes on the next call.
   */
  private final List<HMRCDowntime> downtimes = new ArrayList<>();

  /**
   * Constructs the top level object for making calls to the update check
   * service.
   *
   * @param appName App name
   * @param version App version
   */
  UpdateChecker(String appName, String version) {
    this.appName = appName;
    this.version = version;
  }

  /**
   * Checks if there is later version of the Application 
   *
   * @return UpdateResult
   */
  UpdateResult checkForUpdate() {
    // The app name goes both in the path and in the query, e.g. URI_ROOT +
    // "updateCheck/App?name=App&version=1.2".
    URI uri = UrlBuilder.fromString(URI_ROOT + "updateCheck/" + appName)
            .addParameter("name", appName)
            .addParameter("version", version)
            .toUri();
    HttpRequest request = HttpRequest.newBuilder(uri)
            .build();
    try {
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      int statusCode = response.statusCode();
      String responseBody = response.body();
      Logger.info("Get Update check response with status " + statusCode + " response " + responseBody);
      // Any status below 400 is treated as a reply to parse. A JSON parse failure is not caught
      // here and propagates to the caller.
      if (statusCode < 400) {
        JsonElement je = JsonParser.parseString(responseBody);
        JsonObject updateJo = je.getAsJsonObject();
        return new UpdateResult(updateJo);
      } else {
        return new UpdateResult("Update Check error " + statusCode);
      }
    } catch (InterruptedException | IOException ex) {
      System.err.println("Other exception");
      ex.printStackTrace();
      Logger.error(ex, "Exception");
      return new UpdateResult("IO Exception " + ex.getMessage());
    }
  }

  /**
   * Check if HMRC is down for maintenance or anything else. Also pick up
   * planned down time. This finds all planned or current down-time events to
   * warn users in advance of a problem.
   *
   * @return List of current and future HMRCDown time events
   */
  List<HMRCDowntime> getHMRCStatus() {
    // Cleared first so that a failed request returns an empty list rather than the previous
    // entries.
    downtimes.clear();
    URI uri = UrlBuilder.fromString(URI_ROOT + "hmrcDowntimes/" + appName)
            .addParameter("name", appName)
            .addParameter("version", version)
            .toUri();
    HttpRequest request = HttpRequest.newBuilder(uri)
            .build();
    try {
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      int statusCode = response.statusCode();
      String responseBody = response.body();
      Logger.info("Got HMRC downtime response with status " + statusCode + " response " + responseBody);
      if (statusCode < 400) {
        JsonElement je = JsonParser.parseString(responseBody);
        JsonArray downtimeJa = je.getAsJsonArray();
        if (downtimeJa != null) {
          for (JsonElement jae : downtimeJa) {
            String type = Util.getString(jae.getAsJsonObject(), "type");
            // startSecs and endSecs are sent as strings of epoch seconds. Long.parseLong throws
            // NumberFormatException on anything else, and that exception is not caught here.
            long startSecs = Long.parseLong(Util.getString(jae.getAsJsonObject(), "startSecs"));
            long endSecs = Long.parseLong(Util.getString(jae.getAsJsonObject(), "endSecs"));
            String desc = Util.getString(jae.getAsJsonObject(), "description");
            // Turns the two-character escape sequences backslash-n and backslash-t in the text
            // into a real newline and tab, e.g. "Line1\\nLine2" becomes two lines.
            desc = desc.replace("\\n", "\n");
            desc = desc.replace("\\t", "\t");
            downtimes.add(new HMRCDowntime(type, startSecs, endSecs, desc));
          }
        }
      }
    } catch (InterruptedException | IOException ex) {
      Logger.error(ex, "Exception");
      if (ex instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
    return downtimes;
  }

  /**
   * Get the Data for an info-style link from the given end point.
   *
   * @param endPoint End point path, prefixed directly to the app name.
   * @return The object containing the data, or null on failure.
   */
  InfoLinkData getInfoLinkData(String endPoint) {
    // endPoint is joined straight onto the app name, so it needs its own trailing slash, e.g.
    // "info/" gives URI_ROOT + "info/App".
    URI uri = UrlBuilder.fromString(URI_ROOT + endPoint + appName)
            .addParameter("name", appName)
            .addParameter("version", version)
            .toUri();
    HttpRequest request = HttpRequest.newBuilder(uri)
            .build();
    try {
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      int statusCode = response.statusCode();
      String responseBody = response.body();
      Logger.info("Got Info link response with status " + statusCode + " response " + responseBody);
      // Returns null for an error status, an IO failure or an interruption. Callers must handle
      // null.
      if (statusCode >= 400) {
        return null;
      }
      JsonElement je = JsonParser.parseString(responseBody);
      JsonObject infoJo = je.getAsJsonObject();
      if (infoJo == null) {
        return null;
      }
      return new InfoLinkData(infoJo);
    } catch (InterruptedException | IOException ex) {
      Logger.error(ex, "Exception");
      return null;
    }
  }

  // <editor-fold defaultstate="collapsed" desc=" Inner classes">
  /**
   * Result of checking for Update
   */
  public static class UpdateResult {

    /**
     * When built from a null object, these defaults remain: status is "", so isError() is false,
     * and description is "Unknown".
     */
    private String status = "";
    private String latestVersion = "";
    private String level = "";
    private String description = "Unknown";

    private UpdateResult(JsonObject updateJo) {
      if (updateJo != null) {
        status = Util.getString(updateJo, "status");
        latestVersion = Util.getString(updateJo, "latest");
        level = Util.getString(updateJo, "level");
        description = Util.getString(updateJo, "description");
      }
    }

    /**
     * latestVersion and level stay "", so isMandatory() is false for an error result.
     */
    private UpdateResult(String errMsg) {
      status = "ERROR";
      description = errMsg;
    }

    public String getStatus() {
      return status;
    }

    public String getLatestVersion() {
      return latestVersion;
    }

    public String getLevel() {
      return level;
    }

    public String getDescription() {
      return description;
    }

    boolean isError() {
      return status.equals("ERROR");
    }

    boolean isMandatory() {
      return level.equals("MANDATORY");
    }

    boolean isObsolete() {
      return status.equals("OUTDATED");
    }

    /**
     * Always true, with fixed text returned by getBulletin().
     */
    boolean hasBulletin() {
      return true;
    }

    String getBulletin() {
      return "Breaking news: this might be an advert :-)))";
    }

  }

  /**
   * Data object for the App's Info link data. This is expected to be a link. Can
   * be updated dynamically without hard-linking to a web site
   */
  public static class InfoLinkData {

    private final String infoTitle;
    private final String infoURI;
    private final String infoDescription;
    private final int infoVersion;

    private InfoLinkData(JsonObject jo) {
      infoTitle = Util.getString(jo, "title");
      infoURI = Util.getString(jo, "uri");
      String desc = Util.getString(jo, "description");
      BigDecimal bd = Util.getNumeric(jo, "version");
      // A missing version gives 0. intValue drops any fraction, so 2.7 becomes 2.
      infoVersion = bd != null ? bd.intValue() : 0;
      desc = desc.replace("\\n", "\n");
      desc = desc.replace("\\t", "\t");
      infoDescription = desc;
    }

    public InfoLinkData(String title, String uri, String description, int version) {
      this.infoTitle = title;
      this.infoURI = uri;
      this.infoDescription = description;
      this.infoVersion = version;
    }

    public String getInfoTitle() {
      return infoTitle;
    }

    public String getInfoURI() {
      return infoURI;
    }

    public String getInfoDescription() {
      return infoDescription;
    }

    public int getInfoVersion() {
      return infoVersion;
    }
  }

  /**
   * A single HMRC down-time event.
   */
  public static class HMRCDowntime {

    private final String type;
    private final LocalDateTime start;
    private final LocalDateTime end;
    private final String description;

    /**
     * Epoch seconds are converted in the JVM's default zone, so the displayed times follow the
     * local machine's clock zone.
     */
    public HMRCDowntime(String type, long startSecs, long endSecs, String description) {
      this.type = type;
      start = LocalDateTime.ofInstant(Instant.ofEpochSecond(startSecs), ZoneId.systemDefault());
      end = LocalDateTime.ofInstant(Instant.ofEpochSecond(endSecs), ZoneId.systemDefault());
      this.description = description;
    }

    public String getType() {
      return type;
    }

    public LocalDateTime getStart() {
      return start;
    }

    public LocalDateTime getEnd() {
      return end;
    }

    public String getDescription() {
      return description;
    }
  }
  // </editor-fold>
}
