/*
 * Holds three date ranges, for monitor days, timed recordings and sleep recordings, plus a mode
 * bitmask, a status and an output buffer that subclasses append to. The constructor seeds every
 * range from the stored data through loadRanges, and the setters, which return this for chaining,
 * can narrow them afterwards but only while the status is NOERR. Subclasses then call the read
 * methods, which return null without querying when the status is bad or a range is inverted, and
 * set DB_ERROR when a query fails. readActivityDays advances monitorStart as it walks, so it uses
 * up its range.
 */
package galmerio;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Base for exports of sleep, timed and activity data over date ranges.
 */
public abstract class ExportQuery {

    /**
     * Each bound is a Calendar; a start after its end makes the matching read method return null.
     */
    protected Calendar monitorStart;
    protected Calendar monitorEnd;
    protected Calendar timedStart;
    protected Calendar timedEnd;
    protected Calendar sleepStart;
    protected Calendar sleepEnd;

    protected StringBuilder output;
    protected SleepDatabase database;

    /**
     * Once this is not NOERR every setter does nothing and every read returns null; nothing in
     * this class sets it back.
     */
    protected ErrorCode status;
    /**
     * Bit 1 enables details, bit 2 is the default mode, bit 4 selects the BLT zone outside default
     * mode, and bit 8 is the filtered mode.
     */
    protected int modeFlags;

    public ExportQuery(SleepDatabase db) {
        output = new StringBuilder();

        // Placeholders only; loadRanges overwrites all six bounds before the constructor returns.
        monitorStart = Calendar.getInstance();
        monitorEnd = Calendar.getInstance();
        timedStart = Calendar.getInstance();
        timedEnd = Calendar.getInstance();
        sleepStart = Calendar.getInstance();
        sleepEnd = Calendar.getInstance();

        database = db;
        status = ErrorCode.NOERR;

        // Default mode must be set before loadRanges, which reads the flags when it shifts the
        // monitor bounds.
        modeFlags |= 2;

        loadRanges();

    }

    public ExportQuery setMonitorStart(int year, int month, int day) {
        // The month is 1-based here and turned into Calendar's 0-based month; the start is
        // midnight of that day.
        return setMonitorStart(new GregorianCalendar(year, month - 1, day, 0, 0));
    }

    public ExportQuery setMonitorStart(Calendar date) {
        if (isValid()) {
            monitorStart = date;
        }
        return this;
    }

    public ExportQuery setMonitorEnd(int year, int month, int day) {
        // The end bound is 23:59:59 so the whole named day lies inside the range.
        return setMonitorEnd(new GregorianCalendar(year, month - 1, day, 23, 59, 59));
    }

    public ExportQuery setMonitorEnd(Calendar date) {
        if (isValid()) {
            monitorEnd = date;
        }
        return this;
    }

    public ExportQuery setTimedStart(int year, int month, int day) {
        return setTimedStart(new GregorianCalendar(year, month - 1, day, 0, 0));
    }

    public ExportQuery setTimedStart(Calendar date) {
        if (isValid()) {
            timedStart = date;
        }
        return this;
    }

    public ExportQuery setTimedEnd(int year, int month, int day) {
        return setTimedEnd(new GregorianCalendar(year, month - 1, day, 23, 59, 59));
    }

    public ExportQuery setTimedEnd(Calendar date) {
        if (isValid()) {
            timedEnd = date;
        }
        return this;
    }

    public ExportQuery setSleepStart(int year, int month, int day) {
        return setSleepStart(new GregorianCalendar(year, month - 1, day, 0, 0));
    }

    public ExportQuery setSleepStart(Calendar date) {
        if (isValid()) {
            sleepStart = date;
        }
        return this;
    }

    public ExportQuery setSleepEnd(int year, int month, int day) {
        return setSleepEnd(new GregorianCalendar(year, month - 1, day, 23, 59, 59));
    }

    public ExportQuery setSleepEnd(Calendar date) {
        if (isValid()) {
            sleepEnd = date;
        }
        return this;
    }

    public ExportQuery setStartOfDay(Calendar date) {
        // Calendar months are 0-based, so one is added to match the 1-based int overload.
        return setStartOfDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Moves the start of all three ranges to midnight of the same day; each setter checks validity
     * on its own.
     */
    public ExportQuery setStartOfDay(int year, int month, int day) {
        setMonitorStart(year, month, day);
        setTimedStart(year, month, day);
        setSleepStart(year, month, day);
        return this;
    }

    public ExportQuery setEndOfDay(Calendar date) {
        return setEndOfDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    public ExportQuery setEndOfDay(int year, int month, int day) {
        setMonitorEnd(year, month, day);
        setTimedEnd(year, month, day);
        setSleepEnd(year, month, day);
        return this;
    }

    public ExportQuery enableDetails() {
        modeFlags |= 1;
        return this;
    }

    public ExportQuery disableDetails() {
        modeFlags &= ~1;
        return this;
    }

    /**
     * Clears bits 2 and 4 and sets bit 2 again, leaving default mode on and BLT selection off;
     * bits 1 and 8 are kept.
     */
    public ExportQuery useDefaultMode() {
        modeFlags &= ~6;
        modeFlags |= 2;
        return this;
    }

    public String getOutput() {
        return output.toString();
    }

    public boolean isValid() {
        return status == ErrorCode.NOERR;
    }

    /**
     * Sets the initial ranges from the first and last stored recordings and monitor slots.
     */
    private boolean loadRanges() {
        SqlDatabase backend = database.getBackend();
        // Only finished sleep recordings count, and the third argument matches bDeletePend = 0,
        // leaving out recordings pending deletion.
        String[] recArgs = new String[] { String.valueOf(RecordingMode.SLEEP.getCode()),
                String.valueOf(RecordingState.FINISHED.getCode()), "0" };

        int time = backend.queryIntWhere("TRecording", "min(tTimeBLTStart)",
                "eType=? AND eState=? AND bDeletePend=?", recArgs);
        // A result of 0 means no matching rows, so the bound falls back to the current day aligned
        // with the local offset.
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            sleepStart.setTimeInMillis(time * 1000l);
        } else {
            // Stored times are aligned with a zero offset, unlike the fallback, which uses the
            // local offset.
            time = TimeUtil.alignToDayWithOffset(time, 0);
            sleepStart.setTimeInMillis(time * 1000l);
        }

        time = backend.queryIntWhere("TRecording", "max(tTimeBLTEnd)",
                "eType=? AND eState=? AND bDeletePend=?", recArgs);
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            sleepEnd.setTimeInMillis(time * 1000l);
        } else {
            time = TimeUtil.alignToDayWithOffset(time, 0);
            sleepEnd.setTimeInMillis(time * 1000l);
            // One day is added so the end bound covers the whole day of the last recording's end.
            sleepEnd.add(Calendar.DAY_OF_YEAR, 1);
        }

        recArgs = new String[] { String.valueOf(RecordingMode.TIMED.getCode()),
                String.valueOf(RecordingState.FINISHED.getCode()), "0" };

        time = backend.queryIntWhere("TRecording", "min(tTimeBLTStart)",
                "eType=? AND eState=? AND bDeletePend=?", recArgs);
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            timedStart.setTimeInMillis(time * 1000l);
        } else {
            time = TimeUtil.alignToDayWithOffset(time, 0);
            timedStart.setTimeInMillis(time * 1000l);
        }

        time = backend.queryIntWhere("TRecording", "max(tTimeBLTEnd)",
                "eType=? AND eState=? AND bDeletePend=?", recArgs);
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            timedEnd.setTimeInMillis(time * 1000l);
        } else {
            time = TimeUtil.alignToDayWithOffset(time, 0);
            timedEnd.setTimeInMillis(time * 1000l);
            timedEnd.add(Calendar.DAY_OF_YEAR, 1);
        }

        recArgs = new String[] { String.valueOf(SlotType.MONITOR.getCode()) };

        time = backend.queryIntWhere("TSlot", "min(tTimestamp)",
                "eSlotType=? AND bRedundantForTime=0", recArgs);
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            monitorStart.setTimeInMillis(time * 1000l);
        } else {
            // Outside filtered mode, a slot from an earlier day, or any slot when not in default
            // mode, is shifted by the database's offset for that timestamp; in filtered mode, or
            // for today's slot in default mode, the current local offset is added.
            if (!isFilteredMode() && (!isTodayTimestamp(time) || !isDefaultMode())) {
                time += database.getLocalOffset(time, false);
            } else {
                time += TimeUtil.offsetSeconds();
            }

            monitorStart.setTimeInMillis(time * 1000l);
        }

        time = backend.queryIntWhere("TSlot", "max(tTimestamp)",
                "eSlotType=? AND bRedundantForTime=0", recArgs);
        if (time == 0) {
            time = TimeUtil.alignToDayWithOffset((int) TimeUtil.nowSeconds(),
                    TimeUtil.offsetSeconds());
            monitorEnd.setTimeInMillis(time * 1000l);
        } else {
            if (!isFilteredMode() && (!isTodayTimestamp(time) || !isDefaultMode())) {
                time += database.getLocalOffset(time, false);
            } else {
                time += TimeUtil.offsetSeconds();
            }

            monitorEnd.setTimeInMillis(time * 1000l);
        }

        return true;
    }

    /**
     * Reads the timestamp as epoch seconds in the default zone and checks whether it falls on the
     * current date.
     */
    private boolean isTodayTimestamp(int timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp * 1000l);
        return isToday(cal);
    }

    private boolean isToday(Calendar cal) {
        Calendar today = Calendar.getInstance();

        // Era, year, month and day must all match; the time of day is ignored.
        return (cal.get(Calendar.ERA) == today.get(Calendar.ERA))
                && (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR))
                && (cal.get(Calendar.MONTH) == today.get(Calendar.MONTH))
                && (cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH));
    }

    protected boolean isDefaultMode() {
        boolean result = false;
        if ((modeFlags & 2) != 0) {
            result = true;
        }
        return result;
    }

    protected boolean usesBlt() {
        boolean result = false;
        if ((modeFlags & 4) != 0) {
            result = true;
        }
        return result;
    }

    protected boolean isFilteredMode() {
        boolean result = false;
        if ((modeFlags & 8) != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the timed recordings the DAO finds between the timed bounds, as epoch seconds, or
     * null on bad status, an inverted range or a failed query.
     */
    protected ArrayList<Recording> readTimedSlots() {

        if (!isValid()) {
            return null;
        }
        // An inverted range returns null without changing status, so the instance stays usable.
        if (timedStart.compareTo(timedEnd) > 0) {
            return null;
        }

        ArrayList<Recording> result = null;

        ArrayList<RecordingMode> modes = new ArrayList<RecordingMode>(1);
        modes.add(RecordingMode.TIMED);

        long from, until;
        from = timedStart.getTimeInMillis() / 1000;
        until = timedEnd.getTimeInMillis() / 1000;
        RecordingCursor rc = database.getRecordingDao().queryRecordingsInSpan(modes, from, until);
        if (rc != null) {

            result = rc.getAllRecordings();
            // The cursor is closed only after every recording has been copied into the list.
            rc.close();

        } else {
            status = ErrorCode.DB_ERROR;
        }

        return result;
    }

    protected ArrayList<SleepSummary> readSleepSessions() {

        if (!isValid()) {
            return null;
        }
        if (sleepStart.compareTo(sleepEnd) > 0) {
            return null;
        }

        ArrayList<SleepSummary> result = null;

        // The sleep export covers both sleep and nap recordings.
        ArrayList<RecordingMode> modes = new ArrayList<RecordingMode>(2);
        modes.add(RecordingMode.SLEEP);
        modes.add(RecordingMode.NAP);

        long from, until;
        from = sleepStart.getTimeInMillis() / 1000;
        until = sleepEnd.getTimeInMillis() / 1000;
        RecordingCursor rc = database.getRecordingDao().queryRecordingsInSpan(modes, from, until);
        if (rc != null) {

            result = new ArrayList<SleepSummary>();

            while (rc.moveToNext()) {
                Recording r = rc.getRecording();

                // A null recording or one without a type ends the loop entirely, keeping the
                // summaries gathered so far.
                if (r == null) break;
                if (!r.hasType()) break;

                // Each recording gets its own query object; a summary that fails to fill is
                // skipped without changing status.
                DayRecordingQuery rq = DayRecordingQuery.create(database);

                SleepSummary ss = new SleepSummary();

                ErrorCode err = rq.fillSummaryFromRecord(r, ss);

                if (err == ErrorCode.NOERR) {
                    result.add(ss);
                }
            }
            rc.close();

        } else {
            status = ErrorCode.DB_ERROR;
        }

        return result;
    }

    protected ArrayList<DailySummary> readActivityDays() {
        if (!isValid()) {
            return null;
        }
        if (monitorStart.compareTo(monitorEnd) > 0) {
            return null;
        }

        // Unlike the other readers, a failure on the first day still returns an empty list rather
        // than null.
        ArrayList<DailySummary> result = new ArrayList<DailySummary>();
        if (isDefaultMode()) {
            // Walks one day at a time by moving monitorStart itself, so once the walk finishes a
            // later call returns null until the start is set again.
            while (monitorStart.compareTo(monitorEnd) <= 0) {
                
                DailySummary daily = new DailySummary();
                
                // In default mode today's day is read in the HLT zone and every earlier day in the
                // BLT zone.
                if (isToday(monitorStart)) {
                    DayQuery dq = DayQuery.forDate(database,
                            monitorStart.get(Calendar.YEAR), 
                            monitorStart.get(Calendar.MONTH) + 1,
                            monitorStart.get(Calendar.DAY_OF_MONTH), 
                            ZoneKind.HLT);
                    status = dq.loadDayStats(daily);
                } else {                    
                    DayQuery dq = DayQuery.forDate(database, 
                            monitorStart.get(Calendar.YEAR),
                            monitorStart.get(Calendar.MONTH) + 1,
                            monitorStart.get(Calendar.DAY_OF_MONTH), 
                            ZoneKind.BLT);
                    status = dq.loadDayStats(daily);
                }
                
                // The first failing day stops the walk, and its status stays stored, so the
                // instance becomes invalid while the days read before it are still returned.
                if(status != ErrorCode.NOERR) break;
                
                result.add(daily);
                monitorStart.add(Calendar.DAY_OF_YEAR, 1);
            }

        } else {
            // Outside default mode a single zone serves every day, chosen by bit 4.
            ZoneKind zone = usesBlt() ? ZoneKind.BLT : ZoneKind.HLT;
            
            while(monitorStart.compareTo(monitorEnd) <= 0) {

                DailySummary daily = new DailySummary();
                DayQuery dq = DayQuery.forDate(database,
                        monitorStart.get(Calendar.YEAR), 
                        monitorStart.get(Calendar.MONTH) + 1,
                        monitorStart.get(Calendar.DAY_OF_MONTH), 
                        zone);
                
                status = dq.loadDayStats(daily);
                
                if (status != ErrorCode.NOERR) break;

                result.add(daily);
                monitorStart.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        
        return result;
    }
}
