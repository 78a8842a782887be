/*
 * Stores sleep-stage rows in the sleep_records table. A row is built either from a raw device
 * tick, which supplies only flags and heart rate, or from a ClassifierRecord plus a chosen stage
 * and session id. Rows that share a sleep_id form one sleep session, which getSleepRecords(long)
 * reads back in start order, while the other queries filter by user and device hash. save only
 * inserts, and delete removes the row by its id inside a transaction.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

@DatabaseTable(name = "sleep_records")
public class SleepRecord extends ActivityRecord
{
    public static DatabaseTableBuilder<SleepRecord> builder = new DatabaseTableBuilder<SleepRecord>(SleepRecord.class);
    /**
     * Sleep stage codes stored in sleepType. isAsleep counts DEEP, LIGHT, REM and SOUND as asleep,
     * but not UNKNOWN or WAKE.
     */
    public static final int UNKNOWN = 0;
    public static final int WAKE = 1;
    public static final int LIGHT = 2;
    public static final int REM = 3;
    public static final int DEEP = 4;
    public static final int SOUND = 5;

    public SleepRecord()
    {

    }

    /**
     * Only the flags and heart rate come from the activity sample; sleepType is not set here, so
     * it keeps its default 0, which is UNKNOWN, and sleep_id stays 0.
     */
    public SleepRecord(Tick.TickRecord tick, Tick.ActivityData activity, EpochDate epoch, int serialHash)
    {
        super(tick, epoch, serialHash);
        isPossibleBandRemoved = activity.flagBit0 == 1;
        isBatteryCharging = activity.flagBit1 == 1;
        heartRate = activity.heartRate;
    }

    /**
     * Copies timing, owner, device hash, flags, replay marker and heart rate from the classifier
     * record without the tick-based super constructor; the byte stage widens to int, and sleepId
     * ties the row to its session.
     */
    public SleepRecord(ClassifierRecord lastRecord, byte sleepType, long sleepId)
    {
        startDate = lastRecord.startDate;
        endDate = lastRecord.endDate;
        this.sleepType = sleepType;
        user_xid = lastRecord.user_xid;
        serialHash = lastRecord.serialHash;
        isBatteryCharging = lastRecord.isBatteryCharging;
        isPossibleBandRemoved = lastRecord.isPossibleBandRemoved;
        isReplayRecord = lastRecord.isReplayRecord;
        sleep_id = sleepId;
        heartRate = lastRecord.heartRate;
    }

    /**
     * Given in the units that startDate and endDate hold; start 1000 and end 1060 give 60.
     */
    public long duration()
    {
        return endDate-startDate;
    }

    public boolean isAsleep()
    {
        return sleepType == SleepRecord.DEEP ||
                sleepType == SleepRecord.LIGHT ||
                sleepType == SleepRecord.REM ||
                sleepType == SleepRecord.SOUND;
    }

    @DatabaseField
    public int sleepType;

    @DatabaseField
    public int sleepActivityLevel;

    @DatabaseField
    public long sleep_id;

    @Override
    public boolean save() {
        // Plain insert with no update attempt first, unlike MoveRecord.save.
        return builder.insert(PridarixDatabase.getDatabase(), this);
    }

    public static SleepRecord getLastSleepRecord(String user_xid, int serial) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serial)};
        String orderBy = "startDate DESC";
        String limit = "1";

        // Newest startDate first with limit 1; a null or empty result becomes null.
        SleepRecord[] records = builder.query(db, null, whereClause, whereArgs, orderBy, limit);
        if ( records == null || records.length == 0 )
            return null;

        return records[0];
    }

    public static SleepRecord [] getSleepRecords(String user_xid, int serial, int start, int end)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        // Both startDate bounds are inclusive.
        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ? and ")
                .append("startDate").append(" >= ? and ")
                .append("startDate").append(" <= ?")
                .toString();

        String[] whereArgs = { user_xid, Integer.toString(serial),
                Integer.toString(start), Integer.toString(end) };
        String orderBy = "startDate ASC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }


    public static SleepRecord [] getSleepRecords(String user_xid, int serial)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serial)};
        String orderBy = "startDate ASC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }

    public static SleepRecord [] getSleepRecords(String user_xid)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid};
        String orderBy = "startDate ASC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }

    /**
     * Matches on sleep_id alone, so records of any user or device that carry this id are returned,
     * oldest first.
     */
    public static SleepRecord [] getSleepRecords(long sleepId)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("sleep_id").append(" = ?")
                .toString();

        String[] whereArgs = {Long.toString(sleepId)};
        String orderBy = "startDate ASC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }

    /**
     * The transaction commits before the count is checked, so a miss still commits; returns true
     * only when a row was removed, and false on zero rows or a caught exception.
     */
    public boolean delete() {
        SQLiteDatabase db = PridarixDatabase.getDatabase();
        boolean delete = false;

        db.beginTransaction();
        try
        {
            int resp = builder.delete(db, this.id);

            db.setTransactionSuccessful();

            if ( resp > 0 ) {
                return true;
            }
        }
        catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        catch(SQLiteException ex) {
            Log.e(TAG, ex.getMessage());
        }
        finally {
            db.endTransaction();
        }

        return delete;
    }
}
