/*
 * Stores a user's body metrics (birth date, gender, weight, height and a pal string) as one row in
 * user_metrics keyed by xid. An instance is built from User.BasicInfo or loaded with
 * getUserMetrics. save writes it back by updating the row with the same xid or inserting a new
 * one.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "user_metrics")
public class UserMetrics extends Table {
    private final static String TAG = "armstrong.UserMetrics";
    public static final DatabaseTableBuilder<UserMetrics> builder =
            new DatabaseTableBuilder<UserMetrics>(UserMetrics.class);

    @DatabaseField
    public String dob = new String();

    @DatabaseField
    public int gender;

    @DatabaseField
    public float weight;

    @DatabaseField
    public float height;

    @DatabaseField
    public String xid;
    @DatabaseField
    public String pal;

    public UserMetrics() {}

    public UserMetrics(User.BasicInfo basics) {
        this.dob = basics.dob;
        // Gender is stored as 1 for female and 0 otherwise, which isFemale reads back. This
        // constructor leaves xid and pal null.
        this.gender = basics.isFemale() ? 1 : 0;
        this.weight = basics.weight();
        this.height = basics.height();
    }

    /**
     * Excluded from Jackson serialization so the derived value is not written out as a property of
     * its own.
     */
    @JsonIgnore
    public boolean isFemale() {
        return gender == 1;
    }

    public float weight() {
        return this.weight;
    }

    public float height() {
        return this.height;
    }

    public int age() {
        return User.age(this.dob);
    }

    @Override
    public boolean save() {
        boolean ret = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
            // Updates by xid first and inserts only when nothing was updated. A false result after
            // both is logged, but the transaction is still committed.
            ret = builder.updateWhereEquals(db, this, "xid");
            if (!ret) {
                ret = builder.insert(db, this);
            }
            if (!ret) {
            	JBLog.debug(TAG, "Error saving into db");
            }            
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    public static UserMetrics getUserMetrics(String xid) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Looks up the row whose key equals the given xid.
        return builder.query(db, xid);
    }

}
