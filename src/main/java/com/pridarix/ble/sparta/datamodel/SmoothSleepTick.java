/*
 * Maps one smoothed sleep interval, copied from a ProcessedTick, to a row of the smoothsleep_tick
 * table, and reads back all intervals of one sleep session ordered by start time.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.protocol.ProcessedTick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;

@DatabaseTable(name = "smoothsleep_tick")
public class SmoothSleepTick extends Table
{
    public static DatabaseTableBuilder<SmoothSleepTick> builder = new DatabaseTableBuilder<SmoothSleepTick>(SmoothSleepTick.class);

    public SmoothSleepTick()
    {

    }

    /**
     * Only the times and the stage are copied; sleep_id, user_xid and serialHash stay 0 or null
     * until the caller assigns them.
     */
    public SmoothSleepTick(ProcessedTick tick)
    {
        startTime = tick.startTime;
        endTime = tick.endTime;
        sleepType = tick.sleepType;
    }

    @DatabaseField
    public long startTime;
    @DatabaseField
    public long endTime;
    @DatabaseField
    public int sleepType;
    @DatabaseField
    public long sleep_id;
    @DatabaseField
    public String user_xid;
    @DatabaseField
    public int serialHash;

    public static SmoothSleepTick[] getTicks(long sleepId) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        String whereClause = new StringBuilder()
                .append("sleep_id").append(" = ?")
                .toString();

        String[] whereArgs = {Long.toString(sleepId)};
        String orderBy = "startTime ASC";

        return builder.query(db, null, whereClause, whereArgs, orderBy, null);
    }

    /**
     * The long difference is cast to int, so startTime 500 and endTime 560 give 60; a gap beyond
     * the int range would wrap.
     */
    public int duration()
    {
        return (int)(endTime-startTime);
    }
}
