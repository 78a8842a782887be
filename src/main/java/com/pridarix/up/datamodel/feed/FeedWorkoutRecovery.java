/*
 * Feed event that adds no fields and is tagged with type "workout_recovery".
 */
package com.pridarix.up.datamodel.feed;

public class FeedWorkoutRecovery extends Event 
{
    public FeedWorkoutRecovery()
    {
        super();
        this.type = "workout_recovery";
    }
}
