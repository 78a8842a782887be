/*
 * Base for day queries over a SleepDatabase. It turns dates into epoch seconds, gives the current
 * time in a chosen ZoneKind, builds SELECT min/max clauses over slot or recording-end timestamps,
 * and fills summary headers and year-month-day arrays. Both fill methods read calendar fields in
 * UTC, so a caller that wants local fields passes seconds with the offset already added. DayQuery
 * appends FROM and WHERE to the clause and runs it through the database's backend.
 */
package galmerio;

import java.util.Calendar;
import java.util.TimeZone;

abstract class TimeRangeQuery {
    /**
     * Used by both fill methods, so Calendar fields come out without the device zone applied.
     */
    private static final TimeZone UTC_ZONE;
    /**
     * Shared with subclasses, which run their queries and lookups through it.
     */
    final SleepDatabase database;

    TimeRangeQuery(final SleepDatabase database) {
        this.database = database;
    }

    /**
     * Delegates to TimeUtil.dateToEpochSeconds; month counts from 1, as DayQuery passes it.
     */
    int dayStart(final int year, final int month, final int day) {
        return TimeUtil.dateToEpochSeconds(year, month, day);
    }

    /**
     * Seconds since the epoch, plus the device's current offset for every kind except UTC,
     * including BLT. With offset -18000 the result is 18000 seconds below UTC.
     */
    int nowSeconds(final ZoneKind zoneKind) {
        int n = (int)(System.currentTimeMillis() / 1000L);
        if (zoneKind != ZoneKind.UTC) {
            n += TimeUtil.offsetSeconds();
        }
        return n;
    }

    /**
     * Builds only the SELECT clause, hence the trailing space: the caller appends FROM and WHERE.
     * useMin picks min over max, and useRecordingEnd picks the recording end columns over the slot
     * timestamp columns. BLT reads the stored local column, while other non-UTC kinds add the
     * device's current offset as a literal.
     */
    String buildMinMaxQuery(final ZoneKind zoneKind, final boolean useMin, final boolean useRecordingEnd) {
        final StringBuilder sb = new StringBuilder();
        if (useRecordingEnd) {
            if (useMin) {
                if (zoneKind == ZoneKind.UTC) {
                    sb.append("SELECT min(tTimeEnd) ");
                }
                else if (zoneKind == ZoneKind.BLT) {
                    sb.append("SELECT min(tTimeBLTEnd) ");
                }
                else {
                    // The offset goes into the SQL as a literal; a negative one gives text such as
                    // tTimeEnd+-18000, which SQL reads as adding a negative number.
                    sb.append("SELECT min(tTimeEnd+");
                    sb.append(TimeUtil.offsetSeconds());
                    sb.append(") ");
                }
            }
            else if (zoneKind == ZoneKind.UTC) {
                sb.append("SELECT max(tTimeEnd) ");
            }
            else if (zoneKind == ZoneKind.BLT) {
                sb.append("SELECT max(tTimeBLTEnd) ");
            }
            else {
                sb.append("SELECT max(tTimeEnd+");
                sb.append(TimeUtil.offsetSeconds());
                sb.append(") ");
            }
        }
        else if (useMin) {
            if (zoneKind == ZoneKind.UTC) {
                sb.append("SELECT min(tTimestamp) ");
            }
            else if (zoneKind == ZoneKind.BLT) {
                sb.append("SELECT min(tBlt) ");
            }
            else {
                sb.append("SELECT min(tTimestamp+");
                sb.append(TimeUtil.offsetSeconds());
                sb.append(") ");
            }
        }
        else if (zoneKind == ZoneKind.UTC) {
            sb.append("SELECT max(tTimestamp) ");
        }
        else if (zoneKind == ZoneKind.BLT) {
            sb.append("SELECT max(tBlt) ");
        }
        else {
            sb.append("SELECT max(tTimestamp+");
            sb.append(TimeUtil.offsetSeconds());
            sb.append(") ");
        }
        return sb.toString();
    }

    /**
     * startTime and endTime are stored as given, with the two offsets beside them. The calendar
     * fields come from start + startUtcOffset read in UTC, so a start S with offset 3600 yields
     * the fields of S + 3600. id is always 0 and version always 1.
     */
    void fillDateInfo(final long userId, final TimeSpan timeSpan, final int startUtcOffset, final int endUtcOffset, final SummaryHeader summaryHeader) {
        final long n = timeSpan.start + startUtcOffset;
        final Calendar instance = Calendar.getInstance();
        // The zone is set after the time; Calendar recomputes its fields on the next get, so this
        // order does not change the result.
        instance.setTimeInMillis((timeSpan.start + startUtcOffset) * 1000L);
        instance.setTimeZone(TimeRangeQuery.UTC_ZONE);
        summaryHeader.id = 0L;
        summaryHeader.userId = userId;
        summaryHeader.version = 1;
        summaryHeader.startTime = timeSpan.start;
        summaryHeader.endTime = timeSpan.end;
        summaryHeader.startUtcOffset = startUtcOffset;
        summaryHeader.endUtcOffset = endUtcOffset;
        // Calendar months count from 0, hence the added one; field 5 is DAY_OF_MONTH and field 1
        // is YEAR.
        summaryHeader.month = (byte)(1 + instance.get(2));
        summaryHeader.day = (byte)instance.get(5);
        summaryHeader.year = (short)instance.get(1);
        // Field 11 is the 24-hour HOUR_OF_DAY field, so values run from 0 to 23.
        summaryHeader.hour = (byte)instance.get(11);
        summaryHeader.minute = (byte)instance.get(12);
        summaryHeader.second = (byte)instance.get(13);
        // Field 12 is MINUTE, 13 is SECOND and 7 is DAY_OF_WEEK, which runs from 1 for Sunday to 7
        // for Saturday.
        summaryHeader.dayOfWeek = (byte)instance.get(7);
    }

    /**
     * Writes the year, 1-based month and day of second n, read in UTC, into array[0], [1] and [2];
     * array needs a length of at least 3.
     */
    void fillYearMonthDay(final long n, final int[] array) {
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(1000L * n);
        instance.setTimeZone(TimeRangeQuery.UTC_ZONE);
        array[0] = instance.get(1);
        array[1] = 1 + instance.get(2);
        array[2] = instance.get(5);
    }

    static {
        UTC_ZONE = TimeZone.getTimeZone("UTC");
    }
}
