/*
 * Builds sleep summaries and recording lists for one calendar day. Each query is fixed at creation
 * to a year, month, day, time mode and nap filter. fillSummary and loadRecords pass these to
 * queryRecordings, which turns the day into a range of seconds and a set of recording modes, then
 * asks the recording DAO for a cursor. fillSummary then adds up each recording's totals through
 * accumulate and accumulateRecord, and shifts the day's span by the mode's offset before writing
 * the header. queryStart and queryEnd build raw SQL from buildMinMaxQuery and buildWhereClause to
 * find a boundary day of the stored recordings.
 */
package galmerio;

import java.util.ArrayList;

public class DayRecordingQuery extends TimeRangeQuery {
    private final int day;
    private final int month;
    private final TriState napFilter;
    private final ZoneKind timeMode;
    private final int year;

    /**
     * Used by create: year, month and day are zero, the mode is UTC and the nap filter is
     * TriState.NO, so only SLEEP recordings pass.
     */
    private DayRecordingQuery(SleepDatabase sleepDatabase) {
        super(sleepDatabase);
        this.year = 0;
        this.month = 0;
        this.day = 0;
        this.timeMode = ZoneKind.UTC;
        this.napFilter = TriState.NO;
    }

    private DayRecordingQuery(SleepDatabase sleepDatabase, int year, int month, int day, ZoneKind zoneKind, TriState triState) {
        super(sleepDatabase);
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeMode = zoneKind;
        this.napFilter = triState;
    }

    public static DayRecordingQuery create(SleepDatabase sleepDatabase) {
        return new DayRecordingQuery(sleepDatabase);
    }

    public static DayRecordingQuery createFor(SleepDatabase sleepDatabase, int year, int month, int day, ZoneKind zoneKind, TriState triState) {
        return new DayRecordingQuery(sleepDatabase, year, month, day, zoneKind, triState);
    }

    /**
     * Writes the day of the matching boundary recording into yearMonthDay. It differs from
     * queryEnd only in the second buildMinMaxQuery flag and in the queryLong overload. The time is
     * cast to int and aligned to its day with offset 0 before fillYearMonthDay splits it into
     * fields.
     */
    public ErrorCode queryStart(ZoneKind zoneKind, TriState triState, int[] yearMonthDay) {
        SqlDatabase backend = this.database.getBackend();
        if (backend == null) {
            return ErrorCode.DB_ERROR;
        }
        long queryLong = backend.queryLong(buildMinMaxQuery(zoneKind, true, true) + buildWhereClause(triState));
        // A zero result is replaced with nowSeconds for the same zone kind, so the caller always
        // gets a filled date when the backend exists.
        if (queryLong == 0) {
            queryLong = (long) nowSeconds(zoneKind);
        }
        fillYearMonthDay(TimeUtil.alignToDayWithOffset((int) queryLong, 0), yearMonthDay);
        return ErrorCode.NOERR;
    }

    /**
     * Counterpart of queryStart with the other buildMinMaxQuery flag; the same zero fallback and
     * day alignment apply.
     */
    public ErrorCode queryEnd(ZoneKind zoneKind, TriState triState, int[] yearMonthDay) {
        SqlDatabase backend = this.database.getBackend();
        if (backend == null) {
            return ErrorCode.DB_ERROR;
        }
        long queryLong = backend.queryLong(buildMinMaxQuery(zoneKind, false, true) + buildWhereClause(triState), null);
        if (queryLong == 0) {
            queryLong = (long) nowSeconds(zoneKind);
        }
        fillYearMonthDay(TimeUtil.alignToDayWithOffset((int) queryLong, 0), yearMonthDay);
        return ErrorCode.NOERR;
    }

    /**
     * Resets the summary, then adds every recording of the stored day into it. timeSpan goes into
     * queryRecordings and comes back holding the day's first and last second. Those are then moved
     * by the mode's offset and passed to fillDateInfo together with the offsets used. A null
     * summary gives PARAM_ERR; a missing cursor gives DB_ERROR and leaves the summary reset.
     */
    public ErrorCode fillSummary(SleepSummary sleepSummary) {
        if (sleepSummary == null) {
            return ErrorCode.PARAM_ERR;
        }
        sleepSummary.reset();
        TimeSpan timeSpan = new TimeSpan(0L, 0L);
        RecordingCursor queryRecordings = queryRecordings(this.year, this.month, this.day, this.timeMode, this.napFilter, timeSpan);
        if (queryRecordings == null) {
            return ErrorCode.DB_ERROR;
        }
        accumulate(queryRecordings, sleepSummary);
        queryRecordings.close();
        int endOffset = 0;
        int startOffset = 0;
        // For BLT each end is shifted by the database's local offset at that instant, so start and
        // end offsets can differ. HLT uses one TimeUtil offset for both ends, and UTC leaves the
        // span unshifted with zero offsets.
        if (this.timeMode == ZoneKind.BLT) {
            startOffset = this.database.getLocalOffset(timeSpan.start, true);
            endOffset = this.database.getLocalOffset(timeSpan.end, true);
            timeSpan.start -= (long) startOffset;
            timeSpan.end -= (long) endOffset;
        } else if (this.timeMode == ZoneKind.HLT) {
            endOffset = TimeUtil.offsetSeconds();
            timeSpan.start -= (long) endOffset;
            timeSpan.end -= (long) endOffset;
            startOffset = endOffset;
        } else {
            endOffset = 0;
            startOffset = 0;
        }
        fillDateInfo((long) 1, timeSpan, startOffset, endOffset, sleepSummary.header);
        // Hook run once the summary is complete; it is empty here and package-visible, so an
        // extending class can post-process.
        onLoaded(sleepSummary);
        return ErrorCode.NOERR;
    }

    /**
     * Builds a summary from a single recording instead of a day query. The per-record sums are the
     * same, recordCount is fixed at 1, and averageValue is that recording's time to sleep
     * undivided. The header uses the recording's own start, end and stored offsets rather than a
     * mode shift.
     */
    public ErrorCode fillSummaryFromRecord(Recording recording, SleepSummary sleepSummary) {
        if (sleepSummary == null) {
            return ErrorCode.PARAM_ERR;
        }
        int[] timeToSleepSum = new int[1];
        sleepSummary.reset();
        SlotCursor samples = recording.getSamples();
        if (samples == null) {
            return ErrorCode.DB_ERROR;
        }
        accumulateRecord(recording, samples, sleepSummary, timeToSleepSum);
        samples.close();
        sleepSummary.recordCount = 1;
        // Total duration counts deep and light seconds only; awake seconds are kept separately and
        // are not part of it.
        sleepSummary.totalDuration = sleepSummary.deepSleepSecs + sleepSummary.lightSleepSecs;
        sleepSummary.averageValue = timeToSleepSum[0];
        fillDateInfo((long) 1, new TimeSpan(recording.getTimeStart(), recording.getTimeEnd()), recording.getOffsetStart(), recording.getOffsetEnd(), sleepSummary.header);
        onLoaded(sleepSummary);
        return ErrorCode.NOERR;
    }

    /**
     * Returns the stored day's recordings in cursor order, or null when the query yields no
     * cursor. A non-null totals object first receives the cursor's summary. The array is sized
     * from getCount, and each moveToNext fills the next slot.
     */
    public Recording[] loadRecords(RecordingTotals recordingTotals) {
        Recording[] recordings = null;
        RecordingCursor queryRecordings = queryRecordings(this.year, this.month, this.day, this.timeMode, this.napFilter, null);
        if (queryRecordings != null) {
            if (recordingTotals != null) {
                recordingTotals.copyFrom(queryRecordings.getSummary());
            }
            recordings = new Recording[queryRecordings.getCount()];
            int i = 0;
            while (queryRecordings.moveToNext()) {
                recordings[i] = queryRecordings.getRecording();
                i++;
            }
            queryRecordings.close();
        }
        return recordings;
    }

    public ZoneKind getTimeMode() {
        return this.timeMode;
    }

    /**
     * Turns a calendar day into the seconds range and filters given to the recording DAO. For UTC
     * and BLT the range runs from dayStart to dayStart+86400, and BLT additionally sets the DAO's
     * local-time flag. For HLT the range is moved back by the TimeUtil offset: an offset of 3600
     * gives dayStart-3600 to dayStart+82800. In each of these three modes the span written back is
     * dayStart to dayStart+86399, the day's last second. Callers may pass null when they do not
     * need the span.
     */
    RecordingCursor queryRecordings(int year, int month, int day, ZoneKind zoneKind, TriState triState, TimeSpan timeSpan) {
        boolean useLocalTime = false;
        if (timeSpan == null) {
            timeSpan = new TimeSpan(0L, 0L);
        }
        long rangeStart = 0;
        long rangeEnd = 0;
        int dayStart = dayStart(year, month, day);
        if (zoneKind == ZoneKind.UTC || zoneKind == ZoneKind.BLT) {
            long dayBegin = (long) dayStart;
            long dayEnd = (long) (dayStart + 86400);
            if (zoneKind == ZoneKind.BLT) {
                useLocalTime = true;
            }
            timeSpan.start = (long) dayStart;
            timeSpan.end = (long) (dayStart + 86399);
            rangeStart = dayBegin;
            rangeEnd = dayEnd;
        } else if (zoneKind == ZoneKind.HLT) {
            int offsetSeconds = TimeUtil.offsetSeconds();
            rangeStart = (long) (dayStart - offsetSeconds);
            rangeEnd = (long) ((dayStart - offsetSeconds) + 86400);
            timeSpan.start = (long) dayStart;
            timeSpan.end = timeSpan.start + 86399;
            useLocalTime = false;
        }
        // ONLY selects NAP, NO selects SLEEP and YES selects both, matching the eType test in
        // buildWhereClause.
        ArrayList types = new ArrayList(2);
        if (triState == TriState.ONLY) {
            types.add(RecordingMode.NAP);
        } else if (triState == TriState.NO) {
            types.add(RecordingMode.SLEEP);
        } else if (triState == TriState.YES) {
            types.add(RecordingMode.SLEEP);
            types.add(RecordingMode.NAP);
        }
        // Finished and in-progress recordings are both requested, so a recording still running
        // shows up in its day.
        ArrayList states = new ArrayList(1);
        states.add(RecordingState.FINISHED);
        states.add(RecordingState.IN_PROGRESS);
        return this.database.getRecordingDao().queryRecordings(types, rangeStart, rangeEnd, Integer.MAX_VALUE, 0, true, useLocalTime, Flags.DEFAULT, states, 0, 0, false, 0, null, false);
    }

    /**
     * Adds every recording in the cursor into the summary. A recording whose samples cursor is
     * null adds nothing, but it is still counted in recordCount because count comes from getCount.
     * averageValue is the integer mean of time to sleep over that count: 600 and 901 over 2 gives
     * 750. An empty cursor gives 0.
     */
    void accumulate(RecordingCursor recordingCursor, SleepSummary sleepSummary) {
        int average;
        int[] timeToSleepSum = new int[1];
        int count = recordingCursor.getCount();
        while (recordingCursor.moveToNext()) {
            Recording recording = recordingCursor.getRecording();
            SlotCursor samples = recording.getSamples();
            if (samples != null) {
                accumulateRecord(recording, samples, sleepSummary, timeToSleepSum);
                samples.close();
            }
        }
        sleepSummary.recordCount = count;
        sleepSummary.totalDuration = sleepSummary.deepSleepSecs + sleepSummary.lightSleepSecs;
        if (count == 0) {
            average = 0;
        } else {
            average = timeToSleepSum[0] / count;
        }
        sleepSummary.averageValue = average;
    }

    /**
     * Adds one recording's stage seconds, transition counts and time to sleep into the running
     * totals. timeToSleepSum is a one-element array so the sum carries across calls. The slot
     * cursor argument is not read here.
     */
    void accumulateRecord(Recording recording, SlotCursor slotCursor, SleepSummary sleepSummary, int[] timeToSleepSum) {
        // Fails with ClassCastException for a recording that is not a SleepRecording.
        SleepRecording sleepRecording = (SleepRecording) recording;
        sleepSummary.lightSleepSecs += sleepRecording.getTotalSecsLight();
        sleepSummary.deepSleepSecs += sleepRecording.getTotalSecsDeep();
        sleepSummary.awakeSecs += sleepRecording.getTotalSecsAwake();
        timeToSleepSum[0] = timeToSleepSum[0] + sleepRecording.getTimeToSleep();
        sleepSummary.deepToLightTransitions += sleepRecording.getDeepToLightTransitions();
        sleepSummary.lightToDeepTransitions += sleepRecording.getLightToDeepTransitions();
        sleepSummary.sleepToAwakeTransitions += sleepRecording.getSleepToAwakeTransitions();
        sleepSummary.awakeToSleepTransitions += sleepRecording.getAwakeToSleepTransitions();
    }

    void onLoaded(SleepSummary sleepSummary) {
    }

    /**
     * Returns the FROM/WHERE tail that is appended to buildMinMaxQuery. ONLY and NO compare eType
     * to one mode code; YES, and any other value, use IN with both codes. Rows flagged as pending
     * delete or redundant for time are excluded. The trailing space lets more SQL follow.
     */
    String buildWhereClause(TriState triState) {
        StringBuilder sb = new StringBuilder();
        sb.append("FROM TRecording WHERE eType");
        if (triState == TriState.ONLY) {
            sb.append('=');
            sb.append(RecordingMode.NAP.getCode());
        } else if (triState == TriState.NO) {
            sb.append('=');
            sb.append(RecordingMode.SLEEP.getCode());
        } else {
            sb.append(" IN (");
            sb.append(RecordingMode.NAP.getCode());
            sb.append(',');
            sb.append(RecordingMode.SLEEP.getCode());
            sb.append(')');
        }
        sb.append(" AND bDeletePend=0 AND bRedundantForTime=0 ");
        return sb.toString();
    }
}
