/*
 * A day of activity read out as totals: GMT start and end with the band time zone at each, steps,
 * distance, calories, active time and goal progress. accumulate takes a raw List, so its element
 * type is not checked at compile time. slotSummaryUsingSecondsPerSlot gives a per-slot breakdown
 * at the chosen slot length.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import java.util.List;

/**
 * Public view of an ActivitySummary; implemented by galmerio.DailyActivitySummary.
 */
public interface ABActivitySummary {

    int startDateGMT();
    int endDateGMT();
    int bandTimeZone();
    int bandTimeZoneEnd();
    int totalSteps();
    int totalAerobicSteps();
    double totalDistanceMeters();
    double totalKiloCalories();
    double totalKiloCaloriesRMR();
    int totalActiveTimeSecs();
    int totalFiveMinuteActiveHours();
    int aerobicStepsGoal();
    ABGoalType userGoalType();
    int userGoalThreshold();
    double percentGoalCompleted();
    int activityMinutesHigh();
    int activityMinutesLow();
    void accumulate(List summaryList);
    ABTimeMode timeMode();
    ABActivitySlotSummary slotSummaryUsingSecondsPerSlot(int secsPerSlot);
}
