/*
 * Feed event tagged with type "app_post" that also carries an app_verb string.
 */
package com.pridarix.up.datamodel.feed;

public class AppPostEvent extends Event
{
    public String app_verb;

    public AppPostEvent()
    {
        super();
        type = "app_post";
    }

}
