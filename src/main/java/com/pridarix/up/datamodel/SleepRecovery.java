/*
 * Stores sleep recovery events in the sleeprecovery table, each with start and end times and a
 * timezone. A local event gets an xid built from the table name and both times. getEvent, delete
 * and save act on rows by xid through the shared builder, and save updates or inserts within one
 * transaction.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

import java.util.Locale;

/**
 * SleepRecovery entity
 *
 */
@DatabaseTable(name = "sleeprecovery")
public class SleepRecovery extends UserEvent {
    private static final String TAG = "datamodel.SleepRecovery";
    public static final String TAG_START_TIME = "start_time";
        
    @DatabaseField
    public long start_time;
    
    @DatabaseField
    public long end_time;
    
    @DatabaseField
    public String timezone;
    
    public static final DatabaseTableBuilder<SleepRecovery> builder = new DatabaseTableBuilder<SleepRecovery>(SleepRecovery.class);

    @Override
    public void setLocalXid() {
        DatabaseTable table = this.getClass().getAnnotation(DatabaseTable.class);
        String name = null;
        // Uses the table annotation's name when it is set, and otherwise the lowercased simple
        // class name; Locale.US keeps the lowercasing the same in every locale.
        if (table != null && table.name() != null && table.name().length() > 0) {
            name = table.name();
        } else {
            name = this.getClass().getSimpleName().toLowerCase(Locale.US);
        }
        // The two times are joined with no separator, so a start of 100 and an end of 200 give
        // uplocal:sleeprecovery:100200.
        xid = "uplocal:" + name + ":" + start_time + end_time;
    }
    
    public static SleepRecovery getEvent(String xid) {
        if (xid == null) return null;
        return SleepRecovery.builder.query(ArmstrongProvider.getDatabase(), xid);
    }
    
    public static void delete(String xid) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        SleepRecovery.builder.delete(db, xid);
    }
    
    /* Updates the row with this xid, or inserts it if there is none.
     * @see com.pridarix.up.datamodel.UserEvent#save()
     */
    @Override
    public boolean save() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {    
            // A false result from the update means no row had this xid, so the row is inserted; a
            // SQLite error rolls back the transaction and save returns false.
            if (!builder.updateWhereEquals(db, this, "xid", xid)) {
                // Insert if there is no such object
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        return false;
    }
}
