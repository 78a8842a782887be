/*
 * Feed event tagged with type "wellness_group_move" that holds a group's steps, km, duration,
 * start and end times, date, logo and group name.
 */
package com.pridarix.up.datamodel.feed;

public class WellnessGroupMove extends Event {
    public int steps;
    public double km;
    public int duration;
    public long time_started;
    public long time_ended;
    public String date;
    public String logo;
    public String group_name;
    
    public WellnessGroupMove() {
        super ();
        type = "wellness_group_move";
    }
}
