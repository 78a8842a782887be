/*
 * Feed event tagged with type "sleep" that holds integer quality, awake and duration values. All
 * three default to zero.
 */
package com.pridarix.up.datamodel.feed;

public class Sleep extends Event
{
   //--------------------------------------------------
    // Members
    public int quality;
    public int awake;
    public int duration;

    //--------------------------------------------------
    // Constructor
    public Sleep()
    {
        super();
        type = "sleep";
    }
}
