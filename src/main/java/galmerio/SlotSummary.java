/*
 * Summarises a window of activity for ABActivitySlotSummary: the constructor takes totals from
 * SessionStats and derives average speed, setElapsedSecs later splits the minutes into high, low
 * and none, and the slot array is either set directly or fetched once from the slot provider.
 */
package galmerio;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;

public class SlotSummary extends SlotSummaryBase implements ABActivitySlotSummary {
    private int aerobicStepTotal;
    private int elapsedSecs;
    private int highActivityMins;
    private int lowActivityMins;
    private int noActivityMins;
    private double avgSpeedMps;
    private int windowSecs;
    private ABActivitySlot[] slots;
    private double distanceM;
    private double kiloCals;
    private double kiloCalsRmr;
    private int stepTotal;

    public void setSlots(ABActivitySlot[] slots) {
        this.slots = slots;
    }

    /**
     * Call after construction; until then the three minute counts stay 0. For example, windowSecs
     * 1800, stepTotal 1000, aerobicStepTotal 250 and elapsedSecs 3600 give slotMins 30, highMins
     * 7.5, lowMins 22.5 and noMins 30, stored as 8, 23 and 30.
     */
    public void setElapsedSecs(int elapsedSecs) {
        this.elapsedSecs = elapsedSecs;
        double slotMins = this.windowSecs / 60.0d;
        double highMins = this.stepTotal != 0 ? ((double) this.aerobicStepTotal / this.stepTotal) * slotMins : 0.0d;
        double lowMins = slotMins - highMins;
        double noMins = (this.elapsedSecs / 60.0d) - slotMins;
        // Adding 0.5 before the int cast rounds a non-negative value to the nearest whole minute,
        // with halves going up.
        this.lowActivityMins = (int) (lowMins + 0.5d);
        this.highActivityMins = (int) (highMins + 0.5d);
        this.noActivityMins = (int) (noMins + 0.5d);
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public double totalDistanceMeters() {
        return this.distanceM;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public double totalKiloCalories() {
        return this.kiloCals;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public double totalKiloCaloriesRMR() {
        return this.kiloCalsRmr;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public double avgSpeedMetersSecond() {
        return this.avgSpeedMps;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int totalSteps() {
        return this.stepTotal;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int totalAerobicSteps() {
        return this.aerobicStepTotal;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int totalSecs() {
        return this.elapsedSecs;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int minutesLowActivity() {
        return this.lowActivityMins;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int minutesHighActivity() {
        return this.highActivityMins;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public int minutesNoActivity() {
        return this.noActivityMins;
    }

    @Override // com.telnonex.activeband.ABActivitySlotSummary
    public ABActivitySlot[] activitySlotArray() {
        // The provider is asked only while slots is null, so a result it returns, or one given to
        // setSlots, is kept; without a provider the method returns null.
        if (this.slots == null && getSlotProvider() != null) {
            this.slots = (ABActivitySlot[]) getSlotProvider().slotsFor(this);
        }
        return this.slots;
    }

    public static SlotSummary create(int windowSecs, SessionStats stats) {
        return new SlotSummary(windowSecs, stats);
    }

    protected SlotSummary(int windowSecs, SessionStats stats) {
        super(windowSecs);
        // The window length used for speed and the minute split comes from stats.totalValue
        // truncated to int, while the windowSecs argument goes only to the superclass.
        this.windowSecs = (int) stats.totalValue;
        this.distanceM = stats.minValue;
        this.kiloCals = stats.maxValue;
        this.kiloCalsRmr = stats.avgValue;
        this.stepTotal = stats.count;
        this.aerobicStepTotal = stats.minutes;
        // Average speed is distance over window seconds, or 0 if either is 0; 900 m over 1800 s
        // gives 0.5.
        this.avgSpeedMps = (this.distanceM == 0.0d || this.windowSecs == 0.0d) ? 0.0d : this.distanceM / this.windowSecs;
        this.elapsedSecs = 0;
        this.lowActivityMins = 0;
        this.highActivityMins = 0;
        this.noActivityMins = 0;
        this.slots = null;
    }
}
