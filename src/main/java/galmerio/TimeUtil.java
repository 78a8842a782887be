/*
 * Time helpers that work in whole epoch seconds: day starts come from flooring to 86400-second
 * days after shifting by a zone offset, calendar dates become UTC-midnight seconds, and
 * fillZoneInfo reports the default zone's next offset change.
 */
package galmerio;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public final class TimeUtil {
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static int offsetSeconds() {
        return offsetMillis() / 1000;
    }

    /**
     * Uses the default zone's offset at the current instant, so daylight saving is included.
     */
    public static int offsetMillis() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Shifts into local time, floors to the day, then shifts back; t 100000 with offset 3600 gives
     * 103600, floored to 86400, minus 3600 = 82800.
     */
    public static int alignToDayWithOffset(int t, int offset) {
        return startOfDay(t + offset) - offset;
    }

    public static boolean isAfterLocalDayStart(long t) {
        return isAfterDayStart(t, offsetSeconds());
    }

    /**
     * True when t is at or after the start of the current day in the zone given by offset.
     */
    public static boolean isAfterDayStart(long t, int offset) {
        return t >= ((long) alignToDayWithOffset((int) nowSeconds(), offset));
    }

    public static int dateToEpochSeconds(int yyyy, int mm, int dd) {
        long millis = utcCalendarOf(yyyy, mm, dd).getTimeInMillis();
        return (int) (millis / 1000);
    }

    public static Calendar utcCalendarOf(int yyyy, int mm, int dd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, so mm is taken as 1 to 12.
        calendar.set(yyyy, mm - 1, dd, 0, 0, 0);
        // Field 14 is Calendar.MILLISECOND; getInstance leaves the current milliseconds set, and
        // they would otherwise shift the result.
        calendar.set(14, 0);
        return calendar;
    }

    private static int floorToDay(int t, boolean addDay) {
        int result;
        if (addDay) {
            result = t + 86400;
        } else {
            result = t;
        }
        return result - (result % 86400);
    }

    private static int startOfDay(int t) {
        return floorToDay(t, false);
    }

    public static int localDateToEpochSeconds(LocalDate localDate) {
        return dateToEpochSeconds(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
    }

    public static boolean isToday(LocalDate localDate) {
        return localDate.equals(LocalDate.now());
    }

    public static boolean fillZoneInfo(DstTransition zone) {
        if (zone == null) {
            return false;
        }
        DateTimeZone dtz = DateTimeZone.getDefault();
        long now = System.currentTimeMillis();
        boolean z = true;
        long nextOffsetTransition = dtz.nextTransition(now);
        // If dtz.nextTransition(now) returns now itself, status, progress and finished are reset. Otherwise
        // status holds that instant in seconds.
        if (now == nextOffsetTransition) {
            zone.status = 0;
            zone.progress = 0;
            zone.finished = false;
        } else {
            // status holds the transition instant in seconds, progress holds the offset in seconds
            // that applies from then on, and finished is true when that offset is not the standard
            // one.
            zone.status = (int) (nextOffsetTransition / 1000);
            zone.progress = dtz.getOffset(nextOffsetTransition) / 1000;
            if (dtz.isStandardOffset(nextOffsetTransition)) {
                z = false;
            }
            zone.finished = z;
        }
        return true;
    }
}
