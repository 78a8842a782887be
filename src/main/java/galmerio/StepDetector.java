/*
 * Turns numbered motion events into step-rate tracking and scheduled step records. Three channels
 * (0 to 2) each have a count code, two reset codes and a multiplier. In state 0, each channel
 * counts its events until one reaches the adjusted threshold; that channel becomes activeIndex,
 * the interval average is set, state 1 begins, and the counted steps are recorded. State 1 keeps a
 * running interval average and records steps per event. State 2 re-acquires the channel after
 * three events or falls back to state 0. onEvent is the single entry point and does the
 * bookkeeping on each state change. reset must run first, since it sets activeIndex to -1 and
 * enables all channels.
 */
package galmerio;

import com.telnonex.support.Logger;

public class StepDetector {

    /**
     * Set when some channel count reaches 4, with event 31 notified; cleared with event 8 once
     * every count is below 4.
     */
    private boolean inCandidate;

    /**
     * Returns to state 0 with the base threshold, clearing pendingMode and the active channel's
     * count when one exists.
     */
    private void resetCycle() {
        if (activeIndex != -1) {
            counts[activeIndex] = 0;
        }
        state = 0;
        pendingMode = 0;
        threshold = controller.getThreshold(1);
        phase = 0;
        exitCount = 0;
        lastExitIndex = -1;
        controller.queueEvent(11);
    }

    private static final String[] stepCountTypes = new String[] { "StepCountType1", "StepCountType2", "StepCountType3" };

    private static final String[] stepExitTypes = new String[] { "StepExitType1", "StepExitType2", "StepExitType3" };

    private final MotionEngine controller;

    private final ActivityWindow window;

    /**
     * 0 counts on all channels; 1 is locked to activeIndex with a running average; 2 re-acquires
     * the active channel.
     */
    private int state;

    private int lastState;

    private int activeIndex;

    /**
     * Mean event interval in getRawCount units, divided by the channel's multiplier.
     */
    private int average;

    /**
     * Bit i enables counting for channel i.
     */
    private int sensorMask;

    /**
     * Count a channel needs in order to lock; based on getThreshold(1) and raised in steps of 5.
     */
    private int threshold;

    private int sampleCount;

    /**
     * Steps scheduled since the last state change. Below 6, the average is blended with its old
     * value; from 9 on, exitCount is cleared.
     */
    private int phase;

    /**
     * Counts transitions from state 1 to state 2; the third one forces resetCycle.
     */
    private int exitCount;

    /**
     * 0 is normal. 1 or 2 means a restart from a state other than 2, or from state 2. Mode 2 makes
     * the next lock back-fill steps for the gap since lastTime. The mode expires after its
     * timeout.
     */
    private int pendingMode;

    private boolean isTypeOne(int i) {
        return i == 1;
    }

    private int lastTime;

    private int modeStart;

    /**
     * Channel dropped most recently, which makes re-locking it harder; -1 when none.
     */
    private int lastExitIndex;

    private final int[] stepCountCodes = new int[] { 5, 2, 8 };

    private final int[] resetCodes = new int[] { 6, 3, 9 };

    private final int[] resetCodesAlt = new int[] { 7, 4, 10 };

    private final int[] multipliers = new int[] { 1, 1, 2 };

    private final int[] counts = new int[3];

    /**
     * Times each channel entered state 1 from state 0.
     */
    private final int[] startCounts = new int[3];

    /**
     * Average stored at each ring slot; updateAverage compares against the value from four calls
     * earlier.
     */
    private final int[] averageHistory = new int[4];

    private final int[] lastTimes = new int[3];

    private final int[] recent = new int[4];

    /**
     * Raw counts >>> 10 of the events collected in state 2.
     */
    private final int[] stamps = new int[4];

    public StepDetector(MotionEngine controller, ActivityWindow window) {
        this.controller = controller;
        this.window = window;
    }

    private boolean isTypeTwo(int i) {
        return i == 2;
    }


    /**
     * Drops to state 0 but keeps lastTime at the active channel's last event, so a re-lock with
     * pendingMode 2 can back-fill the gap.
     */
    private void restartSearch() {
        counts[activeIndex] = 0;
        threshold = controller.getThreshold(1);
        lastExitIndex = -1;
        pendingMode = state != 2 ? 1 : 2;
        lastTime = lastTimes[activeIndex];
        state = 0;
        modeStart = controller.getStepCount();
        phase = 0;
        exitCount = 0;
        controller.queueEvent(11);
    }

    /**
     * True only when average is at least 280000 and the pose lies outside |roll| < 45 with -10 <
     * pitch < 110. Otherwise the threshold rises by 5.
     */
    private boolean isSettled() {
        boolean result = false;
        MotionClassifier classifier = controller.getClassifier();
        int pitch = classifier.pitch;
        boolean flag = true;
        if (Math.abs(classifier.roll) < 45 && pitch < 110 && pitch > -10) {
            flag = false;
        }
        if (average >= 280000) {
            result = flag;
        }
        if (!result) {
            threshold += 5;
        }
        return result;
    }

    /**
     * Records i entries spaced one average apart, ending at the current getEnergy value. Example:
     * i = 3 with average 500000 gives spacing 500 and times energy - 1000, energy - 500 and
     * energy. A zero average records nothing.
     */
    private void scheduleSteps(int i) {
        IntervalTracker2 tracker = controller.getStatusReporter();
        int energy = controller.getEnergy();
        int average = getAverage();
        int spacing = average / 1000;
        int time = energy - (i - 1) * average / 1000;
        if (average == 0) {
            i = 0;
        }
        while (i-- > 0) {
            tracker.record(time, average);
            time += spacing;
            if (++phase >= 9) {
                exitCount = 0;
            }
        }
    }

    /**
     * Stores the interval in a four-slot ring and recomputes the average on every second call.
     * Returns false when the call changed the state.
     */
    private boolean updateAverage(int i) {
        boolean result = false;
        int idx = sampleCount++ & 3;
        recent[idx] = i;
        if ((sampleCount & 1) == 0) {
            int previous = this.average;
            int sum = averageHistory[idx & 3];
            int total = 0;
            for (int j = 0; j < 4; j++) {
               total += recent[j];
            }
            if (phase < 6) {
                // While phase is below 6, the new average is half the old one plus half the ring
                // mean. Example: old 500000 with a ring total of 2000000 gives 250000 + 250000 =
                // 500000.
                this.average = (this.average >> 1) + (total >> 3);
            } else {
                this.average = total >> 2;
            }
            // A jump of more than 100000 while tracking keeps the previous average and moves to
            // state 2.
            if (state == 1 && this.average > previous + 100000) {
                this.average = previous;
                counts[activeIndex] = 0;
                state = 2;
            } else if (this.average < 485000 && sum < 485000 && this.average < sum - 100000) {
                restartSearch();
                lastExitIndex = activeIndex;
            } else if (this.average < 240000) {
                restartSearch();
                lastExitIndex = activeIndex;
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        averageHistory[idx] = this.average;
        return result;
    }

    /**
     * Adjusts the required count per channel. Channel 0 adds 1 at smoothed energy of 450 or less;
     * channel 1 subtracts 1. Channel 2 subtracts 4 at energy of 225 or less, else 2, and one more
     * if channel 0 was last dropped. Example: threshold 10, channel 2, energy 200 and
     * lastExitIndex 0 give 5. Re-locking the channel just dropped then adds 1 for channel 2, or 2
     * otherwise.
     */
    private void handleEvent(int i) {
        int required = threshold;
        int energy = window.getSmoothedEnergy();
        if (i == 0) {
            required += energy > 450 ? 0 : 1;
        }
        if (i == 1) {
            required--;
        }
        if (i == 2) {
            required = required - (energy <= 225 ? 4 : 2);
            if (lastExitIndex == 0) {
                required--;
            }
        }
        if (i == lastExitIndex) {
            switch (i) {
                case 2:
                    required++;
                    break;
                default:
                    required += 2;
                    break;
            }
        }
        // Two extra steps are added only for channels 0 and 1 when no restart is pending.
        int extraSteps = 0;
        switch (pendingMode) {
            case 1:
                extraSteps = 0;
                break;
            case 2:
                extraSteps = 0;
                break;
            case 0:
                switch (i) {
                    case 2:
                        extraSteps = 0;
                        break;
                    case 1:
                    case 0:
                        extraSteps = 2;
                        break;
                }
                break;
        }

        // A masked-off channel does not count, but an existing count can still pass the lock test.
        if ((sensorMask & 1 << i) != 0) {
            int previous = counts[i]++;
            if (previous == 0) {
                lastTimes[i] = controller.getRawCount();
            }
        }
        if (counts[i] >= required) {
            int now = controller.getRawCount();
            // Mean over counts - 1 gaps, divided by the multiplier. Example: 5 events over 2000000
            // give 500000; channel 2 halves that to 250000.
            int average = (now - lastTimes[i]) / (counts[i] - 1);
            if (multipliers[i] > 1) {
                average /= multipliers[i];
            }
            // Channel 2 with a short interval waits for two events beyond the required count.
            if (i == 2 && average < 400000 && counts[i] < required + 2) {
                return;
            }
            this.average = average;
            for (int j = 0; j < 4; j++) {
                recent[j] = average;
                averageHistory[j] = average;
            }
            sampleCount = 0;
            // counts below 1 can pass the lock test only when required is zero or less; only then
            // is isSettled consulted.
            if (counts[i] < 1 && !isSettled()) {
                return;
            }
            lastTimes[i] = now;
            state = 1;
            activeIndex = i;
            if (pendingMode == 2) {
                // Gap since lastTime divided by the average, rounded to nearest and masked to 8
                // bits. Example: gap 1600000 with average 500000 gives (1600000 + 250000) / 500000
                // = 3.
                int missedSteps = (now - lastTime + (this.average >> 1)) / this.average & 0xff;
                scheduleSteps(missedSteps);
            } else {
                scheduleSteps(counts[i] * multipliers[i] + extraSteps);
            }
            // Other channels are cleared so that only the locked channel keeps counting.
            for (int j = 0; j < 3; j++) {
                if (i != j) {
                    counts[j] = 0;
                }
            }
            pendingMode = 0;
            lastExitIndex = -1;
        }
    }

    private void handleStateZero(int event) {
        for (int i = 0; i < 3; i++) {
            if (event == stepCountCodes[i]) {
                handleEvent(i);
            }
            if (event == resetCodes[i]) {
                counts[i] = 0;
            }
        }
        int anyHigh = 0;
        for (int i = 0; i < 3; i++) {
            if (counts[i] >= 4) {
                anyHigh = 1;
            }
        }
        if (!inCandidate && anyHigh != 0) {
            inCandidate = true;
            controller.notifyEvent(31);
        } else {
            if (inCandidate && anyHigh == 0) {
                inCandidate = false;
                controller.notifyEvent(8);
            }
        }
    }

    /**
     * Each event from the active channel yields an interval. If the average is accepted, a slow
     * cadence with high energy moves to state 2; otherwise the multiplier's steps are recorded and
     * flag 3 is notified.
     */
    private void handleStateOne(int event) {
        int index = this.activeIndex;
        if (event == stepCountCodes[index]) {
            int now = controller.getRawCount();
            int average = now - lastTimes[index];
            if (multipliers[index] > 1) {
                average /= multipliers[index];
            }
            if (updateAverage(average)) {
                int energy = window.getSmoothedEnergy();
                if (this.average >= 510000 && energy > 300 || this.average >= 620000 && energy > 260) {
                    this.counts[index] = 0;
                    state = 2;
                } else {
                    this.lastTimes[index] = now;
                    scheduleSteps(multipliers[index]);
                    controller.notifyFlag(3);
                }
            }
        } else if (event == resetCodes[index]) {
            this.counts[index] = 0;
            state = 2;
        }
    }

    /**
     * At the third collected event, resumes state 1 and back-fills steps for the gap. The stamp
     * span, restored to raw units by << 10 and divided by twice the multiplier for two intervals,
     * is checked against the average. Example: average 500000 with span 1000 gives 512000, a
     * deviation of -12000, well within two thirds of the average. The & 0xffff handles stamp
     * wraparound.
     */
    private void handleStateTwo(int event) {
        int index = this.activeIndex;
        if (event == stepCountCodes[index]) {
            int rawCount = controller.getRawCount();
            stamps[counts[index]] = rawCount >>> 10;
            counts[index]++;
            if (counts[index] == 3) {
                int now = controller.getRawCount();
                int span = (now - lastTimes[index] + (average >> 1)) / average & 0xff;
                int stampSpan = stamps[2] - stamps[0] & 0xffff;
                int deviation = this.average - (stampSpan << 10) / (multipliers[index] << 1);
                lastTimes[index] = now;
                state = 1;
                scheduleSteps(span);
                for (int i = 0; i < 3; i++) {
                    if (index != i) {
                        counts[i] = 0;
                    }
                }
                if (Math.abs(deviation) > (average << 1) / 3) {
                    counts[index] = 0;
                    resetCycle();
                }
            }
        } else {
            if (event == resetCodes[index] || event == resetCodesAlt[index]) {
                counts[index] = 0;
                resetCycle();
            }
        }
    }

    /**
     * While state 1 has not resumed, other channels may still lock through handleEvent, which
     * switches activeIndex.
     */
    private void dispatchStateTwo(int event) {
        handleStateTwo(event);
        if (state != 1) {
            for (int i = 0; i < 3; i++) {
                if (event == stepCountCodes[i]) {
                    if (activeIndex != i) {
                        handleEvent(i);
                    }
                }
                if (event == resetCodes[i]) {
                    counts[i] = 0;
                }
            }
        }
    }

    void onEvent(int event) {
        // Snapshot of the state, used after dispatch to detect a transition.
        int state = this.state;
        if (pendingMode != 0 && controller.getStepCount() - modeStart > MotionEngine.toHighWord(1000000)) {
            pendingMode = 0;
            threshold = controller.getThreshold(1);
        }

        // Event 5 is channel 0's count code; it keeps a pending restart alive.
        if (event == 5 && pendingMode != 0) {
            modeStart = controller.getStepCount();
        }

        // Matches event 14, or event 15 only while channel 2 is active. In state 0, this raises
        // the threshold once by 5 when some channel already has many counts; in states 1 and 2 it
        // restarts the search.
        if (event == 14 || event == 15 && activeIndex == 2) {
            switch (this.state) {
                case 0:
                    if (threshold < controller.getThreshold(1) + 5 && (counts[0] > 6 || counts[1] > 6 || counts[2] > 3)) {
                        threshold += 5;
                    }
                    break;
                case 1:
                case 2:
                    restartSearch();
                    break;
            }
        } else if (event == 16) {
            switch (this.state) {
                case 0:
                    if (threshold < controller.getThreshold(1) + 5 && (counts[0] >= 6 || counts[1] >= 6 || counts[2] >= 3)) {
                        threshold += 5;
                    }
            }
        } else {
            switch (this.state) {
                case 0:
                    handleStateZero(event);
                    break;
                case 1:
                    handleStateOne(event);
                    break;
                case 2:
                    dispatchStateTwo(event);
            }
        }
        if (state != this.state) {
            // The third transition from state 1 to state 2 forces a return to state 0 and marks
            // the channel as last dropped.
            if (isTypeOne(state) && isTypeTwo(this.state)) {
                exitCount++;
                if (exitCount >= 3) {
                    resetCycle();
                    lastExitIndex = activeIndex;
                }
            }
            switch (this.state) {
                default:
                    break;
                case 0: {
                    phase = 0;
                    controller.queueEvent(11);
                    controller.notifyFlag(0);
                    inCandidate = false;
                    break;
                }
                case 1: {
                    controller.queueEvent(12);
                    controller.notifyFlag(1);
                    if (state == 0) {
                        startCounts[activeIndex]++;
                    }
                    break;
                }
                // Entering state 2 clears all counts and rewinds sampleCount. When coming from
                // state 1, it restores the average stored in the ring slot of the last
                // updateAverage call.
                case 2: {
                    for (int i = 0; i < 3; i++) {
                        counts[i] = 0;
                    }
                    phase = 0;
                    sampleCount--;
                    if (isTypeOne(state)) {
                        average = averageHistory[sampleCount & 3];
                    }
                    controller.queueEvent(13);
                    controller.notifyFlag(2);
                    break;
                }
            }
            lastState = this.state;
        }
    }

    void reset() {
        average = 0;
        sensorMask = 0xFFFF;
        int i;
        activeIndex = -1;
        for (i = 0; i < 4; i++) {
            recent[i] = 0;
        }
        sampleCount = 0;
        lastState = 0;
        inCandidate = false;
        for (i = 0; i < 3; i++) {
            counts[i] = 0;
            startCounts[i] = 0;
        }
        resetCycle();
    }

    /**
     * A changed mask resets all state first; the new mask is then applied over the all-bits value
     * that reset sets.
     */
    void setSensorMask(int mask) {
        if (mask != sensorMask) {
            reset();
        }
        sensorMask = mask;
    }

    public boolean isActive() {
        return this.state != 0;
    }

    int getAverage() {
        return average;
    }

    /**
     * True in state 0 when channel 0 or 1 has at least 5 counts, or channel 2 has at least 3.
     */
    boolean isReady() {
        return this.state == 0 && (counts[0] >= 5 || counts[1] >= 5 || counts[2] >= 3);
    }

    private static final Logger log = Logger.forClass(StepDetector.class);
}
