/*
 * Persists the times at which alarms fired, one row per user, device serial hash, alarm type and
 * fire date, through the shared DatabaseTableBuilder. The constructor stamps each row with the
 * current user from SpartaManager and stores the alarm type as its enum ordinal, which is the
 * integer the queries match on. save inserts a row and the instance delete removes it by id inside
 * a transaction. Both static queries return matching fire dates sorted ascending as an int array,
 * or null when nothing matches.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.Alarms;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;

@DatabaseTable(name = "sparta_alarm_fired_dates")
public class AlarmFiredDate extends Table
{
    private static final String TAG = AlarmFiredDate.class.getSimpleName();
    /**
     * Shared by every method here; it maps the annotated fields to columns of the table named
     * above.
     */
    public static DatabaseTableBuilder<AlarmFiredDate> builder = new DatabaseTableBuilder<AlarmFiredDate>(AlarmFiredDate.class);

    @DatabaseField
    public String user_xid;

    @DatabaseField
    public int serialHash;

    @DatabaseField
    public int alarmType;

    /**
     * Stored as a long, but both queries narrow it to int when reading it back.
     */
    @DatabaseField
    public long fireDate;

    public AlarmFiredDate()
    {

    }

    public AlarmFiredDate(Alarms.AlarmType alarmType, long date, int hash)
    {
        this.user_xid = SpartaManager.getInstance().getUserXid();
        this.serialHash = hash;
        // Queries compare alarmType against this ordinal, so reordering the Alarms.AlarmType
        // constants would change what stored rows mean.
        this.alarmType = alarmType.ordinal();
        this.fireDate = date;
    }

    public boolean save()
    {
        SQLiteDatabase database = PridarixDatabase.getDatabase();
        // No lookup comes before the insert here, so duplicate rows are left to the builder and
        // the table definition.
        return builder.insert(database, this);
    }

    public boolean delete()
    {
        boolean isSuccess = false;

        SQLiteDatabase database = PridarixDatabase.getDatabase();
        // The transaction is closed in finally, so it ends even when one of the caught exceptions
        // is thrown.
        database.beginTransaction();
        try
        {
            int numDeleted = builder.delete(database, this.id);
            // Commit happens before the count is checked, so a delete that matched no row still
            // commits and returns false.
            database.setTransactionSuccessful();
            if (numDeleted > 0)
            {
                isSuccess = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            database.endTransaction();
        }

        return isSuccess;
    }

    // The date range is accepted but not used: all fire dates of the alarm type are deleted.
    private static boolean delete(String userXid, int alarmSerialHash, int smartAlarmType, long startDate, long endDate)
    {
        boolean isSuccess = false;

        SQLiteDatabase database = PridarixDatabase.getDatabase();
        final String where = "user_xid = ? and serialHash = ? and alarmType = ?";
        final String[] whereArgs = {userXid, Integer.toString(alarmSerialHash), Integer.toString(smartAlarmType)};

        database.beginTransaction();
        try {
            // Removes every row for this user, device and alarm type in one statement.
            int numDeleted = builder.delete(database, where, whereArgs);
            database.setTransactionSuccessful();
            if (numDeleted > 0)
            {
                isSuccess = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            database.endTransaction();
        }

        return isSuccess;
    }

    /**
     * Both bounds are inclusive, so startDate 100 and endDate 200 match fire dates 100, 150 and
     * 200.
     */
    public static int[] getSmartAlarmFiredDates(String userXid, int alarmSerialHash, int smartAlarmType, long startDate, long endDate)
    {
        int[] dates = null;

        SQLiteDatabase database = PridarixDatabase.getDatabase();
        final String where = "user_xid = ? and serialHash = ? and alarmType = ? and fireDate >= ? and fireDate <= ?";
        final String[] whereArgs = {userXid, Integer.toString(alarmSerialHash), Integer.toString(smartAlarmType), Long.toString(startDate), Long.toString(endDate)};
        final String orderBy = "fireDate ASC";

        AlarmFiredDate[] fireDates = builder.query(database, null, where, whereArgs, orderBy, null);

        if (fireDates != null && fireDates.length > 0)
        {
            dates = new int[fireDates.length];
            for (int i = 0; i < fireDates.length; i++)
            {
                // The cast keeps only the low 32 bits of the stored long.
                dates[i] = (int)fireDates[i].fireDate;
            }
        }

        // Null rather than an empty array when no row matches, so callers have to check for null.
        return dates;
    }

    /**
     * Same as the ranged query, but returns every fire date for the user, device and alarm type.
     */
    public static int[] getSmartAlarmFiredDates(String userXid, int alarmSerialHash, int smartAlarmType)
    {
        int[] dates = null;

        SQLiteDatabase database = PridarixDatabase.getDatabase();
        final String where = "user_xid = ? and serialHash = ? and alarmType = ?";
        final String[] whereArgs = {userXid, Integer.toString(alarmSerialHash), Integer.toString(smartAlarmType)};
        final String orderBy = "fireDate ASC";

        AlarmFiredDate[] fireDates = builder.query(database, null, where, whereArgs, orderBy, null);

        if (fireDates != null && fireDates.length > 0)
        {
            dates = new int[fireDates.length];
            for (int i = 0; i < fireDates.length; i++)
            {
                dates[i] = (int)fireDates[i].fireDate;
            }
        }

        return dates;
    }
}
