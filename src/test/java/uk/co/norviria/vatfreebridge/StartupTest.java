/*
 * Asks UpdateChecker, against the local server that TestSupport starts, for the update status
 * under three program names and for HMRC downtimes. The seeded state lists a latest version 2.0
 * only for OptionalApp and MandatoryApp.
 */
package uk.co.norviria.vatfreebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading TestSupport.HOME runs TestSupport's static initialiser, which sets updates.url before
 * any UpdateChecker is built.
 */
class StartupTest {

    static {
        // the stand-in and its settings, before UpdateChecker reads updates.url
        TestSupport.HOME.toFile();
    }

    @Test
    void updateCheckResultsAndDowntimes() {
        UpdateChecker.UpdateResult current = new UpdateChecker("100PcVatFreeBridge", "1.4.10").checkForUpdate();
        assertEquals("CURRENT", current.getStatus());
        assertFalse(current.isObsolete() || current.isError());

        UpdateChecker.UpdateResult optional = new UpdateChecker("OptionalApp", "1.4.10").checkForUpdate();
        assertTrue(optional.isObsolete());
        assertFalse(optional.isMandatory());
        assertEquals("Optional update", optional.getDescription());

        // 1.9 is below the seeded 2.0 at MANDATORY level, while 2.0 itself is up to date.
        UpdateChecker.UpdateResult mandatory = new UpdateChecker("MandatoryApp", "1.9").checkForUpdate();
        assertTrue(mandatory.isObsolete() && mandatory.isMandatory());
        assertFalse(new UpdateChecker("MandatoryApp", "2.0").checkForUpdate().isObsolete());

        List<UpdateChecker.HMRCDowntime> downtimes = new UpdateChecker("100PcVatFreeBridge", "1.4.10").getHMRCStatus();
        assertEquals(1, downtimes.size());
        assertEquals("Planned", downtimes.get(0).getType());
        assertEquals("Line1\nLine2", downtimes.get(0).getDescription());
        // The seeded start and end are 1900000000 and 1900003600 seconds, so the downtime lasts
        // 3600 seconds.
        assertEquals(3600, Duration.between(downtimes.get(0).getStart(), downtimes.get(0).getEnd()).getSeconds());
    }
}
