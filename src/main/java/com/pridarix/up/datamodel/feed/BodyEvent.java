/*
 * Feed event tagged with type "body" that also carries an app_verb string.
 */
package com.pridarix.up.datamodel.feed;

public class BodyEvent extends Event
{
    public String app_verb;
    
    public BodyEvent()
    {
        super();
        type = "body";
    }
}
