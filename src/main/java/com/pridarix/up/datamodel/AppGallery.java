package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

import java.io.IOException;

/**
 * Keep in mind all the extra information you get with the Application isn't persisted by the ORM,
 * just what you see here.
 */
@DatabaseTable(name = "appgallery")
public class AppGallery extends Table {

    private static final String TAG = "AppGallery";

    public static final DatabaseTableBuilder<AppGallery> builder = new DatabaseTableBuilder<AppGallery>
            (AppGallery.class);

    @DatabaseField
    public String xid;

    @DatabaseField
    public String name;

    @DatabaseField
    public String type;

    @DatabaseField
    public String image;

    @DatabaseField
    public String logo;

    @DatabaseField
    public boolean installed;

    @DatabaseField
    public boolean android;

    @DatabaseField
    public String container;

    @DatabaseField
    public String name_key;

    @DatabaseField
    public String auth_url;

    @DatabaseField
    public String banner_image;

    @DatabaseField
    public String long_description;

    /**
     * Serialized form of screenshots, set only for the duration of save(). After a database load
     * it holds the stored JSON until the array is decoded.
     */
    @JsonIgnore
    @DatabaseField
    public String __screenshots_json__;

    @DatabaseField
    public String url;

    @DatabaseField
    public String user_xid;

    @DatabaseField
    public String deep_link_android_app_url;

    @DatabaseField
    public String learn_more_url;

    @DatabaseField
    public boolean sharing;

    @DatabaseField
    public String description;

    /**
     * Not a database field. It is persisted through __screenshots_json__.
     */
    public String[] screenshots;

    /**
     * Save the current object into the database. It may wrap this in an SQL transaction.
     *
     * @return true when the row is successfully written
     */
    @Override
    public boolean save() {
        boolean result = false;
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();

        // Encoded before writing because the ORM stores only the string column.
        if (getScreenShots() != null || __screenshots_json__ == null) {
            __screenshots_json__ = Builder.generateJson(screenshots);
        }

        // ties together this and transaction as we make sure to always end the transaction
        // whether we throw an exception or return success or failure of the save
        db.beginTransaction();

        try {
            // Update-or-insert keyed on xid, both inside one transaction.
            if (!builder.updateWhereEquals(db, this, "xid")) {
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            result = true;
        } catch (SQLiteException se) {
            JBLog.error(TAG, se.getMessage());
        } finally {
            db.endTransaction();
        }

        // Cleared even when the save failed, so getScreenShots keeps using the in-memory array.
        __screenshots_json__ = null;
        return result;

    }

    /**
     * Decodes the stored JSON on first access. If decoding fails, it returns null and keeps the
     * JSON, so the next call tries again.
     */
    public String[] getScreenShots() {

        if (screenshots != null) {
            return screenshots;
        }

        if (__screenshots_json__ != null) {
            deserializeScreenShots();
        }

        return screenshots;
    }

    private void deserializeScreenShots() {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            screenshots = mapper.readValue(__screenshots_json__,
                    new TypeReference<String[]>() {
                    });
            __screenshots_json__ = null;
        } catch (JsonParseException je) {
            je.printStackTrace();
        } catch (JsonMappingException jm) {
            jm.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * A null xid returns null without a query.
     */
    public static AppGallery getAppGallery(final String gallery_xid) {

        if (gallery_xid == null) {
            return null;
        }

        final AppGallery result = builder.query(ArmstrongProvider.getDatabase(),
                gallery_xid);
        return result;
    }

    /**
     * Deletes the ORM by constructing and store an SQL statement instance.
     *
     * @return true if successfully deleted
     */
    @Override
    public boolean delete() {
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // True only when at least one row was removed. No transaction is used here.
        return builder.delete(db, this.xid) > 0;
    }

}
