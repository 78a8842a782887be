/*
 * Holds one night's sleep totals in seconds, built only through the static create factory. Every
 * total is final, so the slot array is the only part that can change after construction; it starts
 * as null and is filled by setSleepSlots.
 */
package galmerio;

import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;

public class SleepSlotSummaryImpl extends SlotSummaryBase implements ABSleepSlotSummary {

    private final int lightSleepSecs;
    private final int deepSleepSecs;
    private final int awakeSecs;
    private final int sleepLatencySecs;
    /**
     * Null until setSleepSlots runs, so sleepSlotArray can return null; the array is stored and
     * returned as given, not copied.
     */
    private ABSleepSlot[] sleepSlots;

    private SleepSlotSummaryImpl(int entrySecs, int lightSleepSecs, int deepSleepSecs, int awakeSecs, int sleepLatencySecs) {
        super(entrySecs);
        this.lightSleepSecs = lightSleepSecs;
        this.deepSleepSecs = deepSleepSecs;
        this.awakeSecs = awakeSecs;
        this.sleepLatencySecs = sleepLatencySecs;
        this.sleepSlots = null;
    }

    public static ABSleepSlotSummary create(int entrySecs, int lightSleepSecs, int deepSleepSecs, int awakeSecs, int sleepLatencySecs) {
        return new SleepSlotSummaryImpl(entrySecs, lightSleepSecs, deepSleepSecs, awakeSecs, sleepLatencySecs);
    }

    @Override
    public int timeToSleepSecs() {
        // The time-to-sleep value is the sleep latency passed to create.
        return sleepLatencySecs;
    }

    @Override
    public int totalSleepSecsLight() {
        return lightSleepSecs;
    }

    @Override
    public int totalSleepSecsDeep() {
        return deepSleepSecs;
    }

    @Override
    public int totalSleepSecsAwake() {
        return awakeSecs;
    }

    @Override
    public ABSleepSlot[] sleepSlotArray() {
        return sleepSlots;
    }

    public void setSleepSlots(ABSleepSlot[] slots) {
        this.sleepSlots = slots;
    }

}
