/*
 * Declares distance, calorie, active-time and step totals, longest distance and duration, and the
 * workout recordings they cover, returned as an array.
 */
package com.telnonex.activeband;

/**
 * Public view of a WorkoutRecordingSummary; implemented by galmerio.WorkoutSummary.
 */
public interface ABWorkoutRecordingSummary extends ABRecordingSummary {

    double totalDistanceMeters();
    double totalCalibratedDistanceMeters();
    double totalKiloCalories();
    int totalActiveTimeSecs();
    int totalSteps();
    double longestDistanceMeters();
    int longestRecordingDuration();
    ABWorkoutRecording[] recordings();
}
