/*
 * Keeps one row per band id and user xid with the times of the last synced move, sleep and workout
 * events, stored in seconds. Writers record progress through setLastBandEvent, or seed rows from
 * the existing event tables with importLastEventsSyncTime followed by update. Readers use the
 * getLast*Sync methods, which look the row up for the current user from Utils.getUserXid(). Those
 * readers call getLastSyncOverride first and return its value instead of the stored one whenever
 * it is non-zero, the bid is empty or no row exists. A separate max-sync-days index lives in
 * SharedPreferences rather than in the table.
 */
package com.pridarix.up.datamodel;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.utils.Utils;

/**
 * This class wraps the table we use to keep per-BID timestamps of the last synced
 * move, sleep and workout events for this bid.
 */
@DatabaseTable(name = "band_timestamps")
public class BandTimestamp extends Table
{
    /**
     * Together with user_xid this forms the row key used by save, delete and getTimestamp; both
     * must be non-empty for save or delete to touch the database.
     */
    @DatabaseField(name = "bid")
    public String bid;

    @DatabaseField(name = "user_xid")
    public String user_xid;

    /**
     * These times are seconds, not milliseconds: print multiplies by 1000 before formatting.
     */
    @DatabaseField
    public long lastWorkoutSync;

    @DatabaseField
    public long lastMoveSync;

    @DatabaseField
    public long lastSleepSync;

    /**
     * Shared ORM mapper for the band_timestamps table; every static reader and writer here goes
     * through it.
     */
    public static final DatabaseTableBuilder<BandTimestamp> builder = new DatabaseTableBuilder<BandTimestamp>(BandTimestamp.class);

    /**
     * SharedPreferences key for the index written by overrideMaxSyncDays and read by
     * getMaxSyncOverrideIndex.
     */
    public static final String SP_MAX_SYNC_DAYS_OVERRIDE = "SP_MAX_SYNC_DAYS_OVERRIDE";

    private static final String TAG = BandTimestamp.class.getSimpleName();

    public void print()
    {
        // Returns before any strings are built when logging is off, so the formatting cost is paid
        // only while logging.
        if (!JBLog.isEnabled()) return;

        JBLog.info(TAG, "print >>>");
        JBLog.info(TAG, "\t\t bid = " + this.bid);
        JBLog.info(TAG, "\t\t user_xid = " + this.user_xid);
        JBLog.info(TAG, "\t\t lastWorkoutSync = " + Utils.formatTimestamp(this.lastWorkoutSync * 1000));
        JBLog.info(TAG, "\t\t lastMoveSync = " + Utils.formatTimestamp(this.lastMoveSync * 1000));
        JBLog.info(TAG, "\t\t lastSleepSync = " + Utils.formatTimestamp(this.lastSleepSync * 1000));
    }

    @Override
    public boolean save()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return save(db);
    }

    @Override
    public boolean save(SQLiteDatabase db)
    {
        boolean success = true;

        // A row without both key parts could not be matched by the update clause, so nothing is
        // written and false is returned.
        if (bid == null || bid.isEmpty() || user_xid == null || user_xid.isEmpty())
        {
            return false;
        }

        String[] args = new String[] { bid, user_xid };

        // Update is tried first and insert only when no row matched; the transaction is marked
        // successful only when one of them reports success, otherwise it ends without commit and
        // false is returned.
        db.beginTransaction();
        try
        {
            if (builder.update(db, this, "bid = ? AND user_xid = ?", args))
                db.setTransactionSuccessful();
            else if (builder.insert(db, this))
                db.setTransactionSuccessful();
            else
                success = false;
        }
        catch (SQLiteException e)
        {
            // A database error is logged and reported as false, while endTransaction in finally
            // still closes the transaction.
            JBLog.error(TAG, e.getMessage());
            success = false;
        }
        finally
        {
            db.endTransaction();
        }

        return success;
    }

    /*
    * Delete in db for current timestamp
     */
    @Override
    public boolean delete()
    {
        // The same two-part key is required here; without it nothing is deleted and false is
        // returned.
        if (bid == null || bid.isEmpty() || user_xid == null || user_xid.isEmpty())
            return false;

        int delete;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        final String[] args = new String[]{bid, user_xid};
        delete = builder.delete(db, "bid = ? AND user_xid = ?", args);

        // True when at least one matching row was removed; zero matches gives false.
        return delete > 0;
    }

    public static BandTimestamp getTimestamp(String bid, String user_xid)
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // The arguments are ordered user_xid then bid to match the where clause; if several rows
        // match the first one is used, and no row gives null.
        final BandTimestamp[] timestamps = builder.query(db, null, "user_xid = ? AND bid = ?", new String[]{user_xid, bid}, null, null);
        if (timestamps == null || timestamps.length <= 0)
        {
            return null;
        }
        return timestamps[0];
    }

    /**
     * Look at the data we have in the UserEvents tables and use that to seed this data.
     */
    public static BandTimestamp[] importLastEventsSyncTime(SQLiteDatabase db)
    {
        String where;
        String[] args;

        // Every band row is read without a filter and one timestamp is built per band; the array
        // is returned unsaved, so the caller persists it with update.
        Band[] bands = Band.builder.query(db, null, null, null, null, null);

        JBLog.warn(TAG, "importLastEventsSyncTime >>> ");
        BandTimestamp[] stampArray = new BandTimestamp[bands.length];
        for (int i = 0; i < bands.length; i++)
        {
            BandTimestamp stamp = new BandTimestamp();

            stamp.user_xid = bands[i].user_xid;
            stamp.bid = bands[i].bid;

            where = "background = ? AND bid = ?";
            // Only non-background ticks count as workouts; ordering by time descending with limit
            // 1 picks the newest, whose time becomes lastWorkoutSync. A band with no matching data
            // keeps 0 in that field.
            args = new String[]{Boolean.FALSE.toString(), stamp.bid};

            WorkoutTick[] ticks = WorkoutTick.builder.query(db, null, where, args, "time DESC", "1");
            if (ticks != null && ticks.length > 0)
            {
                stamp.lastWorkoutSync = ticks[0].time;
            }

            // Move and sleep times come from time_completed of the latest such event for the
            // current user and this band.
            Workout lastMove = Workout.__getLastMoveEvent(db, Utils.getUserXid(), stamp.bid);
            if (lastMove != null)
            {
                stamp.lastMoveSync = lastMove.time_completed;
            }

            SleepSession lastSleep = SleepSession.__getLastSleepEvent(db, Utils.getUserXid(), stamp.bid);
            if (lastSleep != null)
            {
                stamp.lastSleepSync = lastSleep.time_completed;
            }
            stampArray[i] = stamp;

            stamp.print();
        }

        return stampArray;
    }

    public static void update(BandTimestamp[] stampArray, SQLiteDatabase db)
    {
        // Each stamp is saved with the caller's database handle and individual save results are
        // ignored; a stamp with an empty bid or user_xid is skipped by save.
        for (BandTimestamp stamp : stampArray)
        {
            stamp.save(db);
        }
    }

    /**
     * A non-zero value here replaces every stored sync time in the getters below; returning 0 lets
     * the stored values through.
     */
    private static long getLastSyncOverride()
    {
        return 0L;
    }

    /**
     * Returns the stored lastMoveSync for the current user and this band, or the override when the
     * bid is empty, no row exists or the override is non-zero.
     */
    public static long getLastMoveSync(String bid)
    {
        final long sync_override = getLastSyncOverride();
        if (bid == null || bid.isEmpty())
        {
            return sync_override;
        }

        BandTimestamp timestamp = getTimestamp(bid, Utils.getUserXid());
        if (timestamp == null)
        {
            JBLog.debug(TAG, "getLastMoveSync >>> getTimestamp returned null");
        }
        else
        {
            JBLog.debug(TAG, "getLastMoveSync >>> lastMoveSync = " + timestamp.lastMoveSync);
            return sync_override == 0L ? timestamp.lastMoveSync : sync_override;
        }
        return sync_override;
    }

    /**
     * Same lookup and fallbacks as getLastMoveSync, returning lastWorkoutSync.
     */
    public static long getLastWorkoutSync(String bid)
    {
        final long sync_override = getLastSyncOverride();
        if (bid == null || bid.isEmpty())
        {
            return sync_override;
        }

        BandTimestamp timestamp = getTimestamp(bid, Utils.getUserXid());
        if (timestamp == null)
        {
            JBLog.debug(TAG, "getLastWorkoutSync getTimestamp is null");
        }
        else
        {
            return sync_override == 0L ? timestamp.lastWorkoutSync : sync_override;
        }
        return sync_override;
    }

    public static long getLastSleepSync(String bid)
    {
        final long sync_override = getLastSyncOverride();
        if (bid == null || bid.isEmpty())
        {
            return sync_override;
        }

        BandTimestamp timestamp = getTimestamp(bid, Utils.getUserXid());
        // The stored value is returned only when a row exists and the override is 0; every other
        // case falls through to the override.
        if (timestamp != null && sync_override == 0L)
        {
            JBLog.debug(TAG, "getLastSleepSync getTimestamp is null");
            return timestamp.lastSleepSync;
        }
        return sync_override;
    }

    public static long getLastSync(String bid)
    {
        final long sync_override = getLastSyncOverride();
        if (bid == null || bid.isEmpty())
        {
            return sync_override;
        }
        BandTimestamp timestamp = getTimestamp(bid, Utils.getUserXid());
        if (timestamp == null)
        {
            JBLog.debug(TAG, "getLastSync getTimestamp is null");
        }
        else
        {
            if (sync_override == 0L)
            {
                // Takes the newest of the three stored times. Example: move 1000, sleep 1500,
                // workout 1200 gives max(1500, 1200) = 1500, then max(1000, 1500) = 1500.
                final long maxWorkOutLastSleep = Math.max(timestamp.lastSleepSync,timestamp.lastWorkoutSync);
                return Math.max(timestamp.lastMoveSync, maxWorkOutLastSleep); // seconds
            }
        }
        return sync_override;
    }

    /**
     * Sets the last event for the indicated band
     */
    public static boolean setLastBandEvent(BandUserEvent event)
    {
        // Loads the row for this band or starts a new one, sets only the field that matches the
        // event type, then writes through save(), which updates or inserts.
        BandTimestamp timestamp = getTimestamp(event.bid, Utils.getUserXid());

        if (timestamp == null)
        {
            timestamp = new BandTimestamp();
            timestamp.user_xid = event.user_xid;
            timestamp.bid = event.bid;
            JBLog.debug(TAG, "setLastBandEvent >>> getTimestamp is null");
        }
        else
        {
            JBLog.debug(TAG, "setLastBandEvent >>> getTimestamp" +
                    " lastMoveSync = %d" +
                    " lastSleepSync = %d" +
                    " lastWorkoutSync = %d",
                    timestamp.lastMoveSync,
                    timestamp.lastSleepSync,
                    timestamp.lastWorkoutSync);
        }

        // An event of any other type changes no field, but the row is still saved, and created if
        // it was absent.
        if (event instanceof Workout)
        {
            // Background workouts advance lastMoveSync and the rest advance lastWorkoutSync,
            // matching importLastEventsSyncTime, which counts only non-background ticks as
            // workouts.
            if (((Workout) event).background)
                timestamp.lastMoveSync = event.time_completed;
            else
                timestamp.lastWorkoutSync = event.time_completed;
        }
        else if (event instanceof SleepSession)
        {
            timestamp.lastSleepSync = event.time_completed;
            JBLog.debug(TAG, "setLastBandEvent >>> setting lastSleepSync to %d ", timestamp.lastSleepSync);
        }

        return timestamp.save();
    }

    public static boolean overrideMaxSyncDays(int index)
    {
        final SharedPreferences sharedPreferences = ArmstrongApplication.getInstance().getPreferences();
        // commit writes synchronously and returns whether the write succeeded.
        return sharedPreferences.edit().putInt(SP_MAX_SYNC_DAYS_OVERRIDE, index).commit();
    }

    public static int getMaxSyncOverrideIndex()
    {
        final SharedPreferences sharedPreferences = ArmstrongApplication.getInstance().getPreferences();
        // 0 when the index was never set.
        return sharedPreferences.getInt(SP_MAX_SYNC_DAYS_OVERRIDE, 0);
    }

}
