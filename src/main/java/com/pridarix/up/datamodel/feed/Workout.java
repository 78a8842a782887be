/*
 * Feed event that extends Move and keeps its step fields. The constructor replaces Move's "move"
 * tag with "workout" because super runs first.
 */
package com.pridarix.up.datamodel.feed;

public class Workout extends Move
{
    public int sub_type;
    public boolean is_manual;
    public boolean is_completed;

    public Workout() {
        super();
        type = "workout";
    }
}
