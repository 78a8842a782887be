/*
 * Stores a wellness-program user event in the wellness table, keyed by xid, with time zone, verb,
 * description and logo as columns. save upserts the row by xid inside a transaction, and delete
 * removes it by xid.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "wellness")
public class Wellness extends UserEvent {

    /**
     * Sponsor, Program and the fields that hold them carry no DatabaseField annotation, so they
     * are not among the builder's columns. Both are inner (non-static) classes, so each instance
     * needs an enclosing Wellness.
     */
    public class Sponsor {
        public String xid;
        public String name;
    }

    public class Program {
        public String xid;
        public String name;
    }

    private final static String TAG = "Wellness";

    @DatabaseField
    public String tz;

    // gives info about the wellness program
    public Program program = new Program();

    @DatabaseField
    public String verb;

    // gives the info about the sponsor
    public Sponsor sponsor = new Sponsor();

    // describes the details of the program
    @DatabaseField
    public String description;

    // gives the icon used for displaying
    @DatabaseField
    public String logo;

    private static final DatabaseTableBuilder<Wellness> builder =
            new DatabaseTableBuilder<Wellness>(Wellness.class);

    @Override
    public boolean save() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        // The event counts as complete at the moment it was created, so both times are equal in
        // the stored row.
        time_completed = time_created;
        db.beginTransaction();
        Boolean ret = false;
        try {
            if (!builder.updateWhereEquals(db, this, "xid")) {
                builder.insert(db, this);
            }

            db.setTransactionSuccessful();
            // Becomes true only once the write is marked successful; an SQLiteException leaves it
            // false and the transaction rolls back.
            ret = true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    @Override
    public boolean delete() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        // Returns true when at least one row with this xid was removed.
        int ret = builder.delete(db, this.xid);

        return ret > 0;
    }
}
