/*
 * Maps workout_ticks rows, each holding one tick's steps, active time, calories, distance, speed
 * and band state, with optional nested Sparta sensor values. Static helpers query ticks either by
 * event or by the user's time window, and they turn tick lists into JSON with the shared mapper.
 */
package com.pridarix.up.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 *
 * Stores information about a single tick of a workout.
 *
 */
@DatabaseTable(name = "workout_ticks")
public class WorkoutTick extends BandTick {

    public static final DatabaseTableBuilder<WorkoutTick> builder =
            new DatabaseTableBuilder<WorkoutTick>(WorkoutTick.class);

    @JsonProperty("time_completed")
    @DatabaseField(name = "time_completed")
    public long time_completed;

    @DatabaseField
    public int steps;

    @DatabaseField
    public int active_time;

    @DatabaseField
    public float calories;

    @DatabaseField
    public float distance;

    @DatabaseField
    public float speed;

    @DatabaseField
    public int time_offset;

    @DatabaseField
    public boolean aerobic;

    @DatabaseField
    public int is_charging;

    @DatabaseField
    public int band_removed;

    @JsonIgnore
    @DatabaseField
    public boolean background;

    /**
     * Its columns are stored with the tick row. JsonUnwrapped writes its fields flat inside the
     * tick's JSON, and Workout.queryBandEvents sets it to null for bands that are not Sparta
     * bands.
     */
    @JsonUnwrapped
    @DatabaseField(nested = true)
    public SpartaTick spartaTick;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class SpartaTick {

        @DatabaseField
        public int met0;

        @DatabaseField
        public int met1;

        @DatabaseField
        public int hr;

        @DatabaseField
        public int sleep_depth0;

        @DatabaseField
        public int sleep_depth1;
    }

    /**
     * The numeric id is turned into a string and compared with event_xid; results are in _id
     * order, which follows insertion order.
     */
    public static WorkoutTick[] query(SQLiteDatabase db, long eventId) {
        String[] whereArgs = {Long.toString(eventId)};
        return builder.query(db,
                null,
                "event_xid = ?",
                whereArgs,
                "_id ASC",
                null);
    }

    /**
     * Both ends of the window are inclusive, so start 100 and end 200 return ticks at 100 and at
     * 200. The background column is compared with "true" or "false", and the user comes from the
     * context.
     */
    public static WorkoutTick[] query(Context context, SQLiteDatabase db, long start, long end, boolean bg) {
        String userXid = Utils.getUserXid(context);
        String bgString = Boolean.toString(bg);
        String ts0 = Long.toString(start);
        String ts1 = Long.toString(end);

        String[] whereArgs = { userXid, bgString, ts0, ts1 };
        return builder.query(db,
                null,
                "user_xid = ? AND background = ? AND time >= ? AND time <= ?",
                whereArgs,
                "time ASC",
                null);
    }

    /**
     * Serializes the whole list as a JSON array. On IOException the stack trace is printed and
     * null is returned, so callers must handle null.
     */
    public static String generateJson(List<WorkoutTick> wktTicks) {
        String jsonString = null;
        ObjectWriter writer = Builder.mapper.writer();

        try {
            jsonString = writer.writeValueAsString(wktTicks);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return jsonString;
    }
}
