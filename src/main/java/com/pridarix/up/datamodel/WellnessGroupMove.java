/*
 * Stores a wellness group-move user event in wellness_group_move, keyed by xid. It holds the group
 * name, start and end times, and figures such as performance, averages, distance, delta, goal and
 * best day. save updates by xid and falls back to an insert, inside one transaction.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "wellness_group_move")
public class WellnessGroupMove extends UserEvent {
    private final static String TAG = "WellnessGroupMove";

    @DatabaseField
    public String group_name;

    @DatabaseField
    public long time_started;

    @DatabaseField
    public long time_ended;

    @DatabaseField
    public int performance;

    @DatabaseField
    public int average;

    @DatabaseField
    public int activity_average;

    @DatabaseField
    public int distance;

    @DatabaseField
    public int delta;

    @DatabaseField
    public int goal;

    @DatabaseField
    public long best_day;

    /**
     * These two seven-element arrays have no DatabaseField annotation, so they are not stored in
     * the table. Their elements start as null rather than 0 because they are boxed types.
     */
    public Long[] week_days =  new Long[7];

    public Integer[] number_of_steps_for_week_days = new Integer[7];


    private static final DatabaseTableBuilder<WellnessGroupMove> builder =
            new DatabaseTableBuilder<WellnessGroupMove>(WellnessGroupMove.class);

    @Override
    public boolean save() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        db.beginTransaction();
        Boolean ret = false;
        try {
            if (!builder.updateWhereEquals(db, this, "xid")) {
                builder.insert(db, this);
            }

            db.setTransactionSuccessful();
            // Set only after the write is marked successful; an SQLiteException leaves it false
            // and the transaction rolls back.
            ret = true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }

        return ret;
    }

}
