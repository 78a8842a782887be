/*
 * Read-only view over a RecordingTotals and the recordings that were totalled into it. Each
 * accessor returns one totals field, and the long-typed fields are truncated to int.
 */
package galmerio;

import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.activeband.ABWorkoutRecordingSummary;

public class WorkoutSummary
    extends RecordingSummaryAdapter
    implements ABWorkoutRecordingSummary
{
    private final RecordingTotals totals;

    private final ABWorkoutRecording[] recordings;

    public WorkoutSummary(ABWorkoutRecording[] recordings, RecordingTotals totaled)
    {
        super(totaled);
        totals = totaled;
        this.recordings = recordings;
    }

    public double totalDistanceMeters()
    {
        return totals.totalDistanceM;
    }

    public double totalCalibratedDistanceMeters()
    {
        return totals.totalSeconds;
    }

    public double totalKiloCalories()
    {
        return totals.totalKiloCalories;
    }

    public int totalActiveTimeSecs()
    {
        return (int)totals.totalActiveTimeS;
    }

    public int totalSteps()
    {
        return totals.totalSteps;
    }

    public double longestDistanceMeters()
    {
        return totals.maxDistanceM;
    }

    public int longestRecordingDuration()
    {
        // The cast to int truncates any fractional part.
        return (int)totals.peakValue;
    }

    public ABWorkoutRecording[] recordings()
    {
        // Returns the same array the constructor was given, so changes made by a caller are seen
        // here.
        return recordings;
    }
}
