/*
 * Activity broken into slots over a span, with totals and minutes at each activity level. setSlots
 * and setElapsedSecs are the only mutators; activitySlotArray returns the slot entries.
 */
package com.telnonex.activeband;

/**
 * Public view of an ActivitySlotSummary; implemented by galmerio.SlotSummary.
 */
public interface ABActivitySlotSummary extends ABSlotSummary {

    void setSlots(ABActivitySlot[] slots);
    void setElapsedSecs(int elapsedSecs);
    double totalDistanceMeters();
    double totalKiloCalories();
    double totalKiloCaloriesRMR();
    double avgSpeedMetersSecond();
    int totalSteps();
    int totalAerobicSteps();
    int totalSecs();
    int minutesLowActivity();
    int minutesHighActivity();
    int minutesNoActivity();
    ABActivitySlot[] activitySlotArray();
}
