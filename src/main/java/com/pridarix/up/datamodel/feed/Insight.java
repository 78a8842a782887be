/*
 * Feed event that adds no fields and is tagged with type "insight".
 */
package com.pridarix.up.datamodel.feed;

public class Insight extends Event
{
    public Insight() {
        super();
        type = "insight";
    }
}
