/*
 * Robolectric tests of two static text and date helpers: PledgeUtils.capitalizeWords, and
 * Utils.getDaysBetween under a default zone east of UTC. The second test changes both the JDK and
 * the Joda default zones and restores them in finally, so later tests keep the original zone.
 */
package com.pridarix.up.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** Texts the app builds for the screens from what the service sends. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aPledgeStatusWithDoubledOrLeadingSpacesIsCapitalized() {
        // The expected output keeps every space where it was, including doubled and leading ones,
        // and gains a trailing exclamation mark.
        assertEquals("Drink  Water!", PledgeUtils.capitalizeWords("drink  water"));
        assertEquals(" Go!", PledgeUtils.capitalizeWords(" go"));
    }

    @Test
    public void feedDaysEastOfUtcChangeAtLocalMidnight() {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // a phone set to that zone
            DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            // 00:30 at UTC+8 is 16:30 UTC on the previous day, so counting UTC days would split
            // morning and lateEvening apart, while counting local days keeps them together.
            long morning = ZonedDateTime.of(2024, 3, 10, 0, 30, 0, 0, ZoneOffset.ofHours(8)).toEpochSecond();
            // 23 hours later is 23:30 local on the same day, and one more hour crosses local
            // midnight.
            long lateEvening = morning + 23 * 3600;
            assertEquals(0, Utils.getDaysBetween(morning, lateEvening));
            assertEquals(1, Utils.getDaysBetween(lateEvening, lateEvening + 3600));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }
}
