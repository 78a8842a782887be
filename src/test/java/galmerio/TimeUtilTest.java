/*
 * Sets the process-wide default Joda zone, checks the next daylight-saving change that TimeUtil
 * fills into a DstTransition, and checks how local dates convert to seconds.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;

/** The next daylight-saving change the band is told about, and local dates as band seconds. */
public class TimeUtilTest {

    /**
     * Joda's default zone is global, so it is captured here and put back after each test.
     */
    private final DateTimeZone saved = DateTimeZone.getDefault();

    @After
    public void restore() {
        DateTimeZone.setDefault(saved);
    }

    @Test
    public void fillsTheNextDstTransitionOfTheDefaultZone() {
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        DstTransition zone = new DstTransition();

        assertTrue(TimeUtil.fillZoneInfo(zone));

        long now = System.currentTimeMillis() / 1000;
        // status is read as the time of the next change, which must fall within 366 days from now.
        assertTrue(zone.status > now && zone.status < now + 366L * 86400);
        // after the change the offset is EDT (-4 h, daylight) or EST (-5 h, standard)
        assertEquals(zone.progress == -4 * 3600, zone.finished);
        assertTrue(zone.progress == -4 * 3600 || zone.progress == -5 * 3600);
    }

    @Test
    public void aZoneWithoutTransitionsResetsTheInfo() {
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Starts from non-zero values so that the test can see them reset, since UTC has no
        // transitions.
        DstTransition zone = new DstTransition(5, 5, true);

        assertTrue(TimeUtil.fillZoneInfo(zone));

        assertEquals(0, zone.status);
        assertEquals(0, zone.progress);
        assertEquals(false, zone.finished);
    }

    @Test
    public void aLocalDateIsItsUtcMidnight() {
        // 16139 days × 86400 s = 1394409600, midnight UTC on 2014-03-10.
        assertEquals(1394409600, TimeUtil.localDateToEpochSeconds(new LocalDate(2014, 3, 10)));
    }
}
