/*
 * Maps the challenges table with instance_xid, xid and title columns; milestones has no
 * DatabaseField annotation, so it is not stored as a column.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

@DatabaseTable(name = "challenges")
public class Challenge extends Table
{
    /**
     * Integer codes for workout and meal challenges.
     */
    public final static int TypeWorkout = 1;
    public final static int TypeMeal = 2;

    @DatabaseField
    public String instance_xid;

    @DatabaseField
    public String xid;

    @DatabaseField
    public String title;

    public UpArray<Milestone> milestones = new UpArray<Milestone>();


    public static class Data extends UpArray<String>
    {
    }

    public static final DatabaseTableBuilder<Challenge> builder = new DatabaseTableBuilder<Challenge>(Challenge.class);

}
