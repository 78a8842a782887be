/*
 * Stores one decoded movement tick per row in the move_records table and reads the rows back for a
 * user and device. The tick constructor maps a Tick.ActivityData sample onto the inherited
 * ActivityRecord fields plus steps, distance, METs and active time. save writes through the shared
 * static builder, updating a row with the same user, device hash and end date before it falls back
 * to an insert. The static queries filter by user_xid and serialHash and sort by startDate, and
 * delete removes the row whose id this instance holds.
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

import java.util.Random;

@DatabaseTable(name = "move_records")
public class MoveRecord extends ActivityRecord
{
    /**
     * Shared ORM mapper for this table; every query, update, insert and delete here goes through
     * it with the database from PridarixDatabase.getDatabase().
     */
    public static DatabaseTableBuilder<MoveRecord> builder = new DatabaseTableBuilder<MoveRecord>(MoveRecord.class);
    private static final String TAG = MoveRecord.class.getSimpleName();

    @DatabaseField
    public int numPostProcessStepsRemoved;

    public MoveRecord()
    {
    }

    /**
     * activeTime is set twice. The final value depends only on the mean of data.intensityA and data.intensityB.
     */
    public MoveRecord(Tick.TickRecord tick, Tick.ActivityData data, EpochDate epochDate, int serial)
    {
        super(tick, epochDate, serial);
        isPossibleBandRemoved = data.flagBit0 == 1;
        isBatteryCharging = data.flagBit1 == 1;
        heartRate = data.heartRate;
        if (data.steps != 0)
            Log.e(TAG, "STEPS = "+(int)data.steps);
        numSteps = data.steps;
        distance = data.distance;
        activeTime = data.intensity;
        // The 2.0F divisor makes the mean a float, which is then widened to double; intensityA 1
        // and intensityB 2 give 1.5, while 1 and 1 give 1.0, which sets activeTime to 0 below.
        double g = (data.intensityA + data.intensityB) / 2.0F;
        averageMETs = g;
        // The 1.5 threshold is inclusive, so a mean of exactly 1.5 keeps tick.field2.
        activeTime = g >= 1.5D ? tick.field2 : 0;
        met0 = data.intensityA;
        met1 = data.intensityB;
        sleep_depth0 = data.stateA;
        sleep_depth1 = data.stateB;
    }

    /**
     * Returns a value in the closed range start..end. The span is computed in long, so start
     * Integer.MIN_VALUE and end Integer.MAX_VALUE do not overflow, and nextDouble is below 1,
     * which keeps the fraction under the span. For start 3 and end 5 the span is 3, the fraction
     * is 0, 1 or 2, and the result is 3, 4 or 5.
     */
    private static int getRandomInteger(int start, int end, Random random) {
        if ( start > end ) {
            throw new IllegalArgumentException("Start cannot exceed End.");
        }
        long range = (long)end - (long)start + 1;
        long fraction = (long)(range * random.nextDouble());
        return (int)(fraction + start);
    }

    public static int WALK = 0;
    public static int RUN = 1;
    public static int WALKRUN = 2;
    public static int SEDENTARY = 3;

    @DatabaseField
    public int movementType;

    @DatabaseField
    public int numSteps;

    @DatabaseField
    public double distance;

    @DatabaseField
    public int activeTime;

    @DatabaseField
    public double averageMETs;

    /**
     * Evaluates 0.9665*v + 1.1051*v*v as an hourly rate and scales it by durationSeconds/3600, so
     * the result covers the whole duration rather than one second. For speed 2.0 over 1800 seconds
     * the hourly value is 1.933 + 4.4204 = 6.3534, and the result is about 3.18.
     */
    public static double caloriesPerKgForSpeed(double speedTimeConstants, long durationSeconds)
    {
        double speed = speedTimeConstants;
        double caloriesPerHour = 0.9665* speed + 1.1051 * speed * speed;
        double caloriesPerSecond = caloriesPerHour*durationSeconds/3600.0f;

        return caloriesPerSecond;
    }

    @Override
    public boolean save() {
        // The row key is user_xid, serialHash and endDate, so two records of one user and device
        // with equal end times share one row; the ? placeholders bind in the order of whereArgs.
        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ? and ")
                .append("endDate").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serialHash), Long.toString(endDate)};

        // an existing row with the same key is updated in place instead of inserting a duplicate
        if (builder.update(PridarixDatabase.getDatabase(), this, whereClause, whereArgs))
            return true;

        return builder.insert(PridarixDatabase.getDatabase(), this);
    }

    public static MoveRecord getLastMoveRecord(String user_xid, int serial) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("user_xid").append(" = ? and ")
                .append("serialHash").append(" = ?")
                .toString();

        String[] whereArgs = {user_xid, Integer.toString(serial)};
        String orderBy = "startDate DESC";
        String limit = "1";

        // Sorting by newest startDate with limit 1 yields only the latest record; a null or empty
        // result becomes null.
        MoveRecord []records = builder.query(db, null, whereClause, whereArgs, orderBy, limit);
        if ( records == null || records.length == 0 )
            return null;

        return records[0];
    }

    public static MoveRecord [] getMoveRecords(String user_xid, int serial, int start, int end)
    {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        // Both bounds are inclusive, so with start 100 and end 200, rows starting at 100 or at 200
        // are returned.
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


    public static MoveRecord [] getMoveRecords(String user_xid, int serial)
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

    /**
     * Spans every device of the user, oldest first.
     */
    public static MoveRecord [] getMoveRecords(String user_xid)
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
     * Deletes by row id inside a transaction that is marked successful before the count is
     * checked, so a delete that matches nothing still commits. Returns true only when a row was
     * removed; zero rows or a caught IllegalArgumentException or SQLiteException yield false, and
     * endTransaction runs on every path.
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
