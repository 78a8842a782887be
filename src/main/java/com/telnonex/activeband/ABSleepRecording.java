/*
 * Adds to a recording a full-power-nap flag, smart alarm fire times as GMT ints, the measurement
 * site, and slot summaries at the default or a chosen slot length.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;

/**
 * Public view of a SleepRecording; implemented by galmerio.SleepRecordingAdapter.
 */
public interface ABSleepRecording extends ABRecording {

    boolean isFullpowerNap();
    int[] smartAlarmFireDateArrayGMT();
    ABSleepMeasurementSite measurementSite();
    ABSleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int secondsPerSlot);
    ABSleepSlotSummary sleepSlotSummary();
}
