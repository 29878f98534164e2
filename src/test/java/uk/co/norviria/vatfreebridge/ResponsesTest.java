/*
 * Builds each reply class from a fake HttpResponse with a chosen status and body, and checks the
 * text it renders in error cases. A dynamic proxy supplies the reply, so no request is sent. The
 * last test feeds a reply and a message into a LogModel for a freshly stored account, then checks
 * the log's HTML and its reset.
 */
package uk.co.norviria.vatfreebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * The error branches of the decoded replies, and the transaction log that shows them.
 */
class ResponsesTest {

    private static final LocalDate FROM = LocalDate.of(2026, 4, 1);
    private static final LocalDate TO = LocalDate.of(2026, 6, 30);

    /**
     * The cast needs the unchecked warning suppressed. statusCode() returns the given status, and
     * every other method, body() included, returns the body text.
     */
    @SuppressWarnings("unchecked")
    private static HttpResponse<String> reply(int status, String body) {
        return (HttpResponse<String>) Proxy.newProxyInstance(ResponsesTest.class.getClassLoader(),
                new Class<?>[]{HttpResponse.class},
                (proxy, method, args) -> method.getName().equals("statusCode") ? status : body);
    }

    @Test
    void serverErrorsAndMissingDataAreReported() {
        // A 503 whose JSON code is SERVER_ERROR shows the status with its reason phrase and the
        // text Server error. The first argument is null here.
        String obligations = new ObligationsResponse(null, reply(503, "{\"code\":\"SERVER_ERROR\"}"), FROM, TO).toString();
        assertTrue(obligations.contains("Error! Status code 503 Service Unavailable"), obligations);
        assertTrue(obligations.contains("Server error"));
        // A 502 whose body is HTML, not JSON, still gets the same Server error message after the
        // status line.
        String gateway = new ObligationsResponse(null, reply(502, "<html>Bad Gateway</html>"), FROM, TO).toString();
        assertTrue(gateway.contains("Error! Status code 502 Bad Gateway<br>Error message Server error"), gateway);
        String forbidden = new ObligationsResponse(null, reply(403, "{\"code\":\"CLIENT_OR_AGENT_NOT_AUTHORISED\","
                + "\"message\":\"The client and/or agent is not authorised\"}"), FROM, TO).toString();
        assertTrue(forbidden.contains("Client or Agent not authorised!"), forbidden);
        // For liabilities and payments, a 404 with an empty body ends in a plain no-data line
        // rather than an error.
        assertTrue(new LiabilitiesResponse(reply(404, ""), FROM, TO).toString().endsWith("No liabilities"));
        assertTrue(new PaymentsResponse(reply(404, ""), FROM, TO).toString().endsWith("No payments"));
        // This constructor takes a failure message in place of a reply.
        assertTrue(new PaymentsResponse("IO Exception refused", FROM, TO).toString().contains("IO Exception refused"));
        // The view reply takes its period as formatted strings, and a 404 leaves it invalid.
        ViewReturnResponse view = new ViewReturnResponse(reply(404, ""), "01 Apr 2026", "30 Jun 2026");
        assertFalse(view.isValid());
        assertTrue(view.toString().contains("Nothing found!"));
    }

    @Test
    void submitErrorListsEachError() {
        // Each entry of the errors array is listed as code, colon, message, each after a line
        // break, in the order received.
        SubmitReturnResponse response = new SubmitReturnResponse(reply(400, "{\"code\":\"INVALID_REQUEST\",\"message\":\"Invalid request\","
                + "\"errors\":[{\"code\":\"VAT_TOTAL_VALUE\",\"message\":\"bad total\"},{\"code\":\"VAT_NET_VALUE\",\"message\":\"bad net\"}]}"), "Q1");
        assertFalse(response.isSubmitted());
        assertTrue(response.toString().contains("<br>VAT_TOTAL_VALUE : bad total<br>VAT_NET_VALUE : bad net"), response.toString());
        assertTrue(response.createContent().contains("Submit Error!"));
        assertFalse(new SubmitReturnResponse(reply(403, "{}"), "Q1").isAuthorised());
        // With an empty body, the reason phrase of 504 becomes the error message.
        SubmitReturnResponse gateway = new SubmitReturnResponse(reply(504, ""), "Q1");
        assertFalse(gateway.isSubmitted());
        assertTrue(gateway.createContent().contains("Submit Error! Status code \"504\". Error message \"Gateway Timeout\""), gateway.createContent());
    }

    @Test
    void transactionLogAppendsAndClears() throws Exception {
        // The account is stored first, so the log created afterwards opens with the active account
        // line.
        AppModel appModel = TestSupport.freshAppModel();
        TestSupport.addAccount(appModel, "Alpha", "123456782");
        LogModel log = new LogModel(appModel);
        assertTrue(log.getText().contains("Active account is Alpha with VAT number 123456782"));
        // Appended entries are tagged with the active account's name and VAT number in brackets.
        log.appendResponse(new LiabilitiesResponse(reply(404, ""), FROM, TO));
        log.createMessage("Submit VAT Return", "User cancelled the operation");
        assertTrue(log.getText().contains("(Alpha: 123456782)"));
        assertTrue(log.getText().contains("No liabilities"));
        assertTrue(log.getText().endsWith("User cancelled the operation<br></html>"));
        log.reset();
        assertEquals("<html></html>", log.getText());
    }
}
