/*
 * Maps the fields of a ScheduleThresholds one to one onto the ABGoal getters and setters,
 * converting the numeric goal type to ABGoalType and back through getGoalCode. needsSync looks
 * past the wrapped object and asks a TimelineManager on the current SleepDatabase whether goal
 * data is dirty.
 */
package galmerio;

import com.telnonex.activeband.ABDefs.ABGoalType;
import com.telnonex.activeband.ABGoal;

/**
 * Holds the ScheduleThresholds reference it is given, so setters write straight into that object.
 */
public class GoalAdapter implements ABGoal {
    private final ScheduleThresholds goalData;

    public GoalAdapter(ScheduleThresholds gd) {
        goalData = gd;
    }

    @Override
    public ABGoalType type() {
        // Goal type codes: 1 = steps, 2 = calories, 3 = distance.
        if (goalData.type == 1) {
            return ABGoalType.STEPS;
        } else if (goalData.type == 2) {
            return ABGoalType.CALORIES;
        } else if (goalData.type == 3) {
            return ABGoalType.DISTANCE;
        }
        // Any code other than 1, 2 or 3, including 0, gives UNDEF.
        return ABGoalType.UNDEF;
    }

    @Override
    public int startTimeMinsPastMidnight() {
        return goalData.startTimeMins;
    }

    @Override
    public int stopTimeMinsPastMidnight() {
        return goalData.stopTimeMins;
    }

    @Override
    public int partialCompleteThreshold() {
        return goalData.thresholdPartialComplete;
    }

    @Override
    public int majorityCompleteThreshold() {
        return goalData.thresholdMajorityComplete;
    }

    @Override
    public int completedThreshold() {
        return goalData.thresholdCompleted;
    }

    @Override
    public int aerobicSteps() {
        return goalData.aerobicStepsGoal;
    }

    @Override
    public int sleepSecs() {
        return goalData.sleepGoalSecs;
    }

    @Override
    public void setType(ABGoalType t) {
        // t must not be null, since its goal code is read; the stored value is that code, not the
        // enum.
        goalData.type = t.getGoalCode();
    }

    @Override
    public void setStartTimeMinsPastMidnight(int t) {
        goalData.startTimeMins = t;
    }

    @Override
    public void setStopTimeMinsPastMidnight(int t) {
        goalData.stopTimeMins = t;
    }

    @Override
    public void setPartialCompleteThreshold(int t) {
        goalData.thresholdPartialComplete = t;
    }

    @Override
    public void setMajorityCompleteThreshold(int t) {
        goalData.thresholdMajorityComplete = t;
    }

    @Override
    public void setCompletedThreshold(int t) {
        goalData.thresholdCompleted = t;
    }

    @Override
    public void setAerobicSteps(int t) {
        goalData.aerobicStepsGoal = t;
    }

    @Override
    public void setSleepSecs(int t) {
        goalData.sleepGoalSecs = t;
    }

    /**
     * Indicates whether goal data still needs a sync to the band
     */
    public boolean needsSync() {
        // A new TimelineManager is built on each call, so the answer reflects the database's state
        // rather than whether this adapter's setters were called.
        SleepDatabase context = SleepDatabase.getCurrent();
        TimelineManager mgr = new TimelineManager(context);
        return mgr.hasGoalDirty();
    }

    public ScheduleThresholds getGoalData() {
        // The same object the setters write into, so changes made through this adapter show up
        // here.
        return goalData;
    }
}
