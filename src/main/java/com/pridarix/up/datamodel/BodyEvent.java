/*
 * Stores body measurement events (note, weight, body fat, lean mass, BMI) in the body_event table,
 * keyed by xid. save upserts inside a transaction and first copies time_created into
 * time_completed, so a saved row has equal times; getEvent and delete work on a single xid. Two
 * readers page through history: getBodyWeights returns every earlier row oldest first, and
 * queryBodyEventsForWeightGraph returns at most 50 rows for one user, newest first.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

import java.util.List;

@DatabaseTable(name = "body_event")
public class BodyEvent extends UserEvent
{
    private static final String TAG = BodyEvent.class.getSimpleName();

    /**
     * Holder for the event's tz value, mapped through the nested details field.
     */
    public static class Details
    {
        @DatabaseField
        public String tz;
    }

    @DatabaseField
    public String note;

    @DatabaseField
    public float weight;

    @DatabaseField
    public float body_fat;

    @DatabaseField
    public float lean_mass;

    @DatabaseField
    public float bmi;

    @DatabaseField(nested = true)
    public Details details = new Details();

    public static final DatabaseTableBuilder<BodyEvent> builder = new DatabaseTableBuilder<BodyEvent>(BodyEvent.class);

    @Override
    public boolean save()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // time_completed is overwritten with time_created before writing, so any earlier value is
        // lost.
        time_completed = time_created;
        db.beginTransaction();
        try
        {
            // An existing row with the same xid is updated, and only when none is updated is an
            // insert attempted. The transaction is marked successful either way, and only an
            // SQLiteException makes the method return false; a failed insert is just logged.
            if (!builder.updateWhereEquals(db, this, "xid"))
            {
                if (builder.insert(db, this))
                {
                    JBLog.debug(TAG, "Body event added to the db");
                }
                else
                {
                    JBLog.debug(TAG, "Failed to add Body event the db");
                }
            }
            else
            {
                JBLog.debug(TAG, "Body event with xid %s updated", xid);
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            JBLog.error(TAG, e.getMessage());
            return false;
        }
        finally
        {
            db.endTransaction();
        }
        return true;
    }

    public static BodyEvent getEvent(String xid)
    {
        // A null xid returns null without touching the database.
        if (xid == null)
            return null;

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return builder.query(db, xid);
    }

    @Override
    public boolean delete()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Removes by this event's xid; true only if a row was deleted.
        int delete_count = builder.delete(db, this.xid);
        return delete_count > 0;
    }

    /**
     * Passed as the query's limit string, capping the weight graph query at 50 rows.
     */
    private static final String NUMBER_OF_RECORDS = "50";

    /**
     * Returns saved Body events ordered by time_created.
     * @param time_created Retrieve records with time_created less than the provided time.
     */
    public static BodyEvent[] getBodyWeights(final long time_created)
    {
        // Strictly earlier than time_created, across all users, ascending by time_created and with
        // no limit. Example: 1000 excludes a row created at 1000, which
        // queryBodyEventsForWeightGraph(1000, ...) would include.
        String selection = "time_created < ?";
        String[] selectionArgs = new String[]{String.valueOf(time_created)};
        BodyEvent[] bodyEvents = builder.query(ArmstrongProvider.getDatabase(), null, selection, selectionArgs, "time_created", null);
        return bodyEvents;
    }

    /**
     * Returns the most recent Body events of the user with non-null xid, newest first.
     *
     * @param time_created Retrieve records with time_created less than or equal to the provided time.
     */
    public static List<BodyEvent> queryBodyEventsForWeightGraph(long time_created, String user_xid)
    {
        String selection = "user_xid = ? and xid is not null and time_created <= ?";
        String selectionArgs[] = new String[]{user_xid, String.valueOf(time_created)};
        List<BodyEvent> bodyEvents = builder.queryAsList(ArmstrongProvider.getDatabase(), null, selection, selectionArgs, "time_created DESC", NUMBER_OF_RECORDS);
        return bodyEvents;
    }
}
