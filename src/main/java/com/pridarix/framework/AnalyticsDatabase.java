/*
 * Keeps one process-wide writable SQLite handle for the analytics store in a static field. open
 * builds a helper that has a single table builder, for AnalyticsEvent. It then closes any earlier
 * handle, opens the database for writing and turns on write-ahead logging. getDatabase and
 * getDatabasePath only read that field, so they return null until open has run. On a fresh file
 * the helper creates every registered table; on a version change it migrates each one.
 */
package com.pridarix.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;

public class AnalyticsDatabase {

    private static final String LOG_TAG = AnalyticsDatabase.class.getSimpleName();

    private AnalyticsDatabase() {
    }

    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade with the version
     * stored in the file.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Consecutive codes 1 through 8, each one more than the last; only CODE_1 is read here, as the
     * recreate threshold in onUpgrade.
     */
    public static final int CODE_1 = 1;
    public static final int CODE_2 = CODE_1 + 1;
    public static final int CODE_3 = CODE_2 + 1;
    public static final int CODE_4 = CODE_3 + 1;
    public static final int CODE_5 = CODE_4 + 1;
    public static final int CODE_6 = CODE_5 + 1;
    public static final int CODE_7 = CODE_6 + 1;
    public static final int CODE_8 = CODE_7 + 1;

    private static SQLiteDatabase database;

    /**
     * Opens the analytics database, closing any previously opened one.
     *
     * @param context - context
     */
    public static void open(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context.getApplicationContext(),
                new DatabaseTableBuilder.TableBuilder<AnalyticsEvent>(AnalyticsEvent.class));

        if (database != null) {
            database.close();
            database = null;
        }
        // Asks SQLite to free what memory it can before the new connection is opened.
        SQLiteDatabase.releaseMemory();
        database = databaseHelper.getWritableDatabase();
        database.enableWriteAheadLogging();
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public static String getDatabasePath() {
        return database == null ? null : database.getPath();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "analytics.db";

        /**
         * One builder per table; onCreate and onUpgrade walk them in array order.
         */
        private final DatabaseTableBuilder.TableBuilder<?>[] tableBuilders;

        DatabaseHelper(Context context, DatabaseTableBuilder.TableBuilder<?>... builders) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            tableBuilders = builders;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            JBLog.debug(LOG_TAG, "onCreate database");
            for (int i = 0; i < tableBuilders.length; i++) {
                tableBuilders[i].createTable(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            JBLog.debug(LOG_TAG,
                        "onUpgrade : oldVersion:" + oldVersion + ", newVersion:" + newVersion + " " + (oldVersion <= 0));

            // migrate runs for every builder on every upgrade, and recreateTable follows it only
            // when oldVersion is below CODE_1 (1).
            for (int i = 0; i < tableBuilders.length; i++) {
                tableBuilders[i].migrate(db);
                if (oldVersion < CODE_1) {
                    tableBuilders[i].recreateTable(db);
                }
            }
        }
    }
}
