/*
 * Feed event that wraps the datamodel Pledge of the same simple name. Its constructor sets no type
 * string.
 */
package com.pridarix.up.datamodel.feed;

public class Pledge extends Event
{
    public com.pridarix.up.datamodel.Pledge pledge;
    
    public Pledge() {
        super();
    }
}
