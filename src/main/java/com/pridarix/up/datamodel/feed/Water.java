/*
 * Feed event tagged with type "water" that also carries an integer num_water count.
 */
package com.pridarix.up.datamodel.feed;

public class Water extends Event
{
    public int num_water;
    
    public Water () {
        super ();
        this.type = "water";        
    }
}
