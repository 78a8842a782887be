/*
 * Sleep over a span: seconds in bed, awake, and in light and deep sleep, efficiency as a percent,
 * four transition counts and the recording count. addSummaries takes a raw List, so element types
 * are not checked at compile time.
 */
package com.telnonex.activeband;

import java.util.List;

/**
 * Public view of a SleepSummary; implemented by galmerio.SleepSummaryImpl.
 */
public interface ABSleepSummary {

    int startDateGMT();
    int endDateGMT();
    int bandTimeZone();
    int bandTimeZoneEnd();
    double sleepEfficiencyPercent();
    int totalTimeInBedSecs();
    int totalAwakeTimeSecs();
    int totalSleepTimeSecs();
    int totalLightSleepTimeSecs();
    int totalDeepSleepTimeSecs();
    int sleepGoalTimeSecs();
    int avgTimeToSleepSecs();
    int numberSleepRecordings();
    int deepToLightTransitions();
    int lightToDeepTransitions();
    int sleepToAwakeTransitions();
    int awakeToSleepTransitions();
    ABDefs.ABTimeMode timeMode();
    void addSummaries(List summaryList);
    ABSleepRecordingSummary recordingSummary();
}
