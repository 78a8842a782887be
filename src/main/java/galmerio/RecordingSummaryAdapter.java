/*
 * Copies the start and end times and recordingKind out of a RecordingTotals into final int fields
 * at construction, so later changes to the totals are not reflected here.
 */
package galmerio;

import com.telnonex.activeband.ABRecordingSummary;

public class RecordingSummaryAdapter implements ABRecordingSummary {
    private final int startDate, endDate, timeZone;

    RecordingSummaryAdapter(RecordingTotals summaries) {
        // Cast the times to int as the interface requires.
        startDate = (int)summaries.startTime;
        endDate = (int)summaries.endTime;
        timeZone = summaries.recordingKind;
    }

    public int startDateGMT() {
        return startDate;
    }

    public int endDateGMT() {
        return endDate;
    }

    public int bandTimeZone() {
        return timeZone;
    }
}
