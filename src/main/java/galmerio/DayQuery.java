/*
 * Runs queries for one calendar day, fixed when the object is built, under one ZoneKind. Each
 * query goes through queryDay, which turns the date and kind into a second range, opens a
 * SlotCursor over MONITOR and RMR slots and reports the day's span through a TimeSpan.
 * loadDayStats turns the cursor totals into a DailySummary, and getRecordList hands the cursor to
 * IntervalSummarizer. The fetch methods ask the SQL backend for the first or last monitor
 * timestamp. Every path that opens a cursor closes it before returning.
 */
package galmerio;

import java.util.ArrayList;
import java.util.Calendar;

public class DayQuery
        extends TimeRangeQuery {
    private final int year;
    /**
     * Month counts from 1, because the constructors add one to Calendar's zero-based MONTH.
     */
    private final int month;
    private final int day;
    private final ZoneKind mode;

    /**
     * Uses the device's current date with the BLT kind.
     */
    public static DayQuery forToday(final SleepDatabase sleepDatabase) {
        return new DayQuery(sleepDatabase);
    }

    /**
     * Uses the device's current date with the given kind.
     */
    public static DayQuery forMode(final SleepDatabase sleepDatabase, final ZoneKind zoneKind) {
        return new DayQuery(sleepDatabase, zoneKind);
    }

    public static DayQuery forDate(final SleepDatabase sleepDatabase, final int year, final int month, final int day, final ZoneKind zoneKind) {
        return new DayQuery(sleepDatabase, year, month, day, zoneKind);
    }

    private DayQuery(final SleepDatabase sleepDatabase) {
        super(sleepDatabase);
        final Calendar instance = Calendar.getInstance();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH (counting from 0) and DAY_OF_MONTH, read in
        // the device's default zone.
        this.year = instance.get(1);
        this.month = 1 + instance.get(2);
        this.day = instance.get(5);
        this.mode = ZoneKind.BLT;
    }

    private DayQuery(final SleepDatabase sleepDatabase, final ZoneKind mode) {
        super(sleepDatabase);
        final Calendar instance = Calendar.getInstance();
        this.year = instance.get(1);
        this.month = 1 + instance.get(2);
        this.day = instance.get(5);
        this.mode = mode;
    }

    /**
     * Takes year, month and day as given, with no range check; month counts from 1 to match the
     * other constructors.
     */
    private DayQuery(final SleepDatabase sleepDatabase, final int year, final int month, final int day, final ZoneKind mode) {
        super(sleepDatabase);
        this.year = year;
        this.month = month;
        this.day = day;
        this.mode = mode;
    }

    /**
     * Returns PARAM_ERR for a null summary and DB_ERROR when no cursor opens; otherwise NOERR. A
     * day with no totals is still NOERR and leaves the summary as clear() left it, with no header
     * filled.
     */
    public ErrorCode loadDayStats(final DailySummary dailySummary) {
        if (dailySummary == null) {
            return ErrorCode.PARAM_ERR;
        }
        // Cleared first, so a return after this point leaves no values from an earlier call.
        dailySummary.clear();
        final TimeSpan timeSpan = new TimeSpan(0L, 0L);
        // queryDay writes the day's inclusive span into timeSpan, which the header step below
        // shifts and records.
        final SlotCursor queryDay = this.queryDay(this.year, this.month, this.day, this.mode, timeSpan);
        if (queryDay == null) {
            return ErrorCode.DB_ERROR;
        }
        final SessionStats totals = queryDay.getTotals();
        // The totals object is still read after the cursor is closed.
        queryDay.close();
        if (totals == null) {
            return ErrorCode.NOERR;
        }
        // The cursor totals are copied under this fixed field mapping; fiveMinuteActiveHours and
        // extraCount have no source and are set to 0.
        dailySummary.distanceMeters = totals.minValue;
        dailySummary.activeCalories = totals.maxValue;
        dailySummary.bmrCalories = totals.avgValue;
        dailySummary.activeSeconds = totals.totalValue;
        dailySummary.steps = totals.count;
        dailySummary.activityMinutesHigh = totals.steps;
        dailySummary.activityMinutesLow = totals.calories;
        dailySummary.fiveMinuteActiveHours = 0;
        dailySummary.aerobicSteps = totals.minutes;
        dailySummary.extraCount = 0;
        // The user's goal goes into heartData only when a user record loads; otherwise heartData
        // keeps what clear() left.
        final UserState userState = new UserState();
        if (this.database.loadUser(userState)) {
            dailySummary.heartData.copyFrom(userState.goal);
        }
        int startOffset;
        int endOffset = 0;
        // The BLT kind looks up the stored local offset at each end of the span separately, so
        // start and end can get different offsets, and each is subtracted from its own end.
        if (this.mode == ZoneKind.BLT) {
            startOffset = this.database.getLocalOffset(timeSpan.start, true);
            endOffset = this.database.getLocalOffset(timeSpan.end, true);
            timeSpan.start -= startOffset;
            timeSpan.end -= endOffset;
        }
        else {
            // The HLT kind applies the device's current offset to both ends. With offset 3600 the
            // span start moves from dayStart to dayStart - 3600, and fillDateInfo adds 3600 back,
            // so the header's calendar fields are those of dayStart itself.
            if (this.mode == ZoneKind.HLT) {
                endOffset = TimeUtil.offsetSeconds();
                timeSpan.start -= endOffset;
                timeSpan.end -= endOffset;
            }
            // Both offsets are equal here: the device offset for HLT, or 0 for UTC and any other
            // kind, whose span stays as queryDay set it.
            startOffset = endOffset;
        }
        // The user id passed to the header is always 1.
        this.fillDateInfo(1L, timeSpan, startOffset, endOffset, dailySummary.header);
        return ErrorCode.NOERR;
    }

    /**
     * Returns null when no cursor opens, else IntervalSummarizer.summarize's result with n passed
     * through. A non-null sessionStats receives a copy of the cursor's totals first.
     */
    public IntervalSummarizer.IntervalSummary getRecordList(final int n, final SessionStats sessionStats) {
        final TimeSpan timeSpan = new TimeSpan(0L, 0L);
        final SlotCursor queryDay = this.queryDay(this.year, this.month, this.day, this.mode, timeSpan);
        if (queryDay == null) {
            return null;
        }
        if (sessionStats != null) {
            sessionStats.copyFrom(queryDay.getTotals());
        }
        // The span's end is inclusive (dayStart + 86399), so adding one passes the second just
        // after the day, dayStart + 86400.
        final IntervalSummarizer.IntervalSummary summarize = IntervalSummarizer.summarize(queryDay, n, timeSpan.start, timeSpan.end + 1L, this.mode);
        // Closed only after summarize, which reads from the cursor.
        queryDay.close();
        return summarize;
    }

    public ZoneKind getMode() {
        return this.mode;
    }

    /**
     * Writes the year, 1-based month and day of the earliest non-redundant MONITOR slot timestamp,
     * in the kind's time base, into array[0..2]; array needs at least three slots. Returns
     * DB_ERROR when there is no backend.
     */
    public ErrorCode fetchStartTime(final ZoneKind zoneKind, final int[] array) {
        final SqlDatabase backend = this.database.getBackend();
        ErrorCode errorCode;
        if (backend == null) {
            errorCode = ErrorCode.DB_ERROR;
        }
        else {
            // buildMinMaxQuery's SELECT plus getDayFilter's FROM/WHERE form the whole statement.
            // useRecordingEnd is false, so slot timestamps are read. The filter has no date term,
            // so the result is not limited to this object's day.
            long queryLong = backend.queryLong(this.buildMinMaxQuery(zoneKind, true, false) + this.getDayFilter(), null);
            // A result of 0 is taken as no data and replaced by the current time in the same kind,
            // so the array always receives a date.
            if (queryLong == 0L) {
                queryLong = this.nowSeconds(zoneKind);
            }
            // The long is narrowed to int before the UTC calendar reads it.
            this.fillYearMonthDay((int)queryLong, array);
            errorCode = ErrorCode.NOERR;
        }
        return errorCode;
    }

    /**
     * Same as fetchStartTime but with max, giving the latest slot's date.
     */
    public ErrorCode fetchEndTime(final ZoneKind zoneKind, final int[] array) {
        final SqlDatabase backend = this.database.getBackend();
        ErrorCode errorCode;
        if (backend == null) {
            errorCode = ErrorCode.DB_ERROR;
        }
        else {
            long queryLong = backend.queryLong(this.buildMinMaxQuery(zoneKind, false, false) + this.getDayFilter(), null);
            if (queryLong == 0L) {
                queryLong = this.nowSeconds(zoneKind);
            }
            this.fillYearMonthDay((int)queryLong, array);
            errorCode = ErrorCode.NOERR;
        }
        return errorCode;
    }

    /**
     * Maps a date and kind to a query range and opens an ordered cursor over MONITOR and RMR slots
     * in it; callers treat a null return as failure.
     */
    SlotCursor queryDay(final int year, final int month, final int day, final ZoneKind zoneKind, TimeSpan timeSpan) {
        // A null timeSpan is replaced by a local one, so callers that do not need the span can
        // pass null.
        if (timeSpan == null) {
            timeSpan = new TimeSpan(0L, 0L);
        }
        final int dayStart = this.dayStart(year, month, day);
        boolean useBlt = false;
        final long n4 = 0L;
        long rangeStart = 0L;
        long rangeEnd = 0L;
        boolean b = false;
        // UTC and BLT query the day's own seconds, and only BLT passes useBlt = true to the DAO.
        // For dayStart D, the range is D..D+86400 and the span is D..D+86399.
        if (zoneKind == ZoneKind.UTC || zoneKind == ZoneKind.BLT) {
            rangeStart = dayStart;
            rangeEnd = dayStart + 86400;
            if (zoneKind == ZoneKind.BLT) {
                b = true;
            }
            useBlt = b;
            timeSpan.start = dayStart;
            timeSpan.end = dayStart + 86399;
        }
        else {
            // Any kind other than UTC, BLT and HLT leaves the range at 0..0 and the span
            // untouched.
            rangeEnd = n4;
            // HLT shifts the range back by the device's current offset, while the reported span
            // stays on the unshifted day. With offset 7200 the range is D-7200..D+79200 and the
            // span is D..D+86399.
            if (zoneKind == ZoneKind.HLT) {
                final int offsetSeconds = TimeUtil.offsetSeconds();
                rangeStart = dayStart - offsetSeconds;
                rangeEnd = dayStart - offsetSeconds + 86400;
                timeSpan.start = dayStart;
                timeSpan.end = dayStart + 86399;
                useBlt = false;
            }
        }
        // Both slot types are requested, in this order.
        final ArrayList<SlotType> list = new ArrayList<SlotType>(2);
        list.add(SlotType.MONITOR);
        list.add(SlotType.RMR);
        return this.database.getSessionDao().queryRangeOrdered(list, rangeStart, rangeEnd, useBlt);
    }

    /**
     * Only MONITOR slots not marked redundant count here, unlike queryDay, which also reads RMR
     * slots. The text starts with FROM so it can follow buildMinMaxQuery's SELECT clause.
     */
    String getDayFilter() {
        return "FROM TSlot WHERE eSlotType=" + SlotType.MONITOR.getCode() + " AND bRedundantForTime=0";
    }
}
