/*
 * Stores heart rate and blood pressure readings with a note in the cardiac_event table, keyed by
 * xid, with a nested Details holding tz. save copies time_created into time_completed and upserts
 * by xid inside a transaction, the same steps BodyEvent uses, and delete removes by xid.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "cardiac_event")
public class CardiacEvent extends UserEvent
{
    @DatabaseField
    public String note;

    /**
     * Boxed Integer, so a missing reading can be null instead of 0; the same holds for both
     * pressure fields.
     */
    @DatabaseField
    public Integer heart_rate;

    @DatabaseField
    public Integer systolic_pressure;

    @DatabaseField
    public Integer diastolic_pressure;

    public static class Details
    {
        @DatabaseField
        public String tz;
    }

    @DatabaseField(nested = true)
    public Details details = new Details();

    public static final DatabaseTableBuilder<CardiacEvent> builder = new DatabaseTableBuilder<CardiacEvent>(CardiacEvent.class);

    private static final String TAG = "CardiacEvent";

    /*
     * This method helps to add or modify the cardiac measurement in the DB
     * @return boolean is return for success / Failure
     */
    @Override
    public boolean save()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // A saved row always carries time_completed equal to time_created.
        time_completed = time_created;
        db.beginTransaction();
        try
        {
            // Updates by xid first and inserts only when nothing was updated; the transaction
            // commits either way, and false comes only from an SQLiteException.
            if (!builder.updateWhereEquals(db, this, "xid"))
            {
                if (builder.insert(db, this))
                {
                    JBLog.debug(TAG, "cardiac event added to the db");
                }
                else
                {
                    JBLog.debug(TAG, "Failed to add cardiac event the db");
                }
            }
            else
            {
                JBLog.debug(TAG, "cardiac event with xid %s updated", xid);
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

    /*
     * This method helps to delete the cardiac event in DB
     * @return boolean is return for success / failure
     */
    @Override
    public boolean delete()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // True only when at least one row with this xid was removed.
        int delete_count = builder.delete(db, this.xid);
        return delete_count > 0;
    }
}
