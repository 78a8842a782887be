/*
 * Saves a row of the daily_dashboard table together with its DashBoardDay entries, all inside one
 * transaction on the provider database. The dashboard's date and type identify its row, and type
 * is copied onto each day before that day is saved.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "daily_dashboard")
public class DailyDashBoard extends Table
{
    @DatabaseField
    public int average;

    @DatabaseField
    public int right_edge;

    @DatabaseField
    public int date;

    /**
     * Has no DatabaseField annotation, so the days are stored by their own save calls rather than
     * as a column here.
     */
    public DashBoardDay[] days;

    private static final DatabaseTableBuilder<DailyDashBoard> builder = new DatabaseTableBuilder<DailyDashBoard>(DailyDashBoard.class);

    @DatabaseField
    public int type;

    @Override
    public boolean save()
    {
        SQLiteDatabase database = ArmstrongProvider.getDatabase();
        database.beginTransaction();
        for (DashBoardDay day : days)
        {
            // Each day takes the dashboard's type before it is saved. A day that fails to save
            // ends the transaction without marking it successful, which rolls back the work done
            // inside it, and false is returned before the dashboard row is written.
            day.type = type;
            if (!day.save())
            {
                database.endTransaction();
                return false;
            }
        }
        String[] args = new String[]{String.valueOf(date), String.valueOf(type)};
        try
        {
            // The row is keyed by date and type. Update is tried first and insert only when it
            // fails, with the insert result unchecked. False is returned on SQLiteException or when a day fails to save.
            if (!builder.update(ArmstrongProvider.getDatabase(), this, "date = ? and type = ?", args))
            {
                builder.insert(database, this);
            }
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            JBLog.error("", e.getMessage());

            return false;
        }
        finally
        {
            database.endTransaction();
        }

        return true;
    }
}
