/*
 * Finds a periodic motion in accelerometer data on top of the state fields inherited from
 * AdaptiveDetector. Each advance call projects the two horizontal axes through the classifier's
 * yaw and keeps an 8-sample moving average of the result. It also tracks the largest absolute
 * average, which is latched each time getEnergy moves on by at least 200. testSamples reports when
 * the average rises through sampleDelta, and vetoes that rise with range and energy gates that
 * depend on subState. advance feeds those crossings into a three-state machine (idle, tracking,
 * lost) that queues events 8, 9 and 10 through applyAction.
 */
package galmerio;

import com.telnonex.support.Logger;

class BikeDetector extends AdaptiveDetector {
	
    private static final Logger LOG = Logger.forClass(BikeDetector.class);

    private int sampleIndex;
    private final int[] sampleWindow;
    private int smoothed;
    private int lastSmoothed;
    private int prevSmoothed;
    private int sampleDelta;
    private int peakAccumulator;
    private int lastPeakTime;
    private int previousPeak;
    private final MotionClassifier sensorSource;
    
    public BikeDetector(final MotionEngine device, final SampleHistory sensor) {
        super(device, sensor);
        this.sampleWindow = new int[8];
        this.sensorSource = device.getClassifier();
        // By use below, params[0] is how many crossings must be collected before adapting,
        // params[1] the starting threshold, params[2] the base and floor of limit, and params[3]
        // the largest maxWait.
        this.params = new int[] { 2, 1000000, 650000, 1800000 };
        this.mode = 2;
        // Seeding both averages at 16384 blocks crossings at first: after the first two advance
        // calls prevSmoothed still holds 16384, so the test "prevSmoothed <= sampleDelta" cannot
        // pass until the third call.
        this.lastSmoothed = 16384;
        this.smoothed = 16384;
    }
    
    @Override
    protected boolean testSamples(final int[] samples) {
        final int range = this.sensor.getRange();
        final int currentTime = this.sensor.getCurrentTime();
        final int sampleDelta = this.sampleDelta;
        final int prevSmoothed = this.prevSmoothed;
        boolean crossed = false;
        // The rise is judged against the average from two calls back, not the last one:
        // prevSmoothed -5 with smoothed 3 counts as a crossing, while prevSmoothed 2 with smoothed
        // 3 does not. sampleDelta is reset to 0 on every advance, so the level is zero.
        if (this.smoothed >= sampleDelta && prevSmoothed <= sampleDelta) {
            crossed = true;
        }
        // Each subState can only veto a crossing. Any other subState value leaves it unchanged.
        switch (this.subState) {
            case 0: {
                // subState 0 alone also needs the last latched peak to be at least 30, so a weak
                // swing cannot start a rhythm.
                if (this.previousPeak < 30) {
                    crossed = false;
                    break;
                }
                if (this.sensor.getRangeOf(currentTime) < 60) {
                    crossed = false;
                    break;
                }
                if (range >= 60 || this.sensor.getSmoothedEnergy() >= 150) {
                    break;
                }
                crossed = false;
                break;
            }
            case 1: {
                if (this.sensor.getRangeOf(currentTime) < 70) {
                    crossed = false;
                    break;
                }
                if (range >= 45 || this.sensor.getSmoothedEnergy() >= 150) {
                    break;
                }
                crossed = false;
                break;
            }
            case 2: {
                if (range < 50 && this.sensor.getSmoothedEnergy() < 140) {
                    crossed = false;
                    break;
                }
                break;
            }
        }
        return crossed;
    }
    
    @Override
    public void reset() {
        super.reset();
        this.lastPeakTime = 0;
        this.previousPeak = 0;
        this.peakAccumulator = 0;
    }
    
    @Override
    protected void applyAction(final int action) {
        switch (action) {
            case 0: {
                this.device.queueEvent(8);
                break;
            }
            case 1: {
                this.device.queueEvent(9);
                break;
            }
            case 2: {
                this.device.queueEvent(10);
                break;
            }
        }
    }
    
    @Override
    protected boolean checkCondition() {
        final int range = this.sensor.getRange();
        final boolean testSamples = this.testSamples(this.probe);
        if (testSamples) {
            // A positive probe[0] sets limit directly. Otherwise limit adapts only once windowFill
            // has reached params[0].
            if (this.probe[0] > 0) {
                this.limit = this.probe[0];
            }
            else if (this.windowFill >= this.params[0]) {
                final int base = this.params[2];
                int target;
                // Only a range of 220 or less picks a different target. Example: base 650000,
                // limit 650000, target 720000 gives 720000 > 700000, so limit becomes 700000. On
                // the next call 720000 is neither above 750000 nor below 700000, so limit stays
                // there.
                if (range > 320) {
                    target = base;
                }
                else if (range > 220) {
                    target = base;
                }
                else {
                    target = 720000;
                }
                if (target > this.limit + 50000) {
                    limit += 50000;
                }
                else if (target < this.limit) {
                    this.limit = target;
                }
                // limit is clamped to [base, 800000] whichever branch ran, so a probe value above
                // 800000 is cut to 800000.
                this.limit = Math.min(Math.max(this.limit, base), 800000);
            }
            this.lastCrossing = this.elapsed;
        }
        return testSamples;
    }
    
    private boolean exceedsThreshold() {
        final int currentLimit = this.limit;
        int bound;
        // Once learning is done (subState 0 with a full window, or any time in subState 1), a
        // crossing must come more than threshold minus 200000 after the last one, held within
        // [params[2], 900000]. For example, threshold 1000000 gives a bound of 800000. Otherwise
        // the bound is limit.
        if ((this.subState == 0 && this.windowFill >= this.params[0]) || this.subState == 1) {
            bound = Math.min(Math.max(this.threshold - 200000, this.params[2]), 900000);
        }
        else {
            bound = currentLimit;
        }
        return this.elapsed > bound;
    }
    
    @Override
    protected void advance(final int delta) {
        final int longMeanX = this.sensor.getLongMean(0);
        final int longMeanY = this.sensor.getLongMean(1);
        // Offset -3 reads the sample three steps back, and the long-term mean is subtracted from
        // it so only the deviation is projected.
        final int dx = this.sensor.getAxisValueAt(0, -3) - longMeanX;
        final int dy = this.sensor.getAxisValueAt(1, -3) - longMeanY;
        final int yaw = this.sensorSource.getYaw();
        final int energy = this.device.getEnergy();
        final int cos = Angles.cos(yaw);
        final int sin = Angles.sin(yaw);
        // rotate the horizontal axes by the yaw angle and weight the second component double
        final int rotated = (dy * cos / 128 + dx * sin / 128) + (dx * cos / 128 - dy * sin / 128 << 1);
        // Masking with 7 keeps the ring index in 0..7 even after sampleIndex overflows to negative
        // values.
        this.sampleWindow[this.sampleIndex & 0x7] = rotated;
        ++this.sampleIndex;
        // The averages shift before the new one is computed, so that prevSmoothed ends up two
        // calls old for the crossing test.
        this.prevSmoothed = this.lastSmoothed;
        this.lastSmoothed = this.smoothed;
        this.smoothed = 0;
        for (int i = 0; i < 8; ++i) {
            this.smoothed += this.sampleWindow[i];
        }
        this.smoothed /= 8;
        this.peakAccumulator = Math.max(Math.abs(this.smoothed), this.peakAccumulator);
        this.sampleDelta = 0;
        // getEnergy serves as the clock here: each time it passes lastPeakTime by 200 or more, the
        // peak gathered since then becomes previousPeak and gathering starts again.
        if (energy - this.lastPeakTime >= 200) {
            this.lastPeakTime = energy;
            this.previousPeak = this.peakAccumulator;
            this.peakAccumulator = 0;
        }
        switch (this.state) {
            // In the idle state the first accepted crossing queues event 8 and starts timing from
            // zero.
            case 0: {
                if (this.checkCondition()) {
                    this.applyAction(0);
                    this.windowFill = 0;
                    this.elapsed = 0;
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // elapsed is the time since the last accepted crossing. If no crossing comes
                // within maxWait, event 9 is queued and the machine moves to the lost state.
                this.elapsed += delta;
                if (this.elapsed > this.maxWait) {
                    this.windowFill = 0;
                    this.elapsed = 0;
                    this.applyAction(1);
                    this.state = 2;
                    break;
                }
                if (this.exceedsThreshold() && this.checkCondition()) {
                    // The two-entry history alternates through writeIndex & 1 and keeps the last
                    // two periods.
                    this.history[this.writeIndex++ & 0x1] = this.elapsed;
                    if (this.windowFill < this.params[0]) {
                        ++this.windowFill;
                    }
                    if (this.subState != 2 && this.windowFill >= this.params[0]) {
                        this.threshold = this.averageWindow();
                    }
                    if (this.subState == 1) {
                        final int maxPeriod = this.params[3];
                        // maxWait becomes four thirds of the threshold, held within [params[3]/2,
                        // params[3]]. Example: threshold 900000 gives 1200000. Threshold 300000
                        // gives 400000, which is raised to 900000.
                        this.maxWait = Math.max(Math.min(this.threshold * 4 / 3, maxPeriod), maxPeriod / 2);
                    }
                    this.elapsed = 0;
                    this.applyAction(0);
                    break;
                }
                break;
            }
            case 2: {
                this.elapsed += delta;
                // After more than 2000000 of accumulated delta with no crossing, event 10 is
                // queued and the machine returns to idle. A crossing before that restarts tracking
                // with the params defaults, counting itself as the first window entry.
                if (this.elapsed > 2000000) {
                    this.applyAction(2);
                    this.state = 0;
                    break;
                }
                if (this.checkCondition()) {
                    this.applyAction(0);
                    this.windowFill = 1;
                    this.elapsed = 0;
                    this.state = 1;
                    this.threshold = this.params[1];
                    this.maxWait = this.params[3];
                    this.limit = this.params[2];
                    break;
                }
                break;
            }
        }
    }
}
