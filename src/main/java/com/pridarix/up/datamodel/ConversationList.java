/*
 * Holds an array of conversation items with a separate size field.
 */
package com.pridarix.up.datamodel;

import com.pridarix.up.datamodel.scquestion.ConversationItem;

public class ConversationList
{
    public ConversationItem[] items;
    public int size;
}
