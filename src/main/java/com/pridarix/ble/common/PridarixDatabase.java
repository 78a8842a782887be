/*
 * Process-wide holder for one SQLiteDatabase built from caller-supplied table builders plus a
 * DeviceInfo table. initialize builds a DatabaseHelper and opens the writable database, which
 * makes SQLiteOpenHelper call onCreate for a new file or onUpgrade when the stored version is
 * below DATABASE_VERSION. getDatabase and getDatabasePath read the static handle, so they return
 * null until initialize has run.
 */
package com.pridarix.ble.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridarix.framework.orm.DatabaseTableBuilder.TableBuilder;
import com.pridarix.framework.utils.JBLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PridarixDatabase {

    private static final String TAG = PridarixDatabase.class.getSimpleName();

    private PridarixDatabase() {
    }

    /**
     * Shared static handle, replaced on every initialize call and null before the first.
     */
    private static SQLiteDatabase database;

    /**
     * Increment this if the schema is changed
     */
    private static final int DATABASE_VERSION = 255;

    public static final int CODE_18 = 18;
    public static final int CODE_32 = 32;
    public static final int CODE_146 = 146;
    public static final int CODE_149 = 149;
    public static final int CODE_150 = 150;
    public static final int CODE_250 = 250;
    public static final int CODE_251 = 251;
    public static final int CODE_252 = 252;
    public static final int CODE_253 = 253;
    public static final int CODE_254 = 254;
    public static final int CODE_255 = 255;

    /**
     * DeviceInfo is always appended last. Any earlier handle is closed before the new one opens,
     * so a database obtained from getDatabase beforehand can no longer be used.
     */
    public static void initialize(Context context, TableBuilder<?>... tables) {
        List<TableBuilder<?>> newTables = new ArrayList<TableBuilder<?>>(Arrays.asList(tables));
        newTables.add(new TableBuilder<DeviceInfo>(DeviceInfo.class, true));
        DatabaseHelper helper = new DatabaseHelper(context.getApplicationContext(), newTables
                .toArray(new TableBuilder[newTables.size()]));
        if (database != null) {
            database.close();
            database = null;
        }
        SQLiteDatabase.releaseMemory();
        database = helper.getWritableDatabase();
    }

    /**
     * Get a writable database.
     */
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Get the database version
     */
    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public static String getDatabasePath() {
        return database == null ? null : database.getPath();
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "jblecommon.db";

        private final TableBuilder<?>[] tableBuilders;

        /**
         * TerminalCmd.registerCommands runs on every construction, so each initialize call runs it
         * again.
         */
        DatabaseHelper(Context context, TableBuilder<?>... tableBuilders) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.tableBuilders = tableBuilders;

            TerminalCmd.registerCommands();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            JBLog.debug(TAG, "onCreate database");
            // Tables are created in array order: caller tables first, DeviceInfo last.
            for (int i = 0; i < tableBuilders.length; i++) {
                tableBuilders[i].createTable(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            JBLog.debug(TAG, "onUpgrade : oldVersion:" + oldVersion + ", newVersion:" + newVersion + " " + (oldVersion <= 0));
            for (int i = 0; i < tableBuilders.length; i++) {
                // Each table is migrated first, and for stored versions below CODE_32 it is then
                // recreated as well; for example, an old version of 18 migrates and then
                // recreates, while 150 only migrates.
                tableBuilders[i].migrate(db);

                if (oldVersion < CODE_32) {
                    // Versions older than 32 get their tables recreated
                    tableBuilders[i].recreateTable(db);
                }
            }
        }
    }
};
