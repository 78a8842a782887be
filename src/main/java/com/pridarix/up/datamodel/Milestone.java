/*
 * Maps milestones to the milestones table, keyed by umm_xid. events is a runtime-only list hidden
 * from JSON. query looks up the milestones for one or several comma-separated umm_xid values.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(name = "milestones")
public class Milestone extends Xid
{
    public static final DatabaseTableBuilder<Milestone> builder = new DatabaseTableBuilder<Milestone>(Milestone.class);

    @DatabaseField
    public int challenge_id;
    @DatabaseField
    public String description;
    @DatabaseField(name = "umm_xid")
    @JsonProperty("umm_xid")
    public String umm_xid;

    @JsonIgnore
    public List<UserEvent> events;

    public static Milestone[] query(final SQLiteDatabase db, final String umm_xid)
    {
        final List<Milestone> milestones = new ArrayList<Milestone>();

        // Splits on commas without trimming, so "a, b" queries " b". umm_xid must be non-null.
        final String[] ummXids = umm_xid.split(",");

        for (final String xid : ummXids)
        {
            // Runs one query per id, each sorted by _id, and appends results in the order the ids
            // appear; a repeated id returns its rows twice.
            final Milestone[] milestonesArr = builder.query(db, null, "umm_xid = ?", new String[]{xid}, "_id ASC", null);
            for (final Milestone m : milestonesArr)
            {
                milestones.add(m);
            }
        }
        return milestones.toArray(new Milestone[milestones.size()]);
    }
}
