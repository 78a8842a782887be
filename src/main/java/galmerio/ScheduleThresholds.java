package galmerio;

/**
 * The user's activity goal as stored in TUser (eGoalType, nGoalStartTimeMins,
 * nGoalStopTimeMins, nGoalThreshold*): extraThresholdA holds the aerobic-step goal and
 * extraThresholdB the sleep goal in seconds.
 */
public class ScheduleThresholds {

    public int type;
    public int startTimeMins;
    public int stopTimeMins;
    public int thresholdCompleted;
    public int thresholdMajorityComplete;
    public int thresholdPartialComplete;
    public int extraThresholdA;
    public int extraThresholdB;

    public void clear() {
        type = 0;
        startTimeMins = 0;
        stopTimeMins = 0;
        thresholdCompleted = 0;
        thresholdMajorityComplete = 0;
        thresholdPartialComplete = 0;
        extraThresholdA = 0;
        extraThresholdB = 0;
    }

    public void copyFrom(ScheduleThresholds src) {
        type = src.type;
        startTimeMins = src.startTimeMins;
        stopTimeMins = src.stopTimeMins;
        thresholdCompleted = src.thresholdCompleted;
        thresholdMajorityComplete = src.thresholdMajorityComplete;
        thresholdPartialComplete = src.thresholdPartialComplete;
        extraThresholdA = src.extraThresholdA;
        extraThresholdB = src.extraThresholdB;
    }

    public boolean isSameAs(ScheduleThresholds other) {
        return type == other.type && startTimeMins == other.startTimeMins
                && stopTimeMins == other.stopTimeMins
                && thresholdCompleted == other.thresholdCompleted
                && thresholdMajorityComplete == other.thresholdMajorityComplete
                && thresholdPartialComplete == other.thresholdPartialComplete
                && extraThresholdA == other.extraThresholdA
                && extraThresholdB == other.extraThresholdB;
    }
}
