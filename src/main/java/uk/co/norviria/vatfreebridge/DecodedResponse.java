package uk.co.norviria.vatfreebridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Base of the decoded HMRC replies: the HTTP status code, shown in the log through toString.
 */
abstract class DecodedResponse {

    /**
     * Stays 0 when the reply was made locally without an HTTP response.
     */
    protected int statusCode;

    /**
     * The HTTP status text for a status code, e.g. 404 gives "Not Found".
     */
    static String getDescription(int statusCode) {
        // Codes not listed, e.g. 418, give "Unknown status".
        switch (statusCode) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "Unknown status";
        }
    }

    /**
     * The reply body as a JSON object. An empty, plain-text or HTML body, as a gateway or server
     * error gives, becomes an object holding the status code and its description as code and
     * message, so the reply is shown as an error.
     */
    static JsonObject parseObject(int statusCode, String responseBody) {
        try {
            // getAsJsonObject throws IllegalStateException for arrays, primitives and JSON null.
            // That is caught together with parse errors.
            return JsonParser.parseString(responseBody).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException ex) {
            JsonObject jo = new JsonObject();
            // The code is stored as a string, so it prints in quotes when the element is appended.
            jo.addProperty("code", String.valueOf(statusCode));
            jo.addProperty("message", getDescription(statusCode));
            return jo;
        }
    }
}
