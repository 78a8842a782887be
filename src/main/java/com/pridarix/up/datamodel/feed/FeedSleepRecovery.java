/*
 * Feed event that adds no fields and is tagged with type "sleep_recovery".
 */
package com.pridarix.up.datamodel.feed;

public class FeedSleepRecovery extends Event 
{

    public FeedSleepRecovery()
    {
        super();
        this.type = "sleep_recovery";
    }
}
