/*
 * Checks the plausibility rule for the phone's own step counter. Before each test a reading of
 * 1000 steps at time 1000 is stored, and isValidSteps then judges a new count and time against
 * that reading.
 */
package com.pridarix.up.bandless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's step counter is trusted only up to 7 steps a second since the last stored reading. */
@RunWith(RobolectricTestRunner.class)
public class BandlessStepCollectorTest {

    /**
     * One shared instance; the reading saved before each test is what every check compares
     * against.
     */
    private final BandlessStepCollector collector = BandlessStepCollector.getInstance();

    @Before
    public void storeLastReading() {
        collector.saveCumulativeStepsAndTime(1000, 1000);
    }

    @Test
    public void sevenStepsPerSecondAreTrusted() {
        // 1420 - 1000 = 420 steps over 1060 - 1000 = 60 seconds is exactly 7 per second, the top
        // of the trusted range.
        assertTrue(collector.isValidSteps(1420, 1060, "test"));
    }

    @Test
    public void eightStepsPerSecondAreRejected() {
        // 480 steps over 60 seconds is 8 per second, one over the limit.
        assertFalse(collector.isValidSteps(1480, 1060, "test"));
    }

    @Test
    public void aCounterThatWentBackIsRejected() {
        // 900 is below the stored 1000.
        assertFalse(collector.isValidSteps(900, 1060, "test"));
    }
}
