/*
 * Feed event that inherits app_verb from AppPostEvent and retags its type as "app_event".
 */
package com.pridarix.up.datamodel.feed;

public class AppEventEvent extends AppPostEvent
{

    public AppEventEvent()
    {
        super();
        type = "app_event";
    }
}
