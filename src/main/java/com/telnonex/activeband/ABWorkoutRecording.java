/*
 * Declares a workout recording's steps, kilocalories, active seconds and distance, its calibration
 * flags, and a slot summary built for a slot length the caller picks.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABResult;

/**
 * Public view of a WorkoutRecording; implemented by galmerio.WorkoutRecord.
 */
public interface ABWorkoutRecording extends ABRecording {

    int steps();
    double kiloCalories();
    int activeTimeSecs();
    double distanceMeters();
    boolean canBeUsedToCalibrate();
    boolean useToCalibrate();
    int calibratedDistMeters();
    ABActivitySlotSummary activitySlotSummaryUsingSecondsPerSlot(int secondsPerSlot);
    ABResult refreshWithLatestData();
}
