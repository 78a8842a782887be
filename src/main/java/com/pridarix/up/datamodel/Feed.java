/*
 * Tracks, per user, which feed items have been read, in the feeds table keyed by user_xid and
 * feed_id. feed_read is 0 for unread and 1 for read. Most operations first look up the current
 * user and do nothing when there is none. save records a feed once, and markRead sets feed_read to
 * 1 on a background single thread. The unread queries only look at rows whose feed_timestamp is at
 * or after the retention start time, and purgeTable deletes the rows before it.
 */
package com.pridarix.up.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.ArmstrongProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@DatabaseTable(name = "feeds")
public class Feed extends Table {

    @DatabaseField(name = "user_xid")
    public String user_xid;
    @DatabaseField(name = "feed_id")
    public String feed_id;
    @DatabaseField(name = "feed_read")
    public int feed_read;
    @DatabaseField(name = "feed_timestamp")
    public long feed_timestamp;

    public static final DatabaseTableBuilder<Feed> builder = new
            DatabaseTableBuilder<Feed>(Feed.class);

    private final static String TAG = Feed.class.getSimpleName();

    /**
     * Created lazily by markRead and cleared by shutDownExecutorService; the next markRead then
     * creates a new one.
     */
    private static ExecutorService mExecutorService = null;

    @Override
    public boolean save() {
        boolean ret = false;
        // do/while(false) lets each failed check break out to the single return.
        do {
            if (feed_id == null || feed_id.isEmpty()) {
                break;
            }
            User user = User.getCurrent();
            if (user == null) {
                JBLog.debug(TAG, "User null");
                break;
            }
            // user_xid is overwritten with the current user's xid, so the row is always stored
            // under the signed-in user.
            user_xid = user.xid;
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                String[] args = { user_xid, feed_id };
                String whereClause = "user_xid=? AND feed_id=?";
                Feed feeds[] = builder.query(db, null, whereClause, args, null, null);
                // An existing row counts as success. Nothing is written, and the transaction ends
                // without being marked successful.
                if (feeds != null && feeds.length != 0) {
                    ret = true;
                } else {
                    // The transaction is marked successful only when insert returns true;
                    // otherwise endTransaction rolls it back.
                    if (builder.insert(db, this)) {
                        db.setTransactionSuccessful();
                        ret = true;
                    }
                }
            } catch (Exception e) {
                JBLog.error(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        } while (false);
        return ret;
    }

    @Override
    public boolean delete() {
        boolean ret = false;
        do {
            if (feed_id == null || feed_id.isEmpty()) {
                break;
            }
            User user = User.getCurrent();
            if (user == null) {
                JBLog.debug(TAG, "User null");
                break;
            }
            user_xid = user.xid;
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            String[] args = { user_xid, feed_id };
            String whereClause = "user_xid=? AND feed_id=?";
            // Unlike save, the delete runs outside a transaction; the result is true only when at
            // least one row was removed.
            int rc = builder.delete(db, whereClause, args);
            ret = (rc > 0);
        } while (false);
        return ret;
    }

    public static boolean areAllFeedRead() {
        boolean ret = false;
        do {
            User user = User.getCurrent();
            if (user == null) {
                JBLog.debug(TAG, "User null");
                break;
            }
            // "0" selects unread rows, and the timestamp bound limits them to the retention
            // window.
            String[] args = { "0", String.valueOf(TimeUtils.getRetentionStartTime()), user.xid };
            String whereClause = "feed_read =? " + " AND feed_timestamp >=? AND user_xid=?";
            Feed[] feeds = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, args,
                    null, null);
            // True when no unread row remains in the window; with no current user the result stays
            // false.
            if (feeds.length <= 0) {
                ret = true;
            }
        } while (false);
        return ret;
    }

    /**
     * Returns the ids of the same rows areAllFeedRead checks, or an empty list when there is no
     * current user.
     */
    public static List<String> getUnreadFeed() {
        List<String> retList = new ArrayList<String>();
        do {
            User user = User.getCurrent();
            if (user == null) {
                JBLog.debug(TAG, "User null");
                break;
            }
            String[] args = { "0", String.valueOf(TimeUtils.getRetentionStartTime()), user.xid };
            String whereClause = "feed_read =? " + " AND feed_timestamp >=? AND user_xid=?";
            Feed[] feeds = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, args,
                    null, null);
            if (feeds != null) {
                for (Feed feed : feeds) {
                    retList.add(feed.feed_id);
                }
            }
        } while (false);
        return retList;
    }

    public static boolean isRead(String id) {
        boolean rc = false;
        do {
            // An empty or null id, or a missing current user, gives false.
            if (id == null || id.isEmpty()) {
                rc = false;
                break;
            }
            User user = User.getCurrent();
            if (user == null) {
                JBLog.debug(TAG, "User null");
                break;
            }
            String[] args = { user.xid, id };
            String whereClause = "user_xid=? AND feed_id=?";
            Feed feeds[] = builder.query(ArmstrongProvider.getDatabase(), null, whereClause, args,
                    null, null);
            if (feeds.length > 0) {
                rc = feeds[0].feed_read == 1;
            } else {
                // An id with no stored row counts as read, so only ids saved with feed_read 0
                // report as unread.
                rc = true;
            }
        } while (false);
        return rc;
    }

    public static boolean purgeTable() {
        boolean rc = false;
        User user = User.getCurrent();
        if (user == null) {
            JBLog.debug(TAG, "User null");
        } else {
            // Deletes rows older than the retention start, the same bound the unread queries use,
            // and reports true only if any row was removed.
            String[] purgeClause = { String.valueOf(TimeUtils.getRetentionStartTime()), user.xid };
            String where = "feed_timestamp <? AND user_xid=?";
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            int nDeleteRows = builder.delete(db, where, purgeClause);
            rc = nDeleteRows > 0;
        }
        return rc;
    }

    /**
     * Returns at once and the update runs later on the executor thread, so an isRead call made
     * right after may still see 0.
     */
    public static void markRead(final String id) {

        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                do {
                    User user = User.getCurrent();
                    if (user == null) {
                        JBLog.debug(TAG, "User null");
                        break;
                    }
                    SQLiteDatabase db = ArmstrongProvider.getDatabase();
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("feed_read", 1);
                        // The argument order, id then user xid, follows the placeholders in the
                        // where clause.
                        String[] args = { id, user.xid };
                        String where = "feed_id = ? AND user_xid=?";
                        // The change is committed only when update returns true.
                        if (builder.update(ArmstrongProvider.getDatabase(), values, where, args)) {
                            db.setTransactionSuccessful();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } while (false);
            }

        });

    }

    public static void shutDownExecutorService() {
        if ((mExecutorService != null)) {
            // shutdown lets already queued markRead tasks finish; setting the field to null lets
            // the next markRead start a new executor.
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    public static void clearTable() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // A null where clause removes rows for every user, not only the current one.
        builder.delete(db, null, null);
    }

    public static void dump() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Logs every row, across all users.
        Feed[] feeds = builder.query(db, null, null, null, null, null);
        for (Feed feed : feeds) {
            JBLog.debug(TAG, "id: %s, read: %s, userXid: %s", feed.feed_id, feed.feed_read,
                    feed.user_xid);
        }
    }
}
