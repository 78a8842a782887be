package galmerio;

import com.telnonex.activeband.ABSlot;
import com.telnonex.activeband.ABSlotSummary;

// Supplies the slots that belong to a slot summary.
public interface SlotProvider {
    ABSlot[] slotsFor(ABSlotSummary summary);
}
