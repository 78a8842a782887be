/*
 * Recognises back-and-forth swing gestures on each accelerometer axis and reports a gesture code
 * to the MotionEngine. onAccel first runs a stillness gate (states 76 to 79) on the sum of
 * absolute axis values. Samples reach the per-axis updateAxis machines only in states 76 and 77.
 * Each AxisState turns samples into successive differences, spots local extremes among them, and
 * steps through phases 0 to 4 as large enough swings in alternating directions arrive in time.
 * When an axis completes and no other axis is partway through, the axis with the largest total
 * picks a code, all axes are reset and the engine is paused.
 */
package galmerio;

import com.telnonex.support.Logger;

final class Calibrator {
	
    private static final Logger LOG = Logger.forClass(Calibrator.class);
    /**
     * The index is axis*4 + (1 if direction is positive) + (swingCount-2)*2. swingCount is 2 or 3
     * on completion, so the 12 entries cover 3 axes by 4 cases. Example: axis 1, positive, 3
     * swings gives 4+1+2 = 7, which selects 28.
     */
    private static final int[] gestureCodes = { 1, 2, 25, 26, 17, 18, 27, 28, 20, 19, 30, 29 };
    private final MotionEngine sink;
    private final AxisState[] axisStates;
    private int state = 76;
    private int stateStart;
    
    Calibrator(final MotionEngine sink) {
        this.sink = sink;
        this.axisStates = new AxisState[3];
        for (int i = 0; i < 3; ++i) {
            this.axisStates[i] = new AxisState();
        }
    }
    
    // true when the middle delta is a local extremum (peak or trough)
    private boolean isSignificant(final AxisState axisState) {
        final int previous = axisState.prevSample;
        final int delta = axisState.delta;
        final int next = axisState.nextDelta;
        // Ties are broken unevenly: a delta equal to the one before it still counts, but one equal
        // to the one after it does not. A flat top such as 5,5 therefore registers at its second
        // sample.
        return delta > 0 && delta >= previous && delta > next || delta < 0 && delta <= previous && delta < next;
    }
    
    private boolean updateAxis(final int axis, final Sample sample) {
        boolean completed = false;
        final AxisState axisState = this.axisStates[axis];
        // sampleCount is reset when a swing opens and serves as a timeout: phases 1 and 2 give up
        // after more than 2 further samples.
        ++axisState.sampleCount;
        axisState.prevSample = axisState.delta;
        axisState.delta = axisState.nextDelta;
        axisState.nextDelta = sample.values[axis] - axisState.lastSample;
        axisState.lastSample = sample.values[axis];
        final int delta = axisState.delta;
        final boolean significant = this.isSignificant(axisState);

		switch (axisState.phase) {
            case 0: {
                // A candidate opens on an extreme step larger than 800. Its sign becomes the
                // direction, and its size becomes peakSpeed.
                if (significant && Math.abs(delta) > 800) {
                	axisState.phase = 1;
                    int direction;
                    if (delta > 0) {
                        direction = 1;
                    }
                    else {
                        direction = -1;
                    }
                	axisState.direction = direction;
                	axisState.sampleCount = 0;
                	axisState.peakSpeed = axisState.direction * delta;
                    break;
                }
                break;
            }
            case 1: {
                // The swing is confirmed by an extreme in the opposite direction larger than 400.
                // total adds both sizes: peakSpeed 900 followed by delta -500 with direction 1
                // gives 1400.
                if (significant && axisState.direction * delta < -400) {
                	axisState.phaseStart = this.sink.getStepsLow8();
                	axisState.phase = 3;
                	axisState.total = axisState.peakSpeed - axisState.direction * delta;
                	axisState.swingCount = 1;
                    break;
                }
                if (axisState.sampleCount > 2) {
                	axisState.phase = 0;
                    break;
                }
                break;
            }
            case 2: {
                // A later swing needs an opposing step beyond 300. If that times out, the machine
                // falls back to phase 3 rather than 0, so the swings already counted are kept.
                if (significant && axisState.direction * delta < -300) {
                	axisState.phaseStart = this.sink.getStepsLow8();
                	++axisState.swingCount;
                	axisState.phase = ((axisState.swingCount >= 3) ? 4 : 3);
                	axisState.total += axisState.peakSpeed - delta * axisState.direction;
                    if (axisState.phase == 4) {
                        completed = true;
                        break;
                    }
                    break;
                }
                if (axisState.sampleCount > 2) {
                	axisState.phase = 3;
                    break;
                }
                break;
            }
            case 3: {
                final int elapsed = this.sink.getStepsLow8() - axisState.phaseStart;
                // Timing uses getStepsLow8 differences. A new swing in the original direction may
                // start only after toHighWord(150000) has passed. After toHighWord(475000) the
                // gesture ends: it completes with two or more swings and is discarded with one.
                if (significant && elapsed >= MotionEngine.toHighWord(150000) && axisState.direction * delta > 700) {
                	axisState.phase = 2;
                	axisState.sampleCount = 0;
                	axisState.peakSpeed = axisState.direction * delta;
                    break;
                }
                if (elapsed >= MotionEngine.toHighWord(475000)) {
                    if (axisState.swingCount > 1) {
                    	axisState.phase = 4;
                        return true;
                    }
                    axisState.phase = 0;
                    break;
                }
                break;
            }
            case 4: {
                // Phase 4 is sticky and keeps reporting completion until resetAxes runs.
                completed = true;
                break;
            }
        }
        return completed;
    }
    
    void onAccel(final Sample sample) {
        // Nothing is tracked while the engine reports that it cannot sleep.
        if (!this.sink.canSleep()) {
            return;
        }
        int magnitude = 0;
        for (int axis = 0; axis < 3; ++axis) {
            magnitude += Math.abs(sample.values[axis]);
        }
        switch (this.state) {
            case 76: {
                // In state 76, the first near-still sample (magnitude under 128) starts a
                // stillness timer. In state 77, movement cancels it, and stillness lasting more
                // than 25000 raw counts moves to state 78.
                if (magnitude < 128) {
                	this.state = 77;
                	this.stateStart = this.sink.getRawCount();
                    break;
                }
                break;
            }
            case 77: {
                if (magnitude >= 128) {
                	this.state = 76;
                    break;
                }
                if (this.sink.getRawCount() - this.stateStart > 25000) {
                	this.state = 78;
                }
                break;
            }
            case 78: {
                // In states 78 and 79 samples skip gesture tracking. The first movement after
                // stillness starts a 2000000 raw-count hold, after which tracking resumes in state
                // 76.
                if (magnitude >= 128) {
                	this.state = 79;
                	this.stateStart = this.sink.getRawCount();
                }
                return;
            }
            case 79: {
                if (this.sink.getRawCount() - this.stateStart >= 2000000) {
                	this.state = 76;
                }
                return;
            }
        }
        boolean triggered = false;
        for (int i = 0; i < 3; ++i) {
            if (this.updateAxis(i, sample)) {
                triggered = true;
            }
        }
        if (triggered) {
            int bestTotal = 0;
            int bestAxis = 0;
            for (int j = 0; j < 3; ++j) {
                // Idle axes are ignored, but any axis still partway through a gesture aborts the
                // report. That axis may finish on a later sample and then trigger the report
                // itself.
                final int phase = this.axisStates[j].phase;
                switch (phase) {
                    case 0: {
                        continue;
                    }
                    case 4: {
                        if (this.axisStates[j].total > bestTotal) {
                            bestTotal = this.axisStates[j].total;
                            bestAxis = j;
                            continue;
                        }
                        continue;
                    }
                    default: {
                        return;
                    }
                }
            }
            final int axisPart = bestAxis << 2;
            final int directionPart = ((this.axisStates[bestAxis].direction <= 0) ? 0 : 1);
            final int swingPart = (this.axisStates[bestAxis].swingCount - 2 << 1);
            this.sink.notifyEvent(Calibrator.gestureCodes[axisPart + directionPart + swingPart]);
            this.resetAxes();
            this.sink.pause();
        }
    }
    
    /**
     * direction, sampleCount, peakSpeed, phaseStart and swingCount are left as they are. Each is
     * assigned again on the way out of phase 0 or 1 before it is next read.
     */
    void resetAxes() {
        for (int i = 0; i < 3; ++i) {
        	this.axisStates[i].phase = 0;
        	this.axisStates[i].lastSample = 0;
        	this.axisStates[i].total = 0;
        	this.axisStates[i].nextDelta = 0;
        	this.axisStates[i].delta = 0;
        	this.axisStates[i].prevSample = 0;
        }
    }
    
    class AxisState
    {
        int phase;
        int lastSample;
        int direction;
        int prevSample;
        int delta;
        int nextDelta;
        int sampleCount;
        int peakSpeed;
        int total;
        int phaseStart;
        int swingCount;
    }
}
