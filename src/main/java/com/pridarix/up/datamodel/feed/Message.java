/*
 * Feed event that adds no fields and is tagged with type "message".
 */
package com.pridarix.up.datamodel.feed;

public class Message extends Event
{

    public Message()
    {
        super();
        type = "message";
    }
    
}
