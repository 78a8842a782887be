/*
 * Holds the seconds that each slot-array entry spans, along with an optional SlotProvider. The
 * provider stays null until setSlotProvider is called and is read through the package-private
 * getter.
 */
package galmerio;

import com.telnonex.activeband.ABSlotSummary;

public class SlotSummaryBase implements ABSlotSummary {

    private final int entrySecs;
    private SlotProvider slotProvider;

    @Override
    public int secsPerArrayEntry() {
        return entrySecs;
    }

    SlotSummaryBase(int entrySecs) {
        this.entrySecs = entrySecs;
    }

    SlotProvider getSlotProvider() {
        return slotProvider;
    }

    public void setSlotProvider(SlotProvider dataSource) {
        this.slotProvider = dataSource;
    }

}
