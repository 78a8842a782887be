/*
 * Persists a set of boolean notification flags as one row of the rhr_notifications table, keyed by
 * xid. getEvent loads the row through the shared builder. When no row is stored, it returns a new
 * instance with the current user's xid and every flag false. Callers change the flags and then
 * call save, which updates the matching row or inserts one inside a single database transaction.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "rhr_notifications")
public class RhrNotifications extends Xid {
    @JsonIgnore
    private static final String TAG = "RhrNotifications";
    
    @JsonIgnore
    public static final DatabaseTableBuilder<RhrNotifications> builder = new DatabaseTableBuilder<RhrNotifications>(RhrNotifications.class);
    
    @DatabaseField
    public boolean rhr_notification_first_move;
    
    @DatabaseField
    public boolean rhr_notification_first_meal;
    
    @DatabaseField
    public boolean rhr_notification_first_rhr;
    
    @DatabaseField
    public boolean rhr_notification_no_water;
    
    @DatabaseField
    public boolean rhr_notification_no_bedtime;
    
    @DatabaseField
    public boolean rhr_notification_avoid_caffeine;
    
    @DatabaseField
    public boolean rhr_notification_idle_time;
    

    
    /**
     * Returns the stored entity for the given xid, or a new one for the current user
     * with all notifications off if none is stored.
     * @param xid
     */
    @JsonIgnore
    public static RhrNotifications getEvent(String xid) {
        // A null xid gives null rather than a default object.
        if (xid == null) {
            return null;
        }
        
        RhrNotifications event = RhrNotifications.builder.query(ArmstrongProvider.getDatabase(), xid);
        if (event == null) {
            event = new RhrNotifications();
            // The default takes the current user's xid rather than the xid that was asked for, so
            // a later save writes under the user's xid.
            event.xid = User.getCurrent().xid;
            event.rhr_notification_first_move = false;
            event.rhr_notification_first_meal = false;
            event.rhr_notification_first_rhr = false;
            event.rhr_notification_no_water = false;
            event.rhr_notification_no_bedtime = false;
            event.rhr_notification_avoid_caffeine = false;
            event.rhr_notification_idle_time = false;
        }
        return event;
    }
    
    /* Updates the row with this xid, or inserts it if there is none.
     */
    @Override
    public boolean save() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {    
            // updateWhereEquals returning false means no row matched, which is the cue to insert.
            if (!builder.updateWhereEquals(db, this, "xid")) {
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
