/*
 * Binds Table's persistence methods to the analytics database and to the class given at
 * construction. The no-argument update, save and delete fetch AnalyticsDatabase.getDatabase() and
 * go through the database overloads, which pass the stored class to the inherited class-aware
 * variants. Static helpers query AnalyticsEvent rows, list distinct request ids, and expose the
 * database's transaction calls, which callers use in the order begin, mark successful, then end.
 */
package com.pridarix.framework.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.AnalyticsDatabase;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AnalyticsTable extends Table {

    public static final String REQUEST_ID = "request_id";
    /**
     * Class passed to the inherited update, save and delete overloads; it is fixed for the life of
     * the instance.
     */
    private final Class<?> cls;

    public AnalyticsTable(Class<?> cls) {
        this.cls = cls;
    }

    public boolean update() {
        return update(AnalyticsDatabase.getDatabase());
    }

    public boolean save() {
        return save(AnalyticsDatabase.getDatabase());
    }

    public boolean delete() {
        return delete(AnalyticsDatabase.getDatabase());
    }

    @Override
    public boolean update(SQLiteDatabase db) {
        return update(cls, db);
    }

    @Override
    public boolean save(SQLiteDatabase db) {
        return save(cls, db);
    }

    @Override
    public boolean delete(SQLiteDatabase db) {
        return delete(cls, db);
    }

    public static class AnalyticsTableBuilder extends DatabaseTableBuilder {

        public AnalyticsTableBuilder() {
            // The builder always targets AnalyticsEvent, whichever subclass calls
            // queryPendingRequests.
            super(AnalyticsEvent.class);
        }

        /**
         * Returns distinct request_id values sorted ascending, dropping ids that are null or one
         * character long, so "7" is skipped while "42" is kept. The result is never null: it is
         * empty when no rows come back or the query throws IllegalArgumentException.
         */
        public String[] queryPendingRequests() {
            String[] requestIds = null;
            String[] columns = new String[]{REQUEST_ID};
            Cursor cursor = null;

            try {
                cursor = AnalyticsDatabase.getDatabase().query(true, getTableName(), columns, null, null, null,
                        null, REQUEST_ID + " ASC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    List<String> reqIds = new ArrayList<String>();
                    int requestIdColumnIndex = cursor.getColumnIndex(REQUEST_ID);
                    do {
                        String requestId = cursor.getString(requestIdColumnIndex);
                        if (requestId != null && requestId.length() > 1) {
                            reqIds.add(requestId);
                        }
                    } while (cursor.moveToNext());
                    requestIds = reqIds.toArray(new String[reqIds.size()]);
                }
            } catch(IllegalArgumentException e) {
                JBLog.error("TABLE " + getTableName(), e.getMessage());
            } finally {
                // Closing in finally releases the cursor on every exit path, including the caught
                // exception.
                if(cursor != null) {
                    cursor.close();
                }
            }

            if(requestIds == null) {
                requestIds =  new String[0];
            }

            return requestIds;
        }
    }

    private static <T> T[] query(Class<T> cls, String  selection, String[] selectionArgs, String orderBy) {
        return query(cls, AnalyticsDatabase.getDatabase(), selection, selectionArgs, orderBy);
    }

    public static AnalyticsEvent[] queryEvents(String  selection, String[] selectionArgs, String orderBy) {
        return query(AnalyticsEvent.class, selection, selectionArgs, orderBy);
    }

    public static String[] queryPendingRequests() {
        return new AnalyticsTableBuilder()
                .queryPendingRequests();
    }

    /**
     * Callers are expected to pair this with endTransaction in a finally block; SQLiteDatabase
     * commits only if setTransactionSuccessful was called in between, and otherwise rolls back.
     */
    public static void beginTransaction() {
        AnalyticsDatabase.getDatabase().beginTransaction();
    }

    public static void endTransaction() {
        AnalyticsDatabase.getDatabase().endTransaction();
    }

    public static void setTransactionSuccessful() {
        AnalyticsDatabase.getDatabase().setTransactionSuccessful();
    }

}
