/*
 * Stores a server-compiled achievement as a row of the achievements table through the ORM builder,
 * with the nested Details fields mapped into the same row. The bucket array is not a column
 * itself: save serializes it into __buckets_json__ just before writing and clears that string
 * afterwards. getBuckets parses the stored JSON back lazily after getEvent loads a row. Writes are
 * an update-then-insert keyed on xid inside one transaction.
 */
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
 * This class represents a single achievement compiled on the server.
 */
@SuppressWarnings("unused")
@DatabaseTable(name = "achievements")
public class Achievement extends UserEvent {

    private static final String TAG = "Achievement";

    /**
     * Shared ORM mapper for this table; every query and write in this class goes through it.
     */
    public static final DatabaseTableBuilder<Achievement> builder = new DatabaseTableBuilder<Achievement>(Achievement.class);

    @DatabaseField
    public String header;

    @DatabaseField
    public String body;

    @DatabaseField
    public String generic_title;

    @DatabaseField
    public String generic_body;

    @DatabaseField
    public int daily_average;

    @DatabaseField
    public int count;

    /**
     * nested = true maps the annotated fields of Details into columns of this achievement's row.
     */
    @DatabaseField(nested = true)
    public Details details = new Details();

    /**
     * This is a potential list of users associated with this achievement.
     */
    public UpArrayList<User> friends = new UpArrayList<User>();

    /**
     * This is an internal variable containing the JSON form of the buckets as stored in the database.
     */
    @DatabaseField
    @JsonIgnore
    public String __buckets_json__;

    /**
     * Parsed form of __buckets_json__, filled on demand by getBuckets and kept after a successful
     * parse.
     */
    private Bucket[] buckets;

    /**
     * A null xid returns null without touching the database; otherwise the row is looked up by
     * xid.
     */
    public static Achievement getEvent(final String xid) {
        if (xid == null) {
            return null;
        }
        return builder.query(ArmstrongProvider.getDatabase(), xid);
    }

    @Override
    public boolean save() {
        boolean success;
        final SQLiteDatabase database = ArmstrongProvider.getDatabase();
        // getBuckets parses any stored JSON first, so an achievement loaded but never read still
        // writes its buckets back instead of null.
        this.__buckets_json__ = Builder.generateJson(getBuckets());
        database.beginTransaction();
        try {
            try {
                // Upsert: update the row with this xid, and insert only when no existing row was
                // updated.
                if (!Achievement.builder.updateWhereEquals(database, this, "xid")) {
                    Achievement.builder.insert(database, this);
                }
                // Reached only when the write did not throw, so an SQLiteException makes
                // endTransaction roll back and save return false.
                database.setTransactionSuccessful();
                success = true;
            } catch (SQLiteException e) {
                JBLog.error(TAG, e.getMessage());
                success = false;
            }
        } finally {
            database.endTransaction();
        }
        // Drops the JSON copy after writing; the parsed array stays in buckets, so later
        // getBuckets calls still return it.
        this.__buckets_json__ = null;
        return success;
    }

    /**
     * Returns the buckets of this achievement, reading them from the stored JSON if needed.
     *
     * @return an array containing all your buckets
     */
    public Bucket[] getBuckets() {
        if (this.buckets != null) {
            return this.buckets;
        }

        // When neither the array nor the JSON is set, the method returns null.
        if (this.__buckets_json__ != null) {
            deserializeBuckets();
        }

        return this.buckets;
    }

    private void deserializeBuckets() {
        try {
            // On success the JSON string is dropped; on any parse or read failure the exception is
            // printed, buckets stays null and the JSON is kept, so the next getBuckets call
            // retries.
            this.buckets = new ObjectMapper().readValue(this.__buckets_json__, new TypeReference<Bucket[]>() {
            });
            this.__buckets_json__ = null;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra achievement details stored as columns of the same achievements row.
     */
    public static class Details {
        @DatabaseField
        public String tz;

        @DatabaseField
        public int milestone_days;
    }

    /**
     * One element of the bucket array, persisted inside the JSON column rather than as its own
     * rows.
     */
    public static class Bucket {
        @DatabaseField
        public int date;
        @DatabaseField
        public int goal;
        @DatabaseField
        public int value;
        @DatabaseField
        public int progression;
    }
}
