/*
 * Mutable holder for one set of recording figures, with public fields that callers such as
 * TimedRecording.readTotals fill directly.
 */
package galmerio;

public class RecordingTotals {
    public long recordingId;
    public int recordingKind;
    public long startTime;
    public long endTime;
    public int eventCount;
    public double totalSeconds;
    public double totalDistanceM;
    public int totalSteps;
    public double totalKiloCalories;
    public double maxDistanceM;
    public double totalActiveTimeS;
    public double peakValue;
    /**
     * Returned by isValid; nothing in this class sets it.
     */
    public boolean valid;

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Copies all thirteen fields from the source, which must not be null. Every field is a
     * primitive, so the two objects share no state afterwards.
     */
    public void copyFrom(final RecordingTotals recordingTotals) {
        this.recordingId = recordingTotals.recordingId;
        this.totalDistanceM = recordingTotals.totalDistanceM;
        this.totalSeconds = recordingTotals.totalSeconds;
        this.totalKiloCalories = recordingTotals.totalKiloCalories;
        this.totalActiveTimeS = recordingTotals.totalActiveTimeS;
        this.totalSteps = recordingTotals.totalSteps;
        this.maxDistanceM = recordingTotals.maxDistanceM;
        this.peakValue = recordingTotals.peakValue;
        this.startTime = recordingTotals.startTime;
        this.endTime = recordingTotals.endTime;
        this.recordingKind = recordingTotals.recordingKind;
        this.eventCount = recordingTotals.eventCount;
        this.valid = recordingTotals.valid;
    }
}
