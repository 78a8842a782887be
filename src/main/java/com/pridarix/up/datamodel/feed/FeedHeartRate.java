/*
 * Feed event tagged with type "heartrate" that also carries an integer rhr.
 */
package com.pridarix.up.datamodel.feed;

public class FeedHeartRate extends Event
{
    public int rhr;

    public FeedHeartRate()
    {
        super();
        type = "heartrate";
    }
}
