/*
 * Wraps one sleep segment as a band sleep slot: SlotBase supplies the time, offset and location,
 * and the segment's stage is turned into a band sleep type once, at construction.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepSlot;

public class SleepSlotImpl extends SlotBase implements ABSleepSlot {

    private final ABDefs.ABSleepType sleepType;

    public SleepSlotImpl(SleepSegment segment) {
        super(segment);
        // Any stage other than awake, light or deep, including one added later to SleepState,
        // becomes UNDEF.
        sleepType = segment.stage == SleepState.AWAKE ? ABDefs.ABSleepType.AWAKE
            : (segment.stage == SleepState.LIGHT  ? ABDefs.ABSleepType.LIGHT
            :  (segment.stage == SleepState.DEEP ? ABDefs.ABSleepType.DEEP
            : ABDefs.ABSleepType.UNDEF));
    }

    @Override
    public ABDefs.ABSleepType sleepType() {
        return sleepType;
    }

}
