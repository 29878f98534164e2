/*
 * Runs VatModel's HMRC calls against the local server that TestSupport starts, with all tests
 * sharing one account that is set up once. The per-class lifecycle lets the non-static setup fill
 * the instance fields. The setup stores and authorises the account, reads its boxes from a CSV
 * file, fetches the obligations, submits the first quarter and keeps the receipt. The tests then
 * check what the server reports after that single submission, plus VAT number and quarter date
 * rules.
 */
package uk.co.norviria.vatfreebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.norviria.vatfreebridge.TestSupport.YEAR_START;
import static uk.co.norviria.vatfreebridge.TestSupport.addAccount;
import static uk.co.norviria.vatfreebridge.TestSupport.authorise;
import static uk.co.norviria.vatfreebridge.TestSupport.freshAppModel;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import uk.co.norviria.vatfreebridge.datasources.DataSource;

/**
 * The HMRC requests through VatModel against the stand-in: one account submits its first quarter's
 * return from a CSV data source, as the Prepare button does.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VatModelTest {

    private AppModel appModel;
    private VatModel vatModel;
    private ObligationEntry firstQuarter;
    private SubmitReturnResponse receipt;

    @BeforeAll
    void submitFirstQuarter() throws Exception {
        appModel = freshAppModel();
        // The seeded payments are filed under this VAT number.
        vatModel = addAccount(appModel, "Payer", "234567847");
        authorise(vatModel);
        Path csv = TestSupport.HOME.resolve("return.csv");
        Files.writeString(csv, "Box,Value\nSales VAT,\"£1,000.50\"\nAcquisitions,20\nReclaimed,300.25\n"
                + "Sales,5000\nPurchases,1500\nSupplied,0\nAcquired,0\n");
        Properties props = new Properties();
        props.setProperty("company.inputDataFile", csv.toString());
        // Keeps the quoted £1,000.50 as one cell instead of splitting it at its comma.
        props.setProperty("model.ignoreQuotedDelims", "true");
        // Entry n - 1 names the cell for box n. The empty entries leave boxes 3 and 5 to be
        // calculated.
        String[] cells = {"B2", "B3", "", "B4", "", "B5", "B6", "B7", "B8"};
        for (int box = 1; box <= 9; box++) {
            props.setProperty("model.rangename.box" + box, cells[box - 1]);
        }
        vatModel.setDataSourceModel(DataSource.createDataSource(props));
        firstQuarter = vatModel.getVatObligations().getObligationEntries().get(0);
        int q = 1;
        // Boxes 1 to 5 go in as amounts and boxes 6 to 9 as whole numbers. With B2 to B8 read, box
        // 3 is 1000.50 + 20 = 1020.50 and box 5 is 1020.50 - 300.25 = 720.25.
        VatReturn vatReturn = new VatReturn(firstQuarter.getPeriodKey(), firstQuarter.getPeriodFrom(), firstQuarter.getPeriodTo(),
                vatModel.getCellValue(q, 1).doubleValue(), vatModel.getCellValue(q, 2).doubleValue(),
                vatModel.getCellValue(q, 3).doubleValue(), vatModel.getCellValue(q, 4).doubleValue(),
                vatModel.getCellValue(q, 5).doubleValue(), vatModel.getCellValue(q, 6).longValue(),
                vatModel.getCellValue(q, 7).longValue(), vatModel.getCellValue(q, 8).longValue(),
                vatModel.getCellValue(q, 9).longValue());
        receipt = vatModel.setVatReturn(vatReturn);
    }

    @Test
    void obligationsListTheYearsQuarters() {
        List<ObligationEntry> entries = vatModel.getVatObligations().getObligationEntries();
        // YEAR_START is six months back, so three quarters have begun and each has one entry.
        assertEquals(3, entries.size());
        assertEquals(List.of("Q1", "Q2", "Q3"), entries.stream().map(ObligationEntry::getQuarter).toList());
        // The first quarter is fulfilled by the setup's submission. The second is still open, with
        // an empty error message.
        assertEquals("Fulfilled", entries.get(0).getStatus());
        assertEquals("Unsubmitted", entries.get(1).getStatus());
        assertEquals("", entries.get(1).getErrMsg());
        assertEquals(Util.textDateFormat.format(YEAR_START.plusMonths(3)), entries.get(1).getPeriodFrom());
    }

    @Test
    void submittedReturnGetsAReceiptAndCannotBeSentTwice() {
        assertTrue(receipt.isSubmitted(), receipt.toString());
        assertTrue(receipt.createContent().contains("Submission was Successful"));
        // Reuses the submitted period key with other amounts. The server answers with
        // DUPLICATE_SUBMISSION.
        VatReturn again = new VatReturn(firstQuarter.getPeriodKey(), "", "", 1, 0, 1, 0, 1, 0, 0, 0, 0);
        SubmitReturnResponse duplicate = vatModel.setVatReturn(again);
        assertFalse(duplicate.isSubmitted());
        assertTrue(duplicate.toString().contains("DUPLICATE_SUBMISSION"));
    }

    @Test
    void viewShowsTheSubmittedReturn() {
        ViewReturnResponse response = vatModel.getViewResponse(firstQuarter);
        assertTrue(response.isValid());
        assertTrue(response.toString().contains("View VAT Return for period " + firstQuarter.getPeriod()));
        VatReturn viewed = response.getVatReturn();
        assertEquals(0, new BigDecimal("1020.50").compareTo(viewed.getTotalVatDue()));
        assertEquals(0, new BigDecimal("720.25").compareTo(viewed.getNetVatDue()));
        assertEquals(5000, viewed.getTotalValueSalesExVAT());
    }

    @Test
    void liabilitiesShowWhatTheReturnOwesLessPayments() {
        String html = vatModel.getVatLiabilities().toString();
        // The liability is box 5, 720.25; less the seeded payment of 50, 670.25 is outstanding.
        assertTrue(html.contains("<td>720.25</td><td>670.25</td>"), html);
    }

    @Test
    void paymentsShowWhatWasReceived() {
        String html = vatModel.getVatPayments().toString();
        assertTrue(html.contains("<td>50.00</td><td>" + Util.textDateFormat.format(YEAR_START.plusDays(10)) + "</td>"), html);
    }

    @Test
    void unauthorisedReplyClearsTheAccessToken() {
        // A second account that is never stored, holding a token the server was not seeded with.
        VatModel other = VatModel.createVatModel(appModel, "");
        other.setVatNumber("345678912");
        other.setVatYearStartDate(YEAR_START);
        other.setOAuthResponse(new AccessTokenResponse(
                new Tokens(new BearerAccessToken("never-issued", 14400, null), new RefreshToken("unused"))));
        // checkAuth is true while a token is held. The refused request clears the token, so
        // afterwards it is false.
        assertTrue(other.checkAuth());
        ObligationsResponse response = other.getVatObligations();
        assertFalse(response.isAuthorised());
        assertFalse(other.checkAuth());
    }

    @Test
    void testModeUsesTheSandboxAndChecksFraudPreventionHeaders() {
        // clearProperty returns the old value. Without hmrc.url, getUrl falls back to the sandbox
        // or live host by test mode. The finally block restores it for the other tests.
        String url = System.clearProperty("hmrc.url");
        try {
            assertTrue(new AppModel(true).getUrl("/x").startsWith("https://test-api.service.hmrc.gov.uk/"));
            assertTrue(new AppModel(false).getUrl("/x").startsWith("https://api.service.hmrc.gov.uk/"));
        } finally {
            System.setProperty("hmrc.url", url);
        }
        AppModel testMode = new AppModel(true);
        testMode.initialise();
        assertTrue(testMode.getActiveAccount().testFraudPreventionHeaders());
    }

    @Test
    void vatNumberCheckDigits() {
        assertTrue(VatModel.checkVatNumber("123456782"));
        // Inner spaces are accepted. A changed last digit, eight or ten digits, or a letter are
        // rejected.
        assertTrue(VatModel.checkVatNumber("123 4567 27"));
        assertFalse(VatModel.checkVatNumber("123456783"));
        assertFalse(VatModel.checkVatNumber("12345678"));
        assertFalse(VatModel.checkVatNumber("1234567820"));
        assertFalse(VatModel.checkVatNumber("12345678A"));
        // The GB prefix and the outer spaces go, while the inner spaces stay.
        assertEquals("123 4567 82", VatModel.digitsAndEmbeddedSpacesVrn(" GB123 4567 82 "));
    }

    @Test
    void quarterForStartDateAndYearEnd() {
        VatModel model = VatModel.createVatModel(appModel, "");
        model.setVatYearStartDate(YEAR_START.minusYears(2));
        String start = Util.textDateFormat.format(YEAR_START.minusYears(2));
        // Dates from the year's first day to its last map to quarters 1 to 4. The day after the
        // year, the day before it, and a date far outside all give -1.
        assertEquals(1, model.getQuarterForStartDate(start));
        assertEquals(4, model.getQuarterForStartDate(Util.textDateFormat.format(YEAR_START.minusYears(1).minusDays(1))));
        assertEquals(-1, model.getQuarterForStartDate(Util.textDateFormat.format(YEAR_START.minusYears(1))));
        assertEquals(-1, model.getQuarterForStartDate(Util.textDateFormat.format(YEAR_START.minusYears(2).minusDays(1))));
        assertEquals(-1, model.getQuarterForStartDate("2020-01-01"));
        // a year that ended long ago ends on its last day, so the start-up year check warns
        assertEquals(YEAR_START.minusYears(1).minusDays(1), model.getVatYearEndOrNow());
    }
}
