/*
 * Timed subtype of Recording, holding distance, active time, steps, calories and calibration state
 * in a TRecordingTimed row beside the base recording row. initQueries must run before the static
 * column, join and total lists are used, since they stay null until then; the Cursor constructor
 * and readTotals read the aliases those lists define. While the recording is active, isValid and
 * finishIfInProgress derive its end from its slots, capped at 12 hours, and refresh its totals.
 * saveWithTotals ends it with given totals, then rescales per-slot distance and calories to match
 * them. StepHistogram rows are cached lazily in histograms.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class TimedRecording extends Recording {
    /**
     * Cache of this recording's StepHistogram rows. An empty list means not loaded, so a recording
     * with no rows queries again on every loadSlots call.
     */
    private ArrayList histograms = new ArrayList();
    private double distanceM;
    private int activeTimeS;
    private int steps;
    private double kiloCalories;
    private double calibratedDistanceM;
    private CalibrationMode calState;
    private boolean canUseToCalibrate;
    private boolean calibrationPending;
    /**
     * The three static lists are built once by initQueries and shared by every caller.
     */
    private static ArrayList selectColumns;
    private static HashMap joinTables;
    private static ArrayList totalColumns;

    /**
     * New recordings start with calibration UNDEFINED; the numeric totals start at Java's zero
     * defaults.
     */
    public TimedRecording() {
        this.calState = CalibrationMode.UNDEFINED;
        this.setType(RecordingMode.TIMED);
    }

    public TimedRecording(Cursor cursor) {
        super(cursor);
        this.setType(RecordingMode.TIMED);
        // Each column name is an _R alias added in initQueries, so the cursor must come from a
        // query built with getSelectColumns and getJoinMap.
        this.distanceM = cursor.getDouble(cursor.getColumnIndex("nDistanceM_R"));
        this.activeTimeS = cursor.getInt(cursor.getColumnIndex("nActiveTimeS_R"));
        this.steps = cursor.getInt(cursor.getColumnIndex("nSteps_R"));
        this.kiloCalories = cursor.getDouble(cursor.getColumnIndex("nKiloCalories_R"));
        // Flags are stored as integers, and any nonzero value reads as true.
        this.canUseToCalibrate = cursor.getInt(cursor.getColumnIndex("bCanUseToCalibrate_R")) != 0;
        this.calibrationPending = cursor.getInt(cursor.getColumnIndex("bCalibrationPending_R")) != 0;
        this.calibratedDistanceM = cursor.getDouble(cursor.getColumnIndex("nCalibratedDistanceM_R"));
        this.calState = CalibrationMode.fromCode(cursor.getInt(cursor.getColumnIndex("eCalState_R")));
    }

    public double getDistanceM() {
        return this.distanceM;
    }

    public int getSteps() {
        return this.steps;
    }

    public double getKiloCalories() {
        return this.kiloCalories;
    }

    public void setKiloCalories(double v) {
        this.kiloCalories = v;
    }

    public int getActiveTimeS() {
        return this.activeTimeS;
    }

    public boolean canUseToCalibrate() {
        return this.canUseToCalibrate;
    }

    public void setCanUseToCalibrate(boolean v) {
        this.canUseToCalibrate = v;
    }

    public boolean isCalibrationPending() {
        return this.calibrationPending;
    }

    public void clearCalibrationPending() {
        this.calibrationPending = false;
    }

    public double getCalibratedDistanceM() {
        return this.calibratedDistanceM;
    }

    /**
     * Any nonzero calibrated distance marks calibration as pending, and setting 0.0 clears the
     * flag.
     */
    public void setCalibratedDistanceM(double v) {
        this.calibratedDistanceM = v;
        this.calibrationPending = this.calibratedDistanceM != 0.0;
    }

    public CalibrationMode getCalState() {
        return this.calState;
    }

    /**
     * Same as loadSlots against SleepDatabase.getCurrent().
     */
    public ArrayList getSlots() {
        return this.loadSlots(SleepDatabase.getCurrent());
    }

    /**
     * Returns the cached list itself, so callers see later additions from addSlot and the clearing
     * done by reset. A null cursor leaves the cache empty.
     */
    public ArrayList loadSlots(final SleepDatabase db) {
        if (this.histograms.size() == 0) {
            final Cursor cursor = db.getBackend().rawQuery(StepHistogram.selectByRecording(this.getId()), null);
            if (cursor != null) {
                this.histograms.ensureCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    this.histograms.add(new StepHistogram(cursor));
                }
                cursor.close();
            }
        }
        return this.histograms;
    }

    /**
     * Returns every row of getSamples as a list, or null when getSamples yields no cursor.
     */
    ArrayList getSlotList() {
        final SlotCursor samples = this.getSamples();
        return (samples != null) ? samples.getAllRecordings() : null;
    }

    /**
     * Ends the recording through endAt first. Only when that succeeds are the flag, the three
     * totals and calState stored and recalibrate run, whose result is returned; a failed endAt
     * returns false. kiloCalories is not set here, so recalibrate uses the value it already holds.
     */
    public boolean saveWithTotals(final SleepDatabase db, final long timeEnd, final int offsetEnd, final double distanceM, final int activeTimeS, final int steps, final boolean flag4, final CalibrationMode calState) {
        boolean b = this.endAt(db, timeEnd, offsetEnd);
        if (b) {
            if (flag4) {
                this.setFlag4();
            }
            this.distanceM = distanceM;
            this.activeTimeS = activeTimeS;
            this.steps = steps;
            this.calState = calState;
            b = this.recalibrate();
        }
        return b;
    }

    /**
     * Does nothing unless the recording is active. After the base class finishes, the end comes
     * from the last slot, and distance, active time and steps are summed again over all slots;
     * kiloCalories is left unchanged. With no slots the recording becomes zero length at its
     * start.
     */
    @Override
    public void finishIfInProgress() {
        if (this.isActive()) {
            super.finishIfInProgress();
            final ArrayList foundSlots = this.getSlotList();
            final ArrayList slotList = (foundSlots != null) ? foundSlots : new ArrayList();
            if (slotList.size() == 0) {
                this.timeEnd = this.timeStart;
                this.offsetEnd = this.offsetStart;
            }
            else {
                // The last entry supplies the end time and offset; adding one makes the end cover
                // that slot's own second.
                final SlotActivityDetail slotActivityDetail = (SlotActivityDetail) slotList.get(slotList.size() - 1);
                this.timeEnd = slotActivityDetail.getTimestamp() + 1L;
                this.offsetEnd = slotActivityDetail.getGmtOffsetSecs();
            }
            // a timed recording covers at most 12 hours
            if (this.timeEnd - this.timeStart > 43200L) {
                // A start of 1000 and a last slot at 50000 give an end of 50001, which is cut to
                // 44200, so duration becomes 43200.
                this.timeEnd = this.timeStart + 43200L;
            }
            // The local end is rebuilt from the possibly capped end and the last slot's offset.
            this.timeBltEnd = this.timeEnd + this.offsetEnd;
            this.duration = (int)(this.timeEnd - this.timeStart);
            this.distanceM = 0.0;
            this.activeTimeS = 0;
            this.steps = 0;
            for (final SlotActivityDetail slotActivityDetail : (ArrayList<SlotActivityDetail>) slotList) {
                this.distanceM += slotActivityDetail.getDistanceM();
                this.activeTimeS += slotActivityDetail.getActiveTime();
                this.steps += slotActivityDetail.getSteps();
            }
        }
    }

    /**
     * Clearing histograms here makes the next loadSlots query again.
     */
    @Override
    public void reset() {
        super.reset();
        this.distanceM = 0.0;
        this.activeTimeS = 0;
        this.steps = 0;
        this.kiloCalories = 0.0;
        this.canUseToCalibrate = false;
        this.calibrationPending = false;
        this.calibratedDistanceM = 0.0;
        this.calState = CalibrationMode.UNDEFINED;
        this.histograms.clear();
    }

    /**
     * Stores the histogram under this recording's id and returns whether the DAO insert succeeded;
     * the cache is touched only on success.
     */
    public boolean addSlot(final StepHistogram stepHistogram, final SleepDatabase sleepDatabase) {
        stepHistogram.recordingId = this.getId();
        boolean b = true;
        final long insert = sleepDatabase.getRecordingDao().
                saveTimedEntry(stepHistogram);
        boolean b2 = true;
        // An insert result of 0 counts as failure.
        if (insert == 0L) {
            b2 = false;
        }
        // only append when the cache is already loaded; otherwise it is read lazily
        if (!b2 || this.histograms.size() <= 0) {
            b = false;
        }
        if (b) {
            this.histograms.add(stepHistogram);
        }
        return b2;
    }

    /**
     * Always returns true. For an active recording it first refreshes the end time and offset,
     * and, when the cursor totals are valid, distance, active time, steps and calories.
     * kiloCalories becomes avgValue plus maxValue, the two values DayQuery reports as BMR and
     * active calories.
     */
    @Override
    public boolean isValid() {
        if (this.isActive()) {
            final SlotCursor samples = this.getSamples();
            if (samples != null && samples.moveToLast()) {
                final Slot slot = samples.getSlot();
                this.timeEnd = slot.getTimestamp() + 1L;
                this.offsetEnd = slot.getGmtOffsetSecs();
                final SessionStats totals = samples.getTotals();
                if (totals != null && totals.isValid()) {
                    this.distanceM = totals.minValue;
                    this.activeTimeS = (int) totals.totalValue;
                    this.steps = totals.count;
                    this.kiloCalories = totals.avgValue + totals.maxValue;
                }
            }
            else {
                // With no samples the end is the current time, and the start offset is reused.
                this.timeEnd = System.currentTimeMillis() / 1000L;
                this.offsetEnd = this.offsetStart;
            }
            // The end is kept at least one second and at most 12 hours after the start; an end
            // equal to a start of 1000 becomes 1001.
            if (this.timeEnd <= this.timeStart) {
                this.timeEnd = this.timeStart + 1L;
            }
            if (this.timeEnd - this.timeStart > 43200L) {
                this.timeEnd = this.timeStart + 43200L;
            }
            this.timeBltEnd = this.timeEnd + this.offsetEnd;
            this.duration = (int)(this.timeEnd - this.timeStart);
        }
        return true;
    }

    /**
     * Matches the table name that initQueries puts in the join map.
     */
    @Override
    String getTypeName() {
        return "TRecordingTimed";
    }

    /**
     * Column names here are the table's own, without the _R aliases; booleans are stored as 1 or 0
     * and calState as its code.
     */
    @Override
    ContentValues buildSubtypeValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("nDistanceM", this.distanceM);
        contentValues.put("nSteps", this.steps);
        contentValues.put("nKiloCalories", this.kiloCalories);
        contentValues.put("nActiveTimeS", this.activeTimeS);
        contentValues.put("bCanUseToCalibrate", this.canUseToCalibrate ? 1 : 0);
        contentValues.put("bCalibrationPending", this.calibrationPending ? 1 : 0);
        contentValues.put("nCalibratedDistanceM", this.calibratedDistanceM);
        contentValues.put("eCalState", this.calState.getCode());
        return contentValues;
    }

    /**
     * Deletes the rows that hang off this recording, then returns true. TSlot rows go first
     * because their subquery finds them through TSlotActivityDetail, whose rows are deleted next;
     * in the other order those slots would be left behind.
     */
    @Override
    boolean accept(final SqlDatabase sqlDatabase) {
        final String[] array = new String[] { String.valueOf(this.getId()) };
        sqlDatabase.delete("TSlot", "_id IN (SELECT _slotId FROM TSlotActivityDetail WHERE _recordingId=?)", array);
        sqlDatabase.delete("TSlotActivityDetail", "_recordingId=?", array);
        sqlDatabase.delete("TRecordingHistogram", "_recordingId=?", array);
        return true;
    }

    /**
     * These getters return the shared static lists, which are null until initQueries has run; a
     * caller that changes one changes it for every caller.
     */
    static ArrayList getSelectColumns() {
        return TimedRecording.selectColumns;
    }

    static HashMap getJoinMap() {
        return TimedRecording.joinTables;
    }

    static ArrayList getTotalColumns() {
        return TimedRecording.totalColumns;
    }

    /**
     * Appends SQL conditions to list by flag bit: 0x10 adds bCalibrationPending=1 and 0x20 adds
     * bCanUseToCalibrate=1. flags.value 0x30 adds both, and a value with neither bit adds nothing.
     */
    static void addCalibrationConditions(final ArrayList list, final Flags flags) {
        if ((flags.value & 0x10) != 0x0) {
            list.add("bCalibrationPending=1");
        }
        if ((flags.value & 0x20) != 0x0) {
            list.add("bCanUseToCalibrate=1");
        }
    }

    /**
     * Reads the aggregate aliases defined in totalColumns, so the cursor must come from a query
     * using those columns.
     */
    static void readTotals(final Cursor cursor, final RecordingTotals recordingTotals, final RecordingQuery recordingQuery) {
        recordingTotals.totalDistanceM = cursor.getDouble(cursor.getColumnIndex("tdm_R"));
        recordingTotals.maxDistanceM = cursor.getDouble(cursor.getColumnIndex("tdm_max_R"));
        recordingTotals.totalSteps = cursor.getInt(cursor.getColumnIndex("tsteps_R"));
        recordingTotals.totalKiloCalories = cursor.getDouble(cursor.getColumnIndex("tkcal_R"));
        recordingTotals.totalActiveTimeS = cursor.getDouble(cursor.getColumnIndex("tatime_R"));
        // totalSeconds carries the summed calibrated distance in meters that WorkoutSummary reports.
        recordingTotals.totalSeconds = cursor.getDouble(cursor.getColumnIndex("tcdm_R"));
    }

    /**
     * Clones Recording's projection, join map and aggregate columns and adds the TRecordingTimed
     * parts, so the base lists stay unchanged. Each selected subtype column gets an _R alias, and
     * the totals aggregate over those aliases. total() returns 0.0 rather than NULL when no rows
     * match.
     */
    static void initQueries() {
        (TimedRecording.selectColumns = (ArrayList)Recording.getProjection().clone()).add("TRecordingTimed.nDistanceM AS nDistanceM_R");
        TimedRecording.selectColumns.add("TRecordingTimed.nSteps AS nSteps_R");
        TimedRecording.selectColumns.add("TRecordingTimed.nKiloCalories AS nKiloCalories_R");
        TimedRecording.selectColumns.add("TRecordingTimed.nActiveTimeS AS nActiveTimeS_R");
        TimedRecording.selectColumns.add("TRecordingTimed.bCanUseToCalibrate AS bCanUseToCalibrate_R");
        TimedRecording.selectColumns.add("TRecordingTimed.bCalibrationPending AS bCalibrationPending_R");
        TimedRecording.selectColumns.add("TRecordingTimed.nCalibratedDistanceM AS nCalibratedDistanceM_R");
        TimedRecording.selectColumns.add("TRecordingTimed.eCalState AS eCalState_R");
        (TimedRecording.joinTables = (HashMap)Recording.getJoinTables().clone()).put("TRecordingTimed", "TRecording._id=TRecordingTimed._recordingId");
        (TimedRecording.totalColumns = (ArrayList)Recording.getAggregateColumns().clone()).add("total(nDistanceM_R) AS tdm_R");
        TimedRecording.totalColumns.add("max(nDistanceM_R) AS tdm_max_R");
        TimedRecording.totalColumns.add("total(nSteps_R) AS tsteps_R");
        TimedRecording.totalColumns.add("total(nKiloCalories_R) AS tkcal_R");
        TimedRecording.totalColumns.add("total(nActiveTimeS_R) AS tatime_R");
        TimedRecording.totalColumns.add("total(nCalibratedDistanceM_R) AS tcdm_R");
    }

    // Scales each slot's distance and calories so that the slot totals match the recording's totals.
    private boolean recalibrate() {
        // Uses the current database, not one passed in, for both the slot query and the saves.
        final SleepDatabase current = SleepDatabase.getCurrent();
        boolean b = true;
        final SlotCursor slots = this.querySamples(current);
        // With no slots there is nothing to scale, and the method returns true.
        if (slots != null && slots.getSlotCount() > 0L) {
            final SessionStats totals = slots.getTotals();
            // Skipped when the slot totals already equal the recording's distance (as minValue)
            // and calories (as maxValue).
            if (totals != null && totals.isValid() && (this.distanceM != totals.minValue || this.kiloCalories != totals.maxValue)) {
                final double n2 = this.distanceM - totals.minValue;
                final double n = this.kiloCalories - totals.maxValue;
                // Each factor is the recording total divided by the slot total. A distance of 1200
                // over a slot sum of 1000 gives 200 / 1000 + 1.0 = 1.2, so each scaled slot's
                // distance is multiplied by 1.2.
                final double n3 = n2 / totals.minValue + 1.0;
                final double n4 = n / totals.maxValue + 1.0;
                final SlotDao sessionDao = current.getSessionDao();
                // The saves run inside one transaction, which is marked successful only when every
                // save returned a positive id.
                current.beginTransaction();
                // The loop stops at the first save that fails.
                for (boolean hasRow = slots.moveToFirst(); hasRow && b; hasRow = slots.moveToNext()) {
                    final SlotActivityDetail recording = slots.getRecording();
                    if (recording != null) {
                        recording.hasSlotType();
                    }
                    // Slots with zero steps keep their distance and calories unscaled.
                    if (recording.getSteps() != 0) {
                        recording.setDistanceM(recording.getDistanceM() * n3);
                        recording.setKcals(recording.getKcals() * n4);
                        if (sessionDao.saveSlot(recording) > 0L) {
                            b = true;
                        }
                        else {
                            b = false;
                        }
                    }
                }
                if (b) {
                    current.setTransactionSuccessful();
                }
                // endTransaction runs whether or not the saves succeeded.
                current.endTransaction();
            }
        }
        // The cursor is closed on every path, including when no scaling happened.
        if (slots != null) {
            slots.close();
        }
        return b;
    }
}
