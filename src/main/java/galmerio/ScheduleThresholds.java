/*
 * Holds one user's activity goal as eight plain int fields: goal type, start and stop minutes,
 * three completion thresholds, aerobic steps and sleep seconds. clear, copyFrom and isSameAs each
 * handle every field, so a new field has to be added to all three.
 */
package galmerio;

/**
 * The user's activity goal as stored in TUser (eGoalType, nGoalStartTimeMins,
 * nGoalStopTimeMins, nGoalThreshold*, nGoalAerobicSteps, nGoalSleepSecs).
 */
public class ScheduleThresholds {

    public int type;
    public int startTimeMins;
    public int stopTimeMins;
    public int thresholdCompleted;
    public int thresholdMajorityComplete;
    public int thresholdPartialComplete;
    public int aerobicStepsGoal;
    public int sleepGoalSecs;

    /**
     * Zeroes every field, so a cleared instance isSameAs a newly created one.
     */
    public void clear() {
        type = 0;
        startTimeMins = 0;
        stopTimeMins = 0;
        thresholdCompleted = 0;
        thresholdMajorityComplete = 0;
        thresholdPartialComplete = 0;
        aerobicStepsGoal = 0;
        sleepGoalSecs = 0;
    }

    /**
     * Copies field by field, so the two instances share nothing afterwards; src must not be null.
     */
    public void copyFrom(ScheduleThresholds src) {
        type = src.type;
        startTimeMins = src.startTimeMins;
        stopTimeMins = src.stopTimeMins;
        thresholdCompleted = src.thresholdCompleted;
        thresholdMajorityComplete = src.thresholdMajorityComplete;
        thresholdPartialComplete = src.thresholdPartialComplete;
        aerobicStepsGoal = src.aerobicStepsGoal;
        sleepGoalSecs = src.sleepGoalSecs;
    }

    /**
     * Compares all eight fields by value; a null other throws NullPointerException.
     */
    public boolean isSameAs(ScheduleThresholds other) {
        return type == other.type && startTimeMins == other.startTimeMins
                && stopTimeMins == other.stopTimeMins
                && thresholdCompleted == other.thresholdCompleted
                && thresholdMajorityComplete == other.thresholdMajorityComplete
                && thresholdPartialComplete == other.thresholdPartialComplete
                && aerobicStepsGoal == other.aerobicStepsGoal
                && sleepGoalSecs == other.sleepGoalSecs;
    }
}
