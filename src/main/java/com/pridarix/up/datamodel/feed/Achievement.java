/*
 * Feed event tagged with type "achievement" that also carries an integer sub_type.
 */
package com.pridarix.up.datamodel.feed;

public class Achievement extends Event
{
    public int sub_type;
    
    public Achievement()
    {
        super();
        type = "achievement";
    }
}
