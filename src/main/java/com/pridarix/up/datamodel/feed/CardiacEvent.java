/*
 * Feed event that adds no fields and is tagged with type "cardiac".
 */
package com.pridarix.up.datamodel.feed;

public class CardiacEvent extends Event
{
    public CardiacEvent() {
        super();
        type = "cardiac";
    }
}
