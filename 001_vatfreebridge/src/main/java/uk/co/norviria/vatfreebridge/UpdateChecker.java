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
 * Client for the update-check server: update status, HMRC downtime notices and info links. Network
 * and HTTP errors are logged here and never thrown to the caller.
 */
class UpdateChecker {

    private final HttpClient httpClient;
    private final static String URI_ROOT = "https://updates.example/updateCheckServer/rest/v1/";
    private final String appName;
    private final String version;
    /**
     * One shared list, cleared and refilled on every getHMRCStatus call, so a list returned
     * earlier changes when the method is called again.
     */
    private List<HMRCDowntime> downtimes = new ArrayList<>();

    UpdateChecker(String appName, String version) {
        httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        this.appName = appName;
        this.version = version;
    }

    UpdateResult checkForUpdate() {

        JsonObject updateJo = null;

        // The app name is sent both in the path and as the "name" query parameter, with the
        // version alongside.
        URI uri = UrlBuilder.fromString(URI_ROOT + "updateCheck/" + appName).addParameter("name", appName).addParameter("version", version).toUri();

        HttpRequest request = HttpRequest.newBuilder(uri)
                .build();

        try {
            HttpResponse<String> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofString());
            final int statusCode = response.statusCode();
            final String responseBody = response.body();

            Logger.info("Get Update check response with status " + statusCode + " response " + responseBody);
            // Any status below 400 counts as success, including redirects. A body that is not a
            // JSON object makes Gson throw an unchecked exception, which the catch below does not
            // handle.
            if (statusCode < 400) {
                JsonElement je = JsonParser.parseString(responseBody);
                updateJo = je.getAsJsonObject();
                return new UpdateResult(updateJo);
            } else {
                // HTTP errors come back as an ERROR result, so callers can check isError() and
                // need no exception handling.
                return new UpdateResult("Update Check error " + statusCode);
            }
        } catch (InterruptedException | IOException ex) {
            System.err.println("Other exception");
            ex.printStackTrace();
            Logger.error(ex, "Exception");
            return new UpdateResult("IO Exception " + ex.getMessage());
        }
    }

    List<HMRCDowntime> getHMRCStatus() {

        // Cleared first so a failed or error response returns an empty list, not the previous
        // downtimes.
        downtimes.clear();

        URI uri = UrlBuilder.fromString(URI_ROOT + "hmrcDowntimes/" + appName).addParameter("name", appName).addParameter("version", version).toUri();

        HttpRequest request = HttpRequest.newBuilder(uri)
                .build();

        try {
            HttpResponse<String> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofString());
            final int statusCode = response.statusCode();
            final String responseBody = response.body();

            Logger.info("Got HMRC downtime response with status " + statusCode + " response " + responseBody);
            // A status of 400 or above is not reported, and the caller just sees an empty list.
            if (statusCode < 400) {
                JsonElement je = JsonParser.parseString(responseBody);
                JsonArray downtimeJa = je.getAsJsonArray();
                if (downtimeJa != null) {
                    for (JsonElement jae : downtimeJa) {

                        String type = Util.getString(jae.getAsJsonObject(), "type");
                        // Seconds come as strings. A missing key gives "" and parseLong throws
                        // NumberFormatException, which is not caught here.
                        long startSecs = Long.parseLong(Util.getString(jae.getAsJsonObject(), "startSecs"));
                        long endSecs = Long.parseLong(Util.getString(jae.getAsJsonObject(), "endSecs"));
                        String desc = Util.getString(jae.getAsJsonObject(), "description");
                        // The server sends literal backslash sequences, so "a\\nb" becomes "a", a
                        // newline, then "b".
                        desc = desc.replace("\\n", "\n");  // Deal with escaped \n
                        desc = desc.replace("\\t", "\t");  // Deal with escaped \t

                        downtimes.add(new HMRCDowntime(type, startSecs, endSecs, desc));
                    }
                }
            }
        } catch (InterruptedException | IOException ex) {
            Logger.error(ex, "Exception");
        }

        return downtimes;
    }

    InfoLinkData getInfoLinkData(String endPoint) {

        // The endpoint is joined straight onto the app name, so it must end with "/" for a
        // separate path segment.
        URI uri = UrlBuilder.fromString(URI_ROOT + endPoint + appName).addParameter("name", appName).addParameter("version", version).toUri();

        HttpRequest request = HttpRequest.newBuilder(uri).build();

        try {
            HttpResponse<String> response = httpClient
                    .send(request, HttpResponse.BodyHandlers.ofString());
            final int statusCode = response.statusCode();
            final String responseBody = response.body();

            Logger.info("Got Info link response with status " + statusCode + " response " + responseBody);
            if (statusCode < 400) {
                JsonElement je = JsonParser.parseString(responseBody);
                JsonObject donateJo = je.getAsJsonObject();
                if (donateJo != null) {
                    return new InfoLinkData(donateJo);
                }
            }
        } catch (InterruptedException | IOException ex) {
            Logger.error(ex, "Exception");
        }
        // Null means no info link: an HTTP error, an IO error or an interrupt.
        return null;
    }

    /**
     * Result of one update check. Fields default to empty strings, and description defaults to
     * "Unknown".
     */
    public static class UpdateResult {

        private String status = "";
        private String latestVersion = "";
        private String level = "";
        private String description = "Unknown";

        private UpdateResult(JsonObject updateJo) {
            if (updateJo != null) {
                this.status = Util.getString(updateJo, "status");
                this.latestVersion = Util.getString(updateJo, "latest");
                this.level = Util.getString(updateJo, "level");
                this.description = Util.getString(updateJo, "description");
            }
        }

        /**
         * Error result: only status and description are set, so latestVersion and level stay "".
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
         * Always reports a bulletin, and getBulletin returns fixed text with no server data.
         */
        boolean hasBulletin() {
            return true;
        }

        String getBulletin() {
            return "Breaking news: this might be an advert :-)))";
        }

    }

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
            // A missing or non-numeric version becomes 0. A fractional value is truncated, so 2.9
            // becomes 2.
            infoVersion = (bd != null ? bd.intValue() : 0);
            desc = desc.replace("\\n", "\n");  // Deal with escaped \n
            desc = desc.replace("\\t", "\t");  // Deal with escaped \t
            infoDescription = desc;
        }

        public InfoLinkData(String title, String uri, String description, int version) {
            infoTitle = title;
            infoURI = uri;

            infoDescription = description;
            infoVersion = version;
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
     * One HMRC service downtime, with epoch-second bounds converted to local date-times in this
     * machine's time zone.
     */
    public static class HMRCDowntime {

        private final String type;
        private final LocalDateTime start;
        private final LocalDateTime end;
        private final String description;

        public HMRCDowntime(String type, long startSecs, long endSecs, String description) {

            this.type = type;
            // The conversion uses the system default zone, so the same epoch value shows different
            // times on machines set to different zones.
            this.start = LocalDateTime.ofInstant(Instant.ofEpochSecond(startSecs), ZoneId.systemDefault());
            this.end = LocalDateTime.ofInstant(Instant.ofEpochSecond(endSecs), ZoneId.systemDefault());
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

}
