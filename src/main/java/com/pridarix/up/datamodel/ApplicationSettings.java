/*
 * Keeps per-user application flags as one row in the application_settings table, read and written
 * through a DatabaseTableBuilder. getEvent loads the row for an xid or builds an unsaved default
 * object, and save writes it back by xid. Fields marked JsonIgnore are left out of JSON output.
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

@DatabaseTable(name = "application_settings")
public class ApplicationSettings extends Xid {

    @JsonIgnore
    private static final String TAG = "ApplicationSettings";

    @JsonIgnore
    public static final DatabaseTableBuilder<ApplicationSettings> builder = new DatabaseTableBuilder<>(ApplicationSettings.class);

    @DatabaseField
    public boolean capture_gps_location;

    @DatabaseField
    public boolean up24_system_notification;

    @DatabaseField
    public boolean show_notification_icon;

    @DatabaseField
    public boolean motion_sensor_setting;

    @DatabaseField
    public boolean androidwear_detected_flag;

    @DatabaseField
    public boolean optional_upgrade_setting;

    @DatabaseField
    public boolean mandatory_upgrade_setting;

    @DatabaseField
    public boolean disable_upgrade_setting;

    @DatabaseField
    public boolean up_wear_steps_setting;

    /**
     * Returns null for a null xid. When no row exists, the default object takes the current user's
     * xid, not the xid passed in, and is not stored until save is called. Fields not set here,
     * such as androidwear_detected_flag, default to false.
     */
    @JsonIgnore
    public static ApplicationSettings getEvent(String xid){

        ApplicationSettings settings = null;

        if (xid != null) {
            settings = builder.query(ArmstrongProvider.getDatabase(), xid);

            if(settings == null){
                settings = new ApplicationSettings();
                settings.xid = User.getCurrent().xid;
                settings.capture_gps_location = true;
                settings.up24_system_notification = true;
                settings.show_notification_icon = true;
                settings.motion_sensor_setting = false;
                settings.mandatory_upgrade_setting = false;
                settings.optional_upgrade_setting = false;
                settings.disable_upgrade_setting = false;
            }
        }

        return settings;
    }

    /**
     * Updates the row whose xid matches, and inserts when no row was updated, both in one
     * transaction.
     */
    @Override
    public boolean save(){
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        db.beginTransaction();
        try {
            success = builder.updateWhereEquals(db, this, "xid");
            if (!success) {
                success = builder.insert(db, this);
            }

            db.setTransactionSuccessful();
            // The result is true once the transaction is marked successful; only a
            // SQLiteException, which is logged, leaves it false.
            success = true;

        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; after an
            // exception the work is rolled back.
            db.endTransaction();
        }

        return success;
    }
}
