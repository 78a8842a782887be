package galmerio;

import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepRecordingSummary;

/**
 * Sleep recording summary that also holds the array of sleep recordings
 * it covers.
 */
public class SleepRecordingSummaryAdapter
        extends RecordingSummaryAdapter
        implements ABSleepRecordingSummary {

    /**
     * Stored as given and returned as-is by recordings().
     */
    private final ABSleepRecording[] recordings;
    
    public SleepRecordingSummaryAdapter(ABSleepRecording[] records, RecordingTotals summaries) {
        super(summaries);
        recordings = records;
    }

    public ABSleepRecording[] recordings() {
        return recordings;
    }
}
