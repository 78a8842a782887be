/*
 * Presents a timed recording's totals and calibration state as an ABWorkoutRecording, and builds
 * activity slot summaries from the database's session rows for that recording. One summary is
 * cached and rebuilt when a different slot width is asked for or after refreshWithLatestData. Each
 * summary gets this object as its slot provider, so slotsFor supplies its slot arrays.
 */
package galmerio;

import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABSlot;
import com.telnonex.activeband.ABSlotSummary;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.SlotConverter;

public class WorkoutRecord
    extends RecordingAdapter
    implements ABWorkoutRecording,
    SlotProvider

{
    private TimedRecording recording;
    private ABSlotSummary slotSummary;

    public WorkoutRecord(Recording record, ActiveBandDatabaseImpl cnx)
    {
        super(record, cnx);
        // The record must be a TimedRecording, or this cast throws ClassCastException.
        recording = (TimedRecording)record;
    }

    public int steps()
    {
        return recording.getSteps();
    }

    public double kiloCalories()
    {
        return recording.getKiloCalories();
    }

    public int activeTimeSecs()
    {
        return recording.getActiveTimeS();
    }

    public double distanceMeters()
    {
        return recording.getDistanceM();
    }

    public boolean canBeUsedToCalibrate()
    {
        return recording.canUseToCalibrate();
    }

    public boolean useToCalibrate()
    {
        return recording.isCalibrationPending();
    }

    public int calibratedDistMeters()
    {
        return (int)recording.getCalibratedDistanceM();
    }

    public ABActivitySlotSummary activitySlotSummaryUsingSecondsPerSlot(int secondsPerSlot)
    {
        // The cached summary is reused only when its slot width matches. Otherwise the method
        // rebuilds it, and returns null if the database or cursor is missing.
        if (slotSummary==null || slotSummary.secsPerArrayEntry()!=secondsPerSlot) {
            slotSummary = null;
            SleepDatabase db = connection.getDatabase();
            if (db!=null) {
                SlotCursor c = db.getSessionDao().queryByRecording(dbid());
                if (c!=null) {
                    slotSummary = SlotSummary.create(
                            secondsPerSlot,
                            c.getTotals());
                    ( (SlotSummary) slotSummary).setElapsedSecs(durationSecs());
                    slotSummary.setSlotProvider(this);
                    c.close();
                }
            }
        }
        return (ABActivitySlotSummary)slotSummary;
    }

    public ABResult refreshWithLatestData()
    {
        // The cache is cleared even on failure, so the next summary request queries again.
        slotSummary = null;
        TimedRecording rr = (TimedRecording) connection.getDatabase().getRecordingDao().findRecordingById(
                dbid());
        // The reload is accepted only if the row exists and has a type. Both the typed field and
        // the inherited recordData are then replaced so they stay the same object.
        if (rr!=null && rr.hasType()) {
            recording = rr;
            recordData = rr;
            return ABResult.OK;
        }else{
            return ABResult.DB_ERROR;
        }
    }

    @Override
    public ABSlot[] slotsFor(ABSlotSummary summary)
    {
        ActivitySlot[] slots = null;
        SlotSummary v = (SlotSummary) summary;
        SleepDatabase db = connection.getDatabase();
        if (db!=null) {
            SlotCursor c = db.getSessionDao().queryByRecording(dbid());
            if (c!=null) {
                // The cursor is placed before the first row so the converter reads from the start.
                c.moveToPosition(-1);
                recordData.isValid();
                // Slots are cut across the recording's start and end in GMT and returned in UTC
                // time mode.
                TimeSpan recSpan = new TimeSpan(startDateGMT(),endDateGMT());
                slots = (ActivitySlot[]) SlotConverter.getActivitySlots(c, v.secsPerArrayEntry(),
                                                       recSpan, ABDefs.ABTimeMode.UTC, null);
                c.close();
                if (slots == null) return new ActivitySlot[0];
            }
        }
        return slots;
    }

}
