/*
 * Keeps a 40-slot circular history of three-axis samples, with per-axis short and long running
 * means, a filtered energy magnitude, and two cascaded smoothed levels. From these it derives
 * numbered events that it queues on the MotionEngine. addSample is the single entry point: it
 * advances the shared writeIndex, updates every per-axis structure, then checks for dominant-axis
 * changes, level trends and the periodic range recompute. reset must run before the first
 * addSample, because it sets the window lengths; while they are zero, the mean divisions throw
 * ArithmeticException. The read methods take offsets relative to the newest slot.
 */
package galmerio;

import com.telnonex.support.Logger;

class ActivityWindow {
    /**
     * Filtered magnitude for each slot, indexed in step with every axis history by writeIndex.
     */
    private final int[] energyHistory = new int[40];

    private final MotionEngine controller;

    private final int axisCount;

    private final Axis[] axes;

    /**
     * Slot holding the newest sample; it is advanced before writing, so the first sample after
     * reset lands in slot 1.
     */
    private int writeIndex;

    /**
     * Window lengths set by reset: 40 for the long window, 20 for the short one.
     */
    private int longWindow;

    private int shortWindow;

    /**
     * Axis that was dominant most recently before its dominance timed out.
     */
    private int previousAxis;

    /**
     * Currently dominant axis, or -1 when none is.
     */
    private int dominantAxis;

    private int lastResetTime;

    private int dominantSince;

    /**
     * Span (max minus min) of energyHistory at the last periodic recompute.
     */
    private int windowRange;

    private int minRange;

    /**
     * Output of the first smoothing stage; smoothedLevel is the second stage, fed from this value.
     */
    private int smoothedEnergy;

    private int energyAccumulator;

    private int smoothedLevel;

    private int levelAccumulator;

    private int lastSampleTime;

    /**
     * Four-entry ring of smoothedLevel, indexed by historyIndex & 3, used for trend detection.
     */
    private final int[] levelHistory = new int[4];

    private int historyIndex;

    /**
     * Number of level ticks for which trend checks are skipped after a trend event fires.
     */
    private int cooldown;

    void onStateChanged(int state) {
    }

    public ActivityWindow(MotionEngine controller) {
        this.controller = controller;
        axisCount = 3;
        axes = new Axis[axisCount];
        for (int i = 0; i < axisCount; i++) {
            axes[i] = new Axis();
        }
    }

    /**
     * Stamps lastResetTime with the current step count, so the range recompute waits one full
     * interval. Seeding energyAccumulator with 204800 starts smoothedEnergy near 200, because
     * 204800 >> 10 = 200.
     */
    public void reset() {
        writeIndex = 0;
        longWindow = 40;
        shortWindow = 20;
        previousAxis = 0;
        dominantAxis = -1;
        lastResetTime = controller.getStepCount();
        for (int i = 0; i < 40; i++) {
            energyHistory[i] = 0;
        }
        for (int i = 0; i < axisCount; i++) {
            Axis axis = axes[i];
            axis.filter.configure(1);
            axis.shortMean = 0;
            axis.longMean = 0;
            axis.shortSum = 0;
            axis.longSum = 0;
            axis.maxValue = 0;
            axis.minValue = 0;
            for (int j = 0; j < 40; j++) {
                axis.history[j] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            levelHistory[i] = 0;
        }
        cooldown = 0;
        minRange = 100;
        windowRange = 100;
        energyAccumulator = 204800;
    }

    /**
     * Finds min and max over all 40 slots of each axis. Because addSample calls it only
     * periodically, getRangeOf reports the range as of the last recompute, not the newest sample.
     */
    private void updateAxisRanges() {
        for (int i = 0; i < axisCount; i++) {
            Axis axis = axes[i];
            axis.minValue = axis.maxValue = axis.history[0];
            for (int j = 1; j < 40; j++) {
                axis.minValue = Math.min(axis.minValue, axis.history[j]);
                axis.maxValue = Math.max(axis.maxValue, axis.history[j]);
            }
        }
    }

    void addSample(Sample sample) {
        int now = controller.getStepCount();
        // Advancing before the write keeps writeIndex pointing at the newest slot.
        if (++writeIndex >= 40) {
            writeIndex = 0;
        }
        int index = writeIndex;
        for (int i = 0; i < axisCount; i++) {
            Axis axis = axes[i];
            int shortIndex = index - shortWindow;
            int longIndex = index - longWindow;
            int value = sample.values[i];
            if (shortIndex < 0) {
                shortIndex += 40;
            }
            if (longIndex < 0) {
                longIndex += 40;
            }
            axis.shortSum -= axis.history[shortIndex];
            axis.shortSum += value;
            // Integer division truncates toward zero, so the means are integers.
            axis.shortMean = axis.shortSum / shortWindow;
            axis.longSum -= axis.history[longIndex];
            axis.longSum += value;
            axis.longMean = axis.longSum / longWindow;
            axis.history[index] = value;
            axis.energy = axis.filter.filter(value);
        }
        energyHistory[index] = computeMagnitude();
        // two cascaded fixed-point low-pass filters (coefficients 967/1024 and 57/1024)
        energyAccumulator = (energyAccumulator * 967 + 512 >> 10) + energyHistory[index] * 57;
        // Adding 512 rounds the >> 10 (divide by 1024). Because 967 + 57 = 1024, the steady state
        // of smoothedEnergy equals a constant input. The mask keeps the low 16 bits.
        smoothedEnergy = energyAccumulator + 512 >> 10 & 0xFFFF;
        levelAccumulator = (levelAccumulator * 967 + 512 >> 10) + smoothedEnergy * 57;
        smoothedLevel = levelAccumulator + 512 >> 10 & 0xFFFF;
        // Picks the axis with the largest absolute long mean; on a tie, the lower index is kept.
        int candidate = 0;
        for (int i = 1; i < axisCount; i++) {
            int current = Math.abs(getLongMean(candidate));
            if (Math.abs(getLongMean(i)) > current) {
                candidate = i;
            }
        }
        // A switch needs a margin of more than 54 over the reference axis. The reference is
        // dominantAxis when one exists, otherwise previousAxis. Re-picking the dominant axis
        // itself never passes the test, so dominantSince is not refreshed.
        if (dominantAxis < 0 && Math.abs(getLongMean(candidate))
                > Math.abs(getLongMean(previousAxis)) + 54
                || dominantAxis >= 0 && Math.abs(getLongMean(candidate))
                > Math.abs(getLongMean(dominantAxis)) + 54) {
            dominantAxis = candidate;
            dominantSince = now;
        }
        // Once dominance has lasted past its timeout, the axis is retired into previousAxis and
        // event 16 is queued.
        if (dominantAxis >= 0 && now - dominantSince > MotionEngine.toHighWord(800000)) {
            previousAxis = dominantAxis;
            dominantAxis = -1;
            controller.queueEvent(16);
        }
        if (now - lastSampleTime > MotionEngine.toHighWord(250000)) {
            lastSampleTime = now;
            levelHistory[historyIndex & 3] = smoothedLevel;
            // Trend checks run only when the level is quiet (below 300) and no cooldown is active.
            if (cooldown == 0 && smoothedLevel < 300) {
                int prev = smoothedLevel;
                int idx = 1;
                int sum = 0;
                boolean found = false;
                // Walks back up to three earlier entries, summing the step differences, so sum
                // equals the current level minus the oldest entry visited. Example: now 200, then
                // 230 and 270 going back: sum is -30, then -70, which exceeds 50 and queues event
                // 14.
                while (idx < 4 && !found) {
                    int p = levelHistory[historyIndex - idx & 3];
                    sum += prev - p;
                    if (Math.abs(sum) > 50) {
                        found = true;
                        controller.queueEvent(14);
                    }
                    idx++;
                    prev = p;
                }
                // Reached only if |sum| stayed at 50 or below at every step, so event 15 marks a
                // net rise of 41 to 50 over three ticks.
                if (!found && sum > 40) {
                    found = true;
                    controller.queueEvent(15);
                }
                if (found) {
                    cooldown = 8;
                }
            } else if (cooldown > 0) {
                cooldown--;
            }
            historyIndex++;
        }

        // The elapsed time is masked to 16 bits before the comparison.
        if ((now - lastResetTime & 0xFFFF) > MotionEngine.toHighWord(1000000)) {
            int min = energyHistory[0];
            int max = min;
            for (int i = 1; i < 40; i++) {
                min = Math.min(min, energyHistory[i]);
                max = Math.max(max, energyHistory[i]);
            }
            windowRange = max - min;
            lastResetTime = now;
            updateAxisRanges();
        }
    }

    int getAxisEnergy(int axis) {
        return axes[axis].energy;
    }

    /**
     * Offset is relative to the newest slot: 0 is the newest, -1 the one before it. The code wraps
     * only once, and only for negative results, so valid offsets run from -40 to 39 - writeIndex.
     * Example: writeIndex 3 with offset -5 gives -2, which reads slot 38.
     */
    int getAxisValueAt(int axis, int offset) {
        int pos = writeIndex + offset;
        if (pos < 0) {
            pos += 40;
        }
        return axes[axis].history[pos];
    }

    int getEnergyAt(int i) {
        int pos = writeIndex + i;
        if (pos < 0) {
            pos += 40;
        }
        return energyHistory[pos];
    }

    int getSmoothedEnergy() {
        return smoothedEnergy;
    }

    int getShortMean(int i) {
        return axes[i].shortMean;
    }

    int getRange() {
        return windowRange;
    }

    int getLongMean(int axis) {
        return axes[axis].longMean;
    }

    /**
     * Returns the retired dominant axis index (0 to 2), not a time value.
     */
    int getCurrentTime() {
        return previousAxis;
    }

    /**
     * Passing -1 returns the largest range across all axes; any other value returns that axis's
     * range, both as of the last updateAxisRanges.
     */
    int getRangeOf(int axis) {
        int max = 0;
        if (axis != -1) {
            max = axes[axis].maxValue - axes[axis].minValue;
        } else {
            for (int i = 0; i < axisCount; i++) {
                max = Math.max(max, axes[i].maxValue - axes[i].minValue);
            }
        }
        return max;
    }

    /**
     * Sums the squares of the three filtered axis outputs and passes the sum to Angles.sqrt.
     */
    private int computeMagnitude() {
        int sum = 0;
        for (int i = 0; i < axisCount; i++) {
            int e = getAxisEnergy(i);
            sum += e * e;
        }
        return Angles.sqrt(sum);
    }

    /**
     * Per-axis state owned by the window; its history shares the window's writeIndex.
     */
    class Axis {
        final int[] history = new int[40];

        int maxValue;

        int minValue;

        int shortMean;

        int longMean;

        int shortSum;

        int longSum;

        int energy;

        final FirFilter filter = new FirFilter();

        Axis() {
        }
    }

    private static final Logger log = Logger.forClass(ActivityWindow.class);
}
