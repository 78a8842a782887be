/*
 * Feed event tagged with type "move" that holds steps, km, duration and a date string.
 */
package com.pridarix.up.datamodel.feed;

public class Move extends Event
{
    // Move specific
    public int steps;
    public double km;
    public int duration;
    public String date;

    public Move() {
        super();
        type = "move";
    }
}
