/*
 * Tracks, for each calendar day and the current user, whether that day's events need syncing. Each
 * row is keyed by a yyyyMMdd date string and the user's xid. GetSyncState looks up a day's row,
 * invalidate marks every row of the user for resync, and eventsSynced clears the mark once a day
 * is uploaded and stamps the sync time in seconds. The static helpers convert between days back
 * from now, date strings and epoch times. The time of the last completed sync is also kept in a
 * static field shared by all instances.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

@DatabaseTable(name = "usereventssync")
public class UserEventsSync extends Table {
    /**
     * eventsSynced sets this to the same seconds value it stores in the row, so it holds the most
     * recent day synced in this process. It starts at 0, and this class never loads it from the
     * table.
     */
    public static long lastSyncTime = 0;
    private static final String TAG = "armstrong.UserEventsSync";
    public static final DatabaseTableBuilder<UserEventsSync> builder =
            new DatabaseTableBuilder<UserEventsSync>(UserEventsSync.class);

    /**
     * Bit 1 (value 2) of flags: invalidate sets it on every row of the current user and
     * eventsSynced clears it.
     */
    private static final int FLAG_EVENTS_NEEDS_SYNC = 1 << 1;
    public static final String dateFormat = "yyyyMMdd";

    @DatabaseField
    public String user_xid;

    @DatabaseField
    public String date;

    @DatabaseField
    public int flags;

    @DatabaseField
    public long event_lastsynced_time;

    public UserEventsSync() { }

    /**
     * Binds the new row to whichever user is current at construction time; save keys on the
     * current user again rather than on this field.
     */
    public UserEventsSync(final String date) {
        this.date = date;
        this.user_xid = User.getCurrent().xid;
    }

    public static UserEventsSync GetSyncState(final String date) {

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        UserEventsSync[] state = builder.query(
                db, null, "date = ? and user_xid = ?",
                new String[] { date, User.getCurrent().xid }, null, null);
        if (null == state || state.length == 0) {
            return null;
        }

        // The (date, user_xid) pair is expected to be unique because save updates an existing
        // match before inserting; more than one row fails this assertion.
        Assert.assertEquals(1, state.length);
        return state[0];
    }
    
    /**
     * A daysBack of 0 looks up today's row and 1 looks up yesterday's, using the device's local
     * calendar.
     */
    public static UserEventsSync GetSyncState(final int daysBack){
        String date = getDatefordaysback(daysBack);
        return GetSyncState(date);
    }

    public static void invalidate() {
        JBLog.debug(TAG, "Invalidating sync state table");
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // The outer transaction makes the flag update all-or-nothing across rows, and each save
        // opens its own transaction inside it. On an SQLiteException the transaction is never
        // marked successful, so all rows roll back.
        db.beginTransaction();

        try {
            List<UserEventsSync> sync_states =
                builder.queryAsList(
                    db, null, "user_xid = ?",
                    new String[] { User.getCurrent().xid }, null, null);
            for (UserEventsSync state : sync_states) {
                state.flags |= FLAG_EVENTS_NEEDS_SYNC;
                state.save();
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
            return;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    synchronized public boolean save() {
        boolean result = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();

        try {
            // Works as an upsert: the update matches on date and the current user's xid, and a new
            // row is inserted only when the update reports no change.
            result = builder.update(db, this, "date = ? and user_xid = ?", new String[] { this.date, User.getCurrent().xid});
            if (!result) {
                result = builder.insert(db, this);
            }
            if (!result) {
            	JBLog.debug(TAG, "Error in saving into db");
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public boolean eventsNeedsSync() {
        return true;
    }

    public static String getDatefordaysback (final int days) {
        Calendar calendar = new GregorianCalendar();
        // For example, days = 2 moves two days back and gives that day's yyyyMMdd string; a
        // negative value moves forward.
        calendar.add(Calendar.DAY_OF_YEAR, -1*days);

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        String formattedDate = sdf.format(calendar.getTime());
        return formattedDate;
    }

    public static long getTimefordaysback (final int days) {
        Calendar calendar = new GregorianCalendar();
        if ( 0 != days ) {
            // Days 0 and 1 both land on midnight today (offset 0), while days = 2 adds -1 and
            // lands on midnight yesterday. The result is local midnight, expressed in seconds.
            calendar.add(Calendar.DAY_OF_YEAR, -1 * days + 1);    //weird. to start from 12AM today we need to add +1 day
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (calendar.getTimeInMillis()/1000);
    }

    public static String getDateForTime ( final long time ) {
        Calendar calendar = new GregorianCalendar();
        // The time argument is in seconds, so it is scaled to milliseconds before formatting.
        calendar.setTimeInMillis( time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        String formattedDate = sdf.format(calendar.getTime());
        return formattedDate;
    }

    public static long getTimeFromDate ( final String date ) {
        Date dateObject = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        try {
            dateObject = sdf.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        // Returns milliseconds at local midnight of the parsed day, unlike the seconds used by
        // getTimefordaysback and getDateForTime; a string that cannot be parsed gives 0.
        return dateObject.getTime();
    }

    public void eventsSynced() {
        flags &= ~FLAG_EVENTS_NEEDS_SYNC;
        // Stored in seconds, matching getTimefordaysback and getDateForTime.
        event_lastsynced_time = (System.currentTimeMillis() / 1000);
        lastSyncTime = event_lastsynced_time;
        save();
    }
    
    public static long getLastSyncTime(){
    	return lastSyncTime;
    }
}
