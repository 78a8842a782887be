/*
 * Buffers raw device ticks in the unverified_tick table, together with their epoch-derived start
 * and end times and whether that epoch was verified. Rows are stored with save and read back per
 * user and device hash, newest first. They can be removed one at a time by id, or all at once for
 * a user and device.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.EpochDate;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;

@DatabaseTable(name = "unverified_tick")
public class UnverifiedTickRecord extends Table
{
    public static DatabaseTableBuilder<UnverifiedTickRecord> builder = new DatabaseTableBuilder<UnverifiedTickRecord>(UnverifiedTickRecord.class);
    private static final String TAG = UnverifiedTickRecord.class.getSimpleName();
    @DatabaseField
    public String user_xid;

    @DatabaseField
    public int serialHash;

    @DatabaseField
    public short timeSinceEpoch;
    @DatabaseField
    public short epoch;
    @DatabaseField
    public int durationInSeconds;
    @DatabaseField
    public long compactTickData;
    @DatabaseField
    public boolean isReplayRecord;
    @DatabaseField
    public boolean isNotifyRecord;
    @DatabaseField
    public long startDate;
    @DatabaseField
    public long endDate;
    @DatabaseField
    public boolean isEpochVerified;

    public UnverifiedTickRecord()
    {

    }
    /**
     * The owner comes from SpartaManager.getInstance().getUserXid(), not from a parameter, so it reflects that state
     * at construction time.
     */
    public UnverifiedTickRecord(Tick.TickRecord tickRecord, EpochDate epochDate, int serialHash, boolean isNotifyRecord, boolean isReplayRecord)
    {
        this.user_xid = SpartaManager.getInstance().getUserXid();
        this.serialHash = serialHash;
        // The tick's field0, field1, field2 and payload are stored unchanged as timeSinceEpoch,
        // epoch, durationInSeconds and compactTickData.
        timeSinceEpoch = tickRecord.field0;
        epoch = tickRecord.field1;
        durationInSeconds = tickRecord.field2;
        compactTickData = tickRecord.payload;
        this.isReplayRecord = isReplayRecord;
        this.isNotifyRecord = isNotifyRecord;
        // Start and end come from the EpochDate rather than the tick, and isEpochVerified keeps
        // that date's verified flag.
        startDate = epochDate.startTime;
        endDate = epochDate.endTime;
        isEpochVerified = epochDate.verified;
    }

    /**
     * Ordered by startDate descending, so index 0 is the newest tick.
     */
    public static UnverifiedTickRecord [] getUnverifiedRecords(String user_xid, int serial)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serial)};
        String orderBy = "startDate DESC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }

    /**
     * Deletes every row for the user and device hash in one transaction. Returns true only when at
     * least one row was removed; zero matches, an IllegalArgumentException or an SQLiteException
     * give false, and endTransaction runs on every path.
     */
    public static boolean deleteUnverifiedRecords(String user_xid, int serial) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serial)};
        boolean result = false;

        db.beginTransaction();
        try
        {
            int resp = builder.delete(db, whereClause, whereArgs);

            // Marked successful before the count check, so a delete that matched nothing still
            // commits.
            db.setTransactionSuccessful();

            if ( resp > 0 ) {
                result = true;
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

        return result;
    }

    /**
     * Deletes this row by id, with the same transaction and result rules as
     * deleteUnverifiedRecords.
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

    /**
     * Calls insert only, with no update attempt.
     */
    public boolean save() {
        return builder.insert(PridarixDatabase.getDatabase(), this);
    }
}
