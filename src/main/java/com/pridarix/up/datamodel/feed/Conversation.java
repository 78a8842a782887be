/*
 * Feed event tagged with type "conversation" that holds a ConversationItem from the scquestion
 * model.
 */
package com.pridarix.up.datamodel.feed;

import com.pridarix.up.datamodel.scquestion.ConversationItem;

public class Conversation extends Event
{
    public ConversationItem conversation;

    public Conversation()
    {
       super();
       type = "conversation";
    }
}
