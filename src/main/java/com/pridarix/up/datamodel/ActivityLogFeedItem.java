/*
 * Keeps one activity-log entry per row of the activitylog table: the event type, a timestamp in
 * seconds, the time zone and the owning user. Static helpers query that table for the current
 * user. They turn a count of days back into a window from the start of that day to the start of
 * the next, or to now for today, and filter by event type. compareTo orders items by timestamp,
 * and save upserts on xid inside a transaction.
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
import com.pridarix.up.utils.Utils;

import java.util.Calendar;

/**
 * This is the class that describes any event type. Discover what type of event it is by examining the 
 * field provided.
 */
@SuppressWarnings("unused")
@DatabaseTable(name = "activitylog")
public class ActivityLogFeedItem extends Xid implements Comparable<ActivityLogFeedItem> {

    private static final String TAG = "armstrong.datamodel.ActivityLogFeedItem";

    /**
     * Shared ORM mapper for the activitylog table; all queries, writes and deletes in this class
     * use it.
     */
    public static final DatabaseTableBuilder<ActivityLogFeedItem> builder = new DatabaseTableBuilder<ActivityLogFeedItem>(ActivityLogFeedItem.class);

    /**
     * Event type.
     */
    @DatabaseField
    public String type;

    /**
     * Event time in seconds.
     */
    @DatabaseField
    public long timestamp;

    /**
     * The local time zone for the user.
     */
    @DatabaseField
    public String tz;

    /**
     * Ignored when read from JSON, so it must be set locally; the fetch and delete helpers filter
     * on it to limit results to the current user.
     */
    @JsonIgnore
    @DatabaseField(name = "user_xid")
    public String user_xid;

    @DatabaseField
    @JsonIgnore
    public String event_xid;

    /**
     * Event composite objects
     */
    public Achievement achievement;
    public SleepSession sleep;
    public Pledge pledge;
    public BodyEvent body;
    public Food meal;
    public Mood mood;
    public SleepRecovery sleep_recovery;
    public Workout workout;
    /**
     * A move uses the same Workout type as a workout, held in its own field.
     */
    public Workout move;

    /**
     * A null xid returns null without a query.
     */
    public static ActivityLogFeedItem getEvent(String xid) {
        return (xid == null) ? null : builder.query(ArmstrongProvider.getDatabase(), xid);
    }

    @Override
    public boolean save() {
        final SQLiteDatabase database = ArmstrongProvider.getDatabase();
        boolean success = false;
        // setTransactionSuccessful is reached only without an SQLiteException, so a failed write
        // rolls back and save returns false.
        database.beginTransaction();
        try {
            if ("xid" != null) {
                // Update the row with this xid, inserting only when no row matched.
                if (!builder.updateWhereEquals(database, this, "xid")) {
                    builder.insert(database, this);
                }
            }
            if (!builder.updateWhereEquals(database, this, "xid")) {
                builder.insert(database, this);
            }
            database.setTransactionSuccessful();
            success = true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            database.endTransaction();
        }
        return success;
    }

    @Override
    public int compareTo(ActivityLogFeedItem another) {
        if (this.timestamp > another.timestamp) {
            return 1;
        } else if (this.timestamp < another.timestamp) {
            return -1;
        }
        return 0;
    }

    /**
     * Deletes by xid; the returned row count only decides whether the debug line is logged.
     */
    public static void deleteActivityFeedItem(String xid) {
        SQLiteDatabase database = ArmstrongProvider.getDatabase();
        int count = builder.delete(database, xid);
        if (count != 0){
            JBLog.debug(TAG, "Sleep Recovery Item Deleted from Database =%s", xid);
        }
    }

    /**
     * This method finds xid for move at the given days back
     * e.g if days back is 0, will return today's move
     * if days back is 6 , will return move 6 days ago
     *
     * @param daysBackFromToday number of days before today
     * @return xid of the move event
     */
    public static String fetchMoveXidForDaysBack(int daysBackFromToday) {
        String xid = null;

        JBLog.debug(TAG, "Days Back = " + daysBackFromToday);

        // The start of the target day comes in milliseconds and is divided by 1000 to match the
        // stored timestamps in seconds.
        Long backTimeMillis = Utils.getStartOfDayDaysAgo(daysBackFromToday);
        Long backTime = backTimeMillis / 1000;

        Long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
        Long nowTime = nowTimeMillis / 1000;

        // With 0 days back the window is from the start of today up to now.
        Long upperLimitTime = nowTime;

        // For past days the upper bound is the start of the following day; e.g. 2 days back gives
        // a window from the start of two days ago up to, but not including, the start of
        // yesterday.
        if (daysBackFromToday > 0) {
            Long daysLowerLimitMillis = Utils.getStartOfDayDaysAgo(daysBackFromToday - 1);
            upperLimitTime = daysLowerLimitMillis / 1000;
        }

        Long timeFrom = backTime;
        Long timeTo = upperLimitTime;

        // User.getCurrent() must return a user here, since its xid is read directly.
        String[] params = new String[]{String.valueOf(timeFrom), String.valueOf(timeTo), "move", User.getCurrent().xid};

        String whereClause = "timestamp >= ? and timestamp < ? and type = ? and user_xid = ?";

        ActivityLogFeedItem[] database = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, params, null, null);

        if (database == null || database.length == 0) {
            xid = null;
            JBLog.debug(TAG, "fetchMoveXidForDaysBack() NO DATA");
        } else {
            JBLog.debug(TAG, "fetchDatabaseEntries() database size = %d", database.length);
            // The query already filters on type, so this returns the xid of the first row the
            // query yields, or null when there are none.
            for (ActivityLogFeedItem activityLogFeedItem : database) {
                if (activityLogFeedItem.type.equals("move")) {
                    xid = activityLogFeedItem.xid;
                    break;
                }
            }
        }
        return xid;
    }

    /**
     * Same day window as fetchMoveXidForDaysBack, but it looks for "sleep_recovery" rows.
     */
    public static String fetchSleepRecoveryXidForDaysBack(int daysBackFromToday) {
        String xid = null;

        JBLog.debug(TAG, "Days Back = " + daysBackFromToday);

        Long backTimeMillis = Utils.getStartOfDayDaysAgo(daysBackFromToday);
        Long backTime = backTimeMillis / 1000;

        Long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
        Long nowTime = nowTimeMillis / 1000;

        Long upperLimitTime = nowTime;

        if (daysBackFromToday > 0) {
            Long daysLowerLimitMillis = Utils.getStartOfDayDaysAgo(daysBackFromToday - 1);
            upperLimitTime = daysLowerLimitMillis / 1000;
        }

        Long timeFrom = backTime;
        Long timeTo = upperLimitTime;

        String[] params = new String[]{String.valueOf(timeFrom), String.valueOf(timeTo), "sleep_recovery", User.getCurrent().xid};

        String whereClause = "timestamp >= ? and timestamp < ? and type = ? and user_xid = ?";

        ActivityLogFeedItem[] database = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, params, null, null);

        if (database == null || database.length == 0) {
            xid = null;
            JBLog.debug(TAG, "fetchSleepRecoveryXidFromActivityLog() NO DATA");
        } else {
            JBLog.debug(TAG, "fetchDatabaseEntries() database size = %d", database.length);
            for (ActivityLogFeedItem activityLogFeedItem : database) {
                if (activityLogFeedItem.type.equals("sleep_recovery")) {
                    xid = activityLogFeedItem.xid;
                    break;
                }
            }
        }
        return xid;
    }

    /**
     * Returns the current user's rows from the start of yesterday onward, with no upper bound; an
     * empty result becomes null so callers need only a null check.
     */
    public static ActivityLogFeedItem[] fetchDatabaseEntries() {

        ActivityLogFeedItem[] database = null;

        // One day back, so both yesterday and today fall in the range.
        Long oneDayAgoMillis = Utils.getStartOfDayDaysAgo(1);
        Long timeFromActivities = oneDayAgoMillis / 1000;
        JBLog.debug(TAG, "timeFromActivities = " + timeFromActivities);
        String[] params = new String[]{String.valueOf(timeFromActivities), User.getCurrent().xid};
        String whereClause = "timestamp >= ? and user_xid = ?";

        database = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, params, null, null);

        if (database == null || database.length == 0) {
            database = null;
            JBLog.debug(TAG, "fetchDatabaseEntries() NO DATA");
        } else {
            JBLog.debug(TAG, "fetchDatabaseEntries() database size = %d", database.length);
        }
        return database;
    }

    public static void deleteSleepRecoveryEntries(Long timeFrom) {
        // timeFrom is in seconds like the stored timestamps, and there is no upper bound, so every
        // later sleep_recovery row of the current user is removed too.
        String[] params = new String[]{String.valueOf(timeFrom), "sleep_recovery", User.getCurrent().xid};
        String whereClause = "timestamp >= ? and type = ? and user_xid = ?";
        int count = builder.delete(ArmstrongProvider.getDatabase(), whereClause, params);
        if (count != 0){
            JBLog.debug(TAG, "sleep recoveries deleted for timeFrom =" + timeFrom);
        }
    }
}
