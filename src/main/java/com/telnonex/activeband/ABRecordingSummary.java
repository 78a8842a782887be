package com.telnonex.activeband;

/**
 * Public view of a RecordingSummary; implemented by galmerio.RecordingSummaryAdapter.
 */
public interface ABRecordingSummary {

    int startDateGMT();
    int endDateGMT();
    int bandTimeZone();
}
