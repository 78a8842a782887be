package com.pridarix.up.bandless;

/**
 * Steps the phone's step sensor counted between two times (epoch seconds), queued by
 * BandlessStepCollector until they are saved as one background workout.
 */
public class CoprocessorTick {
    private final int steps;
    private final long startTime;
    private final long endTime;

    public CoprocessorTick(int steps, long startTime, long endTime) {
        this.steps = steps;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getSteps() {
        return steps;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
