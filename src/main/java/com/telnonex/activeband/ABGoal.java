/*
 * Goal settings where every getter except needsSync has a matching setter. They cover the type, a
 * daily window in minutes past midnight, three completion thresholds, aerobic steps and sleep
 * seconds.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABGoalType;

/**
 * Public view of a Goal; implemented by galmerio.GoalAdapter.
 */
public interface ABGoal {

    ABGoalType type();
    int startTimeMinsPastMidnight();
    int stopTimeMinsPastMidnight();
    int partialCompleteThreshold();
    int majorityCompleteThreshold();
    int completedThreshold();
    int aerobicSteps();
    int sleepSecs();
    void setType(ABGoalType t);
    void setStartTimeMinsPastMidnight(int t);
    void setStopTimeMinsPastMidnight(int t);
    void setPartialCompleteThreshold(int t);
    void setMajorityCompleteThreshold(int t);
    void setCompletedThreshold(int t);
    void setAerobicSteps(int t);
    void setSleepSecs(int t);
    boolean needsSync();
}
