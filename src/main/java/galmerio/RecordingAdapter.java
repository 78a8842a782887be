/*
 * Abstract base for ABRecording views of a stored Recording, holding the database connection
 * needed to look up related data. Getters read the record on each call, casting long times to int
 * and giving a heart rate of 0 when a heart rate slot is missing. device() finds the generator by
 * the recording's generator id and wraps it with DeviceAdapter.create, and create() picks the
 * subclass from the recording type. summaryCache is left for subclasses to fill.
 */
package galmerio;

import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABRecordingState;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABRecording;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.SyncUtils;

public abstract class RecordingAdapter implements ABRecording {

    Recording recordData;
    final ActiveBandDatabaseImpl connection;
    SlotSummaryBase summaryCache;


    @Override
    public long dbid() { return recordData.getId(); }

    @Override
    public int startDateGMT() {
        return (int) recordData.getTimeStart();
    }

    @Override
    public int endDateGMT() {
        return (int) recordData.getTimeEnd();
    }

    public int bandTimeZone() {
        return recordData.getOffsetStart();
    }

    public int bandTimeZoneEnd() {
        return recordData.getOffsetEnd();
    }

    public int durationSecs() {
        return recordData.getDuration();
    }

    public String name() {
        return recordData.getRecordingName();
    }

    @Override
    public ABLocation location() {
        return SyncUtils.toABLocation(recordData.getLocation());
    }

    public int heartRateBegin() {
        HeartRateSlot slot =  recordData.getHeartRateStart();
        return slot == null ? 0 : slot.getBpm();
    }

    public int heartRateEnd() {
        HeartRateSlot slot =  recordData.getHeartRateEnd();
        return slot == null ? 0 : slot.getBpm();
    }

    /**
     * The generator id of the band that made the recording, used for lookups such as device().
     */
    long internalId() { return recordData.getGeneratorId(); }

    public ABDevice device() {
        Generator generator = connection.getDatabase().getGeneratorRepository().findById(internalId());
        return DeviceAdapter.create(generator,connection);
    }

    public ABRecordingState state() {
        // The first matching test wins: an active recording is IN_PROGRESS whatever its flags, and
        // a finished one with both flag 1 and flag 2 set reports USER_CREATED.
        return recordData.isActive()
                ? ABRecordingState.IN_PROGRESS
                : recordData.isFlag2Set()
                    ? ABRecordingState.USER_CREATED
                    : recordData.isFlag1Set()
                        ? ABRecordingState.USER_EDITED
                        : recordData.isFlag4Set()
                            ? ABRecordingState.STOPPED_BY_SYSTEM
                            : ABRecordingState.STOPPED_BY_USER;
    }

    public boolean inProgress() { return recordData.isActive(); }

    public boolean finished() { return !recordData.isActive(); }

    public boolean isManuallyCreated() { return recordData.isFlag16Set(); }

    /**
     * Factory method: creates the ABRecording subclass that wraps the
     * given Recording instance.
     * @return The actual subclass instance, or null for other recording types
     * @see WorkoutRecord
     * @see SleepRecordingAdapter
     */
    public static ABRecording create(Recording r, ActiveBandDatabaseImpl conn) {
        ABRecording rec;
        // A null recording and any type other than TIMED, SLEEP or NAP both give null.
        if (r == null) {
            rec = null;
        }
        else if (r.getType() == RecordingMode.TIMED) {
            rec = new WorkoutRecord(r, conn);
        }
        else if ((r.getType() == RecordingMode.SLEEP) ||
                   (r.getType() == RecordingMode.NAP)) {
            rec = new SleepRecordingAdapter(r, conn);
        }
        else {
            rec = null;
        }
        return rec;
    }

    RecordingAdapter(Recording r, ActiveBandDatabaseImpl conn) {
        connection = conn;
        // The assert only runs when assertions are enabled in the JVM.
        assert connection != null;
        recordData = r;
    }
}
