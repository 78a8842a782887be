/*
 * Base slot that keeps a timed record's start time, offset value and location source. The static
 * create method picks the concrete subclass from the record's runtime type. The location is
 * converted through SyncUtils on each call.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSlot;
import com.telnonex.bandito.SyncUtils;

public class SlotBase implements ABSlot {

    private final int timeSecs;
    private final int gmtOffsetSecs;
    private final GeoPoint locationSource;

    @Override
    public int timeGMTSecs() {
        return timeSecs;
    }

    @Override
    public int gmtOffsetToDeviceLocal() {
        return gmtOffsetSecs;
    }

    @Override
    public ABDefs.ABLocation location() {
        return SyncUtils.toABLocation(locationSource);
    }

    /**
     * Every record that is not a MotionState is cast to SleepSegment, so any other TimedRecord
     * type throws ClassCastException.
     */
    public static SlotBase create(TimedRecord segment) {
        return (segment instanceof MotionState)
                ? new ActivitySlot((MotionState)segment)
                : new SleepSlotImpl((SleepSegment)segment);
    }

    SlotBase(TimedRecord segment) {
        timeSecs = (int)segment.startTime;
        gmtOffsetSecs = segment.durationSecs;
        locationSource = segment.source;
    }

}
