/*
 * Persists a generic user event in the generics table with a note and a time zone held in nested
 * details. save copies time_created into time_completed and writes by xid inside a transaction,
 * updating first and inserting otherwise; delete removes by xid through the same builder.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "generics")
public class GenericEvent extends UserEvent{
    private static final String TAG = "AppPostEvent";

    public static final DatabaseTableBuilder<GenericEvent> builder = new DatabaseTableBuilder<GenericEvent>(GenericEvent.class);

    @DatabaseField
    public String note;

    @DatabaseField(nested = true)
    public Details details = new Details();

    public static class Details {
        @DatabaseField
        public String tz;
    }

    @Override
    public boolean save() {
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Set before the write so the stored row has time_completed equal to time_created.
        time_completed = time_created;
        db.beginTransaction();
        try {
            // Update first by xid; insert runs only when the update reports false.
            if (!builder.updateWhereEquals(db, this, "xid")) {
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            // True whenever the block completes without SQLiteException, whatever insert returned.
            success = true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Reports true when the builder deletes at least one row for this xid.
     */
    @Override
    public boolean delete() {
        boolean deleted = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        int rowsAdded = builder.delete(db, xid);
        if (rowsAdded > 0) {
            deleted = true;
        } 
    
        return deleted;
    }
}
