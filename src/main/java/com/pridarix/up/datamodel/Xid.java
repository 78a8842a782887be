/*
 * Base for rows identified by a string xid, which can build local xids from the uplocal: prefix,
 * the table name and a process-wide counter. Rows are updated and deleted by matching xid, either
 * against a given class and database or against the runtime class and the application database.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Xid extends Table {

    /**
     * Marks xids created on the device; isLocal and Workout.save rely on this prefix.
     */
    protected final static String LOCAL_XID_PREFIX = "uplocal:";

    /*
    * Counter that keeps generated local xids unique.
    */
    private static AtomicLong localId = new AtomicLong(System.currentTimeMillis());

    @DatabaseField(name = "xid")
    public String xid;

    @JsonIgnore
    public boolean isLocal() {
        return (xid != null && xid.startsWith(LOCAL_XID_PREFIX));
    }

    /**
     * Uses the DatabaseTable name, or the lower-cased class name when that name is empty. A
     * Workout whose counter was at 1700000000000 gets uplocal:workouts:1700000000001, and the
     * atomic increment gives concurrent callers distinct values.
     */
    @JsonIgnore
    public void setLocalXid() {
        String tableName;
        DatabaseTable tableAnnotation = getClass().getAnnotation(DatabaseTable.class);
        if (tableAnnotation == null || tableAnnotation.name() == null || tableAnnotation.name().length() <= 0) {
            tableName = getClass().getSimpleName().toLowerCase(Locale.US);
        } else {
            tableName = tableAnnotation.name();
        }
        xid = LOCAL_XID_PREFIX + tableName + ":" + localId.incrementAndGet();
    }

    /**
     * Returns false without touching the database when this object is not an instance of cls;
     * otherwise it updates the row whose xid equals this xid.
     */
    public <T> boolean updateWithXid(Class<T> cls, SQLiteDatabase db) {
        boolean res = false;
        if (cls.isInstance(this)) {
            res = DatabaseTableBuilder.builder(cls).update(db, cls.cast(this),
                        "xid",
                        new String[] { this.xid });
        }
        return res;
    }

    /**
     * Only instances of cls are deleted; the result is true when at least one row with this xid
     * was removed.
     */
    public <T> boolean deleteWithXid(Class<T> cls, SQLiteDatabase db) {
        boolean res = false;
        if (cls.isInstance(this)) {
            int count = DatabaseTableBuilder.builder(cls).delete(db,
                    "xid",
                    new String[] { this.xid });
            res = count > 0;
        }
        return res;
    }

    /**
     * These convenience forms use the runtime class and the application database.
     */
    public boolean updateWithXid() { return updateWithXid(this.getClass(), ArmstrongProvider.getDatabase()); }

    public boolean deleteWithXid() { return deleteWithXid(this.getClass(), ArmstrongProvider.getDatabase()); }
}
