/*
 * Maps one heart-rate sample to the hr_ticks table, adding an hr column to what BandTick holds.
 * Lookups and bulk deletes are keyed by event_xid.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "hr_ticks")
public class HrTick extends BandTick
{
    public static final DatabaseTableBuilder<HrTick> builder = new DatabaseTableBuilder<HrTick>(HrTick.class);
    @DatabaseField
    public int hr;

    /**
     * Returns the current user's ticks for the event in no set order. User.getCurrent() must be
     * non-null, or this throws NullPointerException.
     */
    public static HrTick[] getSnapshots(String xid)
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String selection = "event_xid = ? and user_xid = ?";
        String[] selectionArgs =
        { xid, User.getCurrent().xid };
        String sortOrder = null;
        String having = null;
        return builder.query(db, null, selection, selectionArgs, sortOrder, having);
    }

    /**
     * Deletes every tick of the event, whatever its user, through the caller's database handle,
     * and returns the number of rows removed.
     */
    public static int deleteAllTicksForEvent(SQLiteDatabase db, String eventXid)
    {
        String selection = "event_xid = ? ";
        String[] selectionArgs =
        { eventXid };
        int count = builder.delete(db, selection, selectionArgs);
        return count;
    }

}
