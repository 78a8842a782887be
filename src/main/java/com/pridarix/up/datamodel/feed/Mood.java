/*
 * Feed event tagged with type "mood" that also carries an integer sub_type.
 */
package com.pridarix.up.datamodel.feed;

public class Mood extends Event
{
    public int sub_type;

    public Mood() {
        super();
        type = "mood";
    }
}
