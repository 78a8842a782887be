/*
 * Adapts one MotionState sample into the read-only ABActivitySlot view: the constructor copies or
 * derives every value once, and each getter then returns its stored field unchanged.
 */
package galmerio;

import com.telnonex.activeband.ABActivitySlot;

public class ActivitySlot extends SlotBase implements ABActivitySlot {
    private final double distanceM;
    private final double kiloCals;
    private final double kiloCalsRmr;
    private final int activeSecs;
    private final boolean isAerobic;
    private final double speedMps;
    private final int stepCount;

    public ActivitySlot(MotionState motionState) {
        super(motionState);
        this.stepCount = motionState.sampleCount;
        // The active time is the MotionState peakSpeed truncated to whole seconds, so 10.7 becomes
        // 10.
        this.activeSecs = (int) motionState.peakSpeed;
        // Speed is averageSpeed divided by that truncated active time, or 0 when either source
        // value is 0; for example, averageSpeed 30 and peakSpeed 10.7 give 30 / 10 = 3.0.
        this.speedMps = (motionState.peakSpeed == 0.0d || motionState.averageSpeed == 0.0d) ? 0.0d : motionState.averageSpeed / this.activeSecs;
        // Calories, resting calories and distance are taken from the distance, elapsed and
        // averageSpeed fields respectively, exactly as assigned here.
        this.kiloCals = motionState.distance;
        this.kiloCalsRmr = motionState.elapsed;
        this.distanceM = motionState.averageSpeed;
        this.isAerobic = motionState.moving;
        boolean valid = motionState.valid;
        boolean running = motionState.activity == ActivityType.RUNNING;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public int steps() {
        return this.stepCount;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public int activeTimeSecs() {
        return this.activeSecs;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public double speedMetersSecond() {
        return this.speedMps;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public double kiloCalories() {
        return this.kiloCals;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public double kiloCaloriesRMR() {
        return this.kiloCalsRmr;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public double distanceMeters() {
        return this.distanceM;
    }

    @Override // com.telnonex.activeband.ABActivitySlot
    public boolean aerobic() {
        return this.isAerobic;
    }
}
