package com.telnonex.activeband;

/**
 * Public view of a SleepRecordingSummary; implemented by galmerio.SleepRecordingSummaryAdapter.
 */
public interface ABSleepRecordingSummary extends ABRecordingSummary {

    ABSleepRecording[] recordings();
}
