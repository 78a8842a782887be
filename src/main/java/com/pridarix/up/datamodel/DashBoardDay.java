/*
 * Stores per-day dashboard rows in the dashboard_day table and reads them back by date and type.
 * save writes one row per date and type pair. getDays and getDay use parameterized where clauses
 * over the same pair. Both return null rather than an empty result when nothing matches, so
 * callers must check for null.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.api.DashBoardrequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@DatabaseTable(name = "dashboard_day")
public class DashBoardDay extends Xid {

    @DatabaseField
    public int date;

    @DatabaseField
    public int value;

    @DatabaseField
    public int resting_heartrate;

    @DatabaseField
    public int goal;

    @DatabaseField
    public int type;

    @DatabaseField(nested = true)
    public SleepRecovery sleep_recovery;

    public static class SleepRecovery {
        @DatabaseField
        public long start_time;
        @DatabaseField
        public long end_time;
        @DatabaseField
        public String timezone;
    }

    /**
     * One builder, shared by every method here, maps DashBoardDay objects to and from
     * dashboard_day rows.
     */
    private static final DatabaseTableBuilder<DashBoardDay> builder = new
            DatabaseTableBuilder<DashBoardDay>(DashBoardDay.class);

    @Override
    public boolean save() {
        // Stays true unless a SQLiteException is thrown inside the transaction.
        boolean rc = true;

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();

        try {

            String[] args = { String.valueOf(date), String.valueOf(type) };

            // The date and type pair acts as the row key: insert runs only when update returns
            // false, so saving twice with the same pair keeps a single row.
            if (!builder.update(db, this, "date = ? and type = ?", args)) {
                builder.insert(db, this);
            }

            // Reached after either the update or the insert without an exception; endTransaction
            // in the finally block commits only when this ran.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error("", e.getMessage());
            rc = false;
        } finally {
            db.endTransaction();
        }

        return rc;
    }

    /**
     * Returns the days of the given type from period days before start_date up to start_date,
     * or null if none are stored.
     */
    public static DashBoardDay[] getDays(String start_date,
                                         int period,
                                         int Category)
    {
        DashBoardDay[] drl;
        String[] args;

        SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
        Calendar c = new GregorianCalendar();

        try {
            c.setTime(dateParser.parse(start_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Moves back period days, so a period of 7 makes the lower bound seven days before
        // start_date; because between includes both ends, up to eight day values can match.
        c.add(Calendar.DAY_OF_MONTH, -period);

        // The lower bound is formatted with the same yyyyMMdd pattern as start_date, so both
        // bounds share one form.
        args = new String[]{ dateParser.format(c.getTime()),
                start_date,
                String.valueOf(Category)};

        drl =
                builder.query(ArmstrongProvider.getDatabase(),
                        null,
                        "date between ? and ? and type = ?",
                        args,
                        null,
                        null);

        // An empty result is turned into null, the same as no result.
        if (drl != null && drl.length != 0)
            return drl;
        else {
            JBLog.error("", "No DashBoardDay found");
            return null;
        }
    }

    public static DashBoardDay getDay(String date,
                                      DashBoardrequest.dashboardEventType category)
    {
        DashBoardDay[] drl;
        String[] args;

        SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(dateParser.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // type is matched against the enum ordinal, so reordering the dashboardEventType constants
        // would change which stored rows match.
        args = new String[]{ date, String.valueOf(category.ordinal())};

        drl =
                builder.query(ArmstrongProvider.getDatabase(),
                        null,
                        "date = ? and type = ?",
                        args,
                        null,
                        null);

        // Only the first row is returned if several share the date and type.
        if (drl != null && drl.length != 0)
            return drl[0];
        else {
            JBLog.error("", "No DashBoardDay found");
            return null;
        }
    }
}
