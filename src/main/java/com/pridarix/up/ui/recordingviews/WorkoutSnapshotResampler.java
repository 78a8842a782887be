/*
 * Spreads each workout snapshot's value evenly over a fixed interval and returns how much of it
 * falls in the next time step. setWorkout must come first, resetCounters then rewinds to the first
 * snapshot not earlier than the workout's creation time, and repeated integrateValue calls walk
 * forward, keeping the unconsumed part of the current interval in remainingTime and currentValue
 * between calls.
 */
package com.pridarix.up.ui.recordingviews;

import com.pridarix.up.datamodel.Workout;

public class WorkoutSnapshotResampler
{
    private static final String TAG = WorkoutSnapshotResampler.class.getSimpleName();

    private Workout workout;
    long intervalMillis;
    float remainingTime;
    double currentValue;
    int snapshotIndex;

    public void setWorkout(Workout workout)
    {
        this.workout = workout;

        // Each snapshot's value is spread over 60 units of the same time unit as the dt passed to
        // integrateValue.
        this.intervalMillis = 60;
    }

    public void resetCounters()
    {
        this.remainingTime = 0;
        this.currentValue = 0;
        this.snapshotIndex = 0;

        // Skip snapshots that are before workout
        for (int i = 0; i < workout.snapshots.length; i++)
        {
            // Only a leading run is skipped: the loop stops at the first snapshot at or after
            // time_created.
            if (workout.snapshots[i].time < workout.time_created)
            {
                this.snapshotIndex++;
            }
            else
            {
                break;
            }
        }
    }

    public double integrateValue(float dt)
    {
        double result = 0;

        while (true)
        {
            if (this.remainingTime > 0)
            {
                // Step 2.1. integrate over the current interval.
                if (this.remainingTime <= dt)
                {
                    // Done.  Integrate through the end of the interval.
                    result += this.currentValue;
                    dt -= this.remainingTime;
                    this.remainingTime = 0;
                    this.currentValue = 0;
                }
                else
                {
                    // Partial step takes the proportional share, e.g. value 30 over 60 remaining
                    // with dt 20 adds 10 and leaves 20 spread over 40.
                    double val = this.currentValue * dt / this.remainingTime;
                    result += val;
                    this.remainingTime -= dt;
                    this.currentValue -= val;
                    dt = 0;
                }

                if (dt == 0)
                {
                    break;
                }
            }

            // Step 2.2. get the next snapshot.
            if (this.snapshotIndex < workout.snapshots.length)
            {
                // Loads the next snapshot into a fresh full interval; once none remain, the loop
                // ends with what has accumulated.
                this.remainingTime = this.intervalMillis;
                this.currentValue = workout.snapshots[this.snapshotIndex].value;
                this.snapshotIndex++;
            }
            else
            {
                result += this.currentValue;
                break;
            }
        }

        return result;
    }

}
