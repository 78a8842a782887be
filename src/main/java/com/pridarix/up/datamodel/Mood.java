/*
 * Persists a mood event to the moods table, keeping a nested Details time zone. save and delete
 * match rows by xid, and getEvent loads one mood by xid. getBuilder exposes the private builder to
 * outside queries.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "moods")
public class Mood extends UserEvent
{
    private final static String TAG = "Mood";
    @DatabaseField(nested = true)
    public Details details = new Details();
    private static final DatabaseTableBuilder<Mood> builder = new DatabaseTableBuilder<Mood>(Mood.class);

    @Override
    public boolean save()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // As in HeartRatesItem, time_completed mirrors time_created.
        time_completed = time_created;
        db.beginTransaction();

        try
        {
            // Updates the row with this xid and inserts only if none changed. The insert's own
            // result is ignored, so true means the transaction committed, not that a row was
            // inserted.
            if (!builder.updateWhereEquals(db, this, "xid"))
            {
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (SQLiteException err)
        {
            // The success mark was skipped, so endTransaction in finally rolls back and save
            // returns false.
            JBLog.error(TAG, err.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
        return false;
    }

    @Override
    public boolean delete()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        int deletedCount = builder.delete(db, xid);
        boolean hasDeleted = deletedCount > 0;
        return hasDeleted;
    }

    public static Mood getEvent(String eventXid)
    {
        // A null xid returns null without touching the database.
        if (eventXid == null)
        {
            return null;
        }

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        Mood event = builder.query(db, eventXid);
        return event;
    }
    public static DatabaseTableBuilder<Mood> getBuilder()
    {
        return builder;
    }

    public static class Details
    {
        @DatabaseField
        public String tz;
    }
}
