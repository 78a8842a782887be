/*
 * Persists and queries workout events in the "workouts" table through one shared static builder,
 * with the nested Details and Goals columns stored on the same row. The tick, GSR and snapshot
 * arrays are loaded from their own tables by the query methods, which match event_xid against this
 * event's xid, so xid must be set before they are called. save() runs in one transaction: it marks
 * move events as background, deletes a single local move already stored for the same date, then
 * updates the row by xid or inserts it. Static helpers find the current user's move for a date and
 * the user's newest move.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.utils.ScoreUtils;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

@DatabaseTable(name = "workouts")
public class Workout extends BandUserEvent {

    private static final String TAG = "UserEventWorkout";

    /**
     * Shared by every query, save and delete in this class, so all of them go through the same
     * table mapping.
     */
    public static final DatabaseTableBuilder<Workout> builder =
            new DatabaseTableBuilder<Workout>(Workout.class);

    @DatabaseField
    public String share_url;

    @DatabaseField(nested = true)
    public Details details = new Details();

    @DatabaseField(nested = true)
    public Goals goals = new Goals();

    /**
     * Serialized under the JSON name bg_hr_ticks rather than the field name.
     */
    @JsonProperty("bg_hr_ticks")
    public HrTick[] hr_ticks;

    /**
     * Filled by queryGSRTickBandEvents and left out of JSON.
     */
    @JsonIgnore
    public GSRTick[] gsr_ticks;

    @JsonIgnore
    public WorkoutSnapshot[] snapshots;

    @JsonIgnore
    public WorkoutTick[] band_ticks;

    @JsonIgnore
    @DatabaseField
    public long tick_sent;

    @JsonIgnore
    @DatabaseField
    public long tick_pending;

    @JsonIgnore
    @DatabaseField
    public String recovery_xid;

    @JsonIgnore
    @DatabaseField
    public int resolution;

    @DatabaseField
    public boolean is_complete;

    /**
     * save() forces this to true for type "move"; __getLastActiveMoveEvent selects rows where it
     * reads as false.
     */
    @JsonIgnore
    @DatabaseField(name = "background")
    public boolean background;

    @JsonIgnore
    @DatabaseField
    public int bandType;

    /**
     * Loads every snapshot whose event_xid equals this xid, in no set order; returns false only
     * when the builder gives null, so an empty array still counts as success.
     */
    public boolean querySnapshots(SQLiteDatabase db) {
        String[] whereArgs = {xid};

        snapshots = WorkoutSnapshot.builder.query(
                db,
                null,
                "event_xid = ?",
                whereArgs,
                null, null
        );

        return snapshots != null  ;
    }

    public boolean queryBandEvents(SQLiteDatabase db) {
        String[] whereArgs = {xid};

        // Band ticks are matched by this event's xid; band_ticks is what createSnapshotForWorkout
        // later reads.
        band_ticks = WorkoutTick.builder.query(
                db,
                null,
                "event_xid = ?",
                whereArgs,
                null,
                null
        );
        if(band_ticks == null) {
            return false;
        }
        // For a band_type that is not a Sparta code the nested Sparta values are cleared on each
        // tick, so the unwrapped met, hr and sleep_depth fields are absent when these ticks are
        // serialized.
        if(!BandManager.BandType.isSpartaCode(band_type)) {
            for(WorkoutTick tick : band_ticks) {
                tick.spartaTick = null;
            }
        }
        return true;
    }

    public boolean queryGSRTickBandEvents(SQLiteDatabase db) {
        String[] whereArgs = {xid};

        gsr_ticks = GSRTick.builder.query(db, null, "event_xid = ?", whereArgs, null, null);
        return gsr_ticks != null;
    }

    /**
     * A null xid returns null without touching the database; otherwise the builder looks up the
     * single workout with that xid.
     */
    public static Workout getEvent(String xid) {
        if (xid == null) {
            return null;
        }
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return Workout.builder.query(
                db,
                xid
        );
    }

    /**
     * Matches only the current user's rows whose type is exactly "move" on the given date; the
     * match is returned only when there is exactly one, while zero or several both give null, and
     * several are also logged with a stack trace.
     */
    public static Workout getMoveForDate(String date) {

        String[] whereArgs = {User.getCurrent().xid, "move", date};
        Workout[] existing = Workout.builder.query(ArmstrongProvider.getDatabase(),
                null,
                "user_xid = ? AND type =  ? AND date = ?",
                whereArgs,
                null, null);
        if(existing.length == 0) {
            return null;
        } else if (existing.length == 1) {
            //There is a move with the same date as the incoming one
            return existing[0];
        } else {
            //We have more than one move for the date!!!!
            JBLog.debug(TAG, "More than one move event for the day!!", new RuntimeException("More than one move event for the day!!"));
            return null;
        }
    }

    @Override
    public boolean save() {
        boolean success;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        // Any "move" event becomes background, so it always takes the same-date check below.
        if (type != null && type.equals("move")) {
            background = true;
        }

        // The lookup, delete and write below share one transaction; unless
        // setTransactionSuccessful is reached, endTransaction rolls all of them back.
        db.beginTransaction();

        try {
            if(background) {
                // Only an existing move whose xid is local is deleted; one with a non-local xid is
                // kept and this save still goes ahead.
                Workout existing = getMoveForDate(date);
                if(existing != null &&  existing.isLocal()) {
                    JBLog.debug(TAG, "Found an offline move for the same date, discarding!!");
                    existing.delete();
                }
            }
            // Update by xid first; insert runs only when the update reports that no row was
            // changed.
            if(!Workout.builder.updateWhereEquals(db, this, "xid")) {
                Workout.builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            success = true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public boolean delete() {
        JBLog.debug(TAG, "Deleting workout with xid %s", xid);
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // True only when at least one row with this xid was removed.
        return Workout.builder.delete(db, xid) > 0;
    }

    /**
     * Builds one snapshot per band tick, copying its time and using its step count as the value,
     * tied to the workout's xid and user. band_ticks must already be loaded, for example by
     * queryBandEvents, and the bulk insert is skipped when there are no ticks.
     */
    public static void createSnapshotForWorkout(Workout wkt) {
        List<WorkoutSnapshot> snapshots = new ArrayList<WorkoutSnapshot>();

        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        for(WorkoutTick wkt_tick : wkt.band_ticks) {
            WorkoutSnapshot snapshot = new WorkoutSnapshot();
            snapshot.event_xid = wkt.xid;
            snapshot.user_xid = wkt.user_xid;
            snapshot.time = wkt_tick.time;
            snapshot.value = wkt_tick.steps;
            snapshots.add(snapshot);
        }

        if(snapshots.size() > 0) {
            WorkoutSnapshot.builder.insertBulk(db, snapshots.toArray(new WorkoutSnapshot[snapshots.size()]));
        }
    }



    /**
     * Merges another move into this one only when the dates are equal: the span widens to the
     * earlier start and later finish, and calories, steps, km and active time are summed. For
     * example, spans 100–400 and 200–500 with 300 and 200 steps give 100–500 with 500 steps.
     * Intensity, tz and the bg_ fields are left unchanged.
     */
    public void addMove(Workout move) {
        if(date.equals(move.date)) { // Add move to day's move
            JBLog.debug(TAG, "Adding the move to days move");
            time_created = Math.min(move.time_created, time_created);
            time_completed = Math.max(move.time_completed, time_completed);
            details.calories += move.details.calories;
            details.steps += move.details.steps;
            details.km += move.details.km;
            details.time += move.details.time;
        } else {
            JBLog.debug(TAG, "The move does not belong to the date or is not of move type, ignoring!");
        }
    }

    /**
     * Returns the user's newest event of type move or move_local by time_created, with the query
     * limited to one row; null when there is none.
     */
    public static Workout __getLastMoveEvent(SQLiteDatabase db, String userXid, String excludeXid) {
        String[] whereArgs = {userXid};
        Workout[] moves = builder.query(db,
                null,
                "user_xid = ? and (type = 'move' or type = 'move_local')",
                whereArgs,
                "time_created DESC",
                "1");
        return moves == null || moves.length == 0 ? null : moves[0];
    }

    public static Workout __getLastActiveMoveEvent(SQLiteDatabase db, String userXid, String excludeXid) {
        // Background is matched against Boolean.FALSE.toString(), which is "false", so only moves
        // stored as non-background qualify.
        String[] whereArgs = {Boolean.FALSE.toString(),userXid};
        Workout[] moves = builder.query(db,
                null,
                "background = ? and user_xid = ? and (type = 'move' or type = 'move_local')",
                whereArgs,
                "time_created DESC",
                "1");
        return moves == null || moves.length == 0 ? null : moves[0];
    }

    /**
     * Stored as nested columns of the workout row.
     */
    public static class Details {
        @JsonProperty("calories")
        @DatabaseField(name = "calories")
        public float calories;

        @JsonProperty("intensity")
        @DatabaseField(name = "intensity")
        public Integer intensity;

        // Duration of the workout
        @DatabaseField
        public float bg_duration;

        // Active time for the workout
        @DatabaseField
        public long time;

        // Longest activity in this workout
        @DatabaseField
        public long longest_active;

        // Longest inactivity in this workout
        @DatabaseField
        public long longest_idle;

        @DatabaseField
        public float bg_calories;

        @DatabaseField
        public int bg_steps;

        // Active time
        @DatabaseField
        public long bg_active_time;

        @DatabaseField
        public float bmr;

        @DatabaseField
        public int steps;

        @DatabaseField
        public float km;

        @DatabaseField
        public long sunrise;

        @DatabaseField
        public long sunset;

        // Timezone
        @JsonProperty("tz")
        @DatabaseField
        public String tz;

        /**
         * Maps the JSON property active_time into the time field.
         */
        @JsonProperty("active_time")
        public void setActiveTime(long activeTime) {
            time = activeTime;
        }
    }

    /**
     * Goal columns may be null; the accessors below supply defaults from ScoreUtils in that case.
     */
    public static class Goals {
        @DatabaseField
        public Integer steps;

        @DatabaseField
        public Long workout_time;

        public int steps() {
            // A missing step goal falls back to ScoreUtils.goalValue(null, 1).
            return (steps == null)  ?  (int) ScoreUtils.goalValue(null, 1)
                                    :  steps;
        }

        public long workoutTime() {
            // A missing workout time goal falls back to ScoreUtils.goalValue(null, 2), which is
            // cast to int and then widened to long.
            return (workout_time == null)  ?  (int) ScoreUtils.goalValue(null, 2)
                                           :  workout_time;
        }
    }

    @Override
    public void debugDescribe() {

        // Everything is skipped unless JBLog is enabled.
        if(JBLog.isEnabled()) {
            // Times are in seconds, so they are scaled to milliseconds for Duration. A span of
            // 3725 seconds prints as 1:2:5, because printZeroAlways keeps zero fields and no
            // minimum digit count is set.
            Duration dur = new Duration((time_completed - time_created) * 1000L);
            PeriodFormatter formatter = new PeriodFormatterBuilder()
                    .printZeroAlways()
                    .appendHours()
                    .appendSeparator(":")
                    .appendMinutes()
                    .appendSeparator(":")
                    .appendSeconds()
                    .toFormatter();

            // This local TAG hides the class TAG, so these lines are logged under "DESCRIBE".
            final String TAG = "DESCRIBE";

            JBLog.info(TAG, "Xid          : %s", xid);
            JBLog.info(TAG, "Background   : %s", String.valueOf(background));
            JBLog.info(TAG, "Manual       : %s", String.valueOf(is_manual));
            JBLog.info(TAG, "Steps        : %d", details.steps);
            JBLog.info(TAG, "Time started : %s", Utils.formatDateTime(time_created, details.tz, ArmstrongApplication.getInstance()));
            JBLog.info(TAG, "Time ended   : %s", Utils.formatDateTime(time_completed, details.tz, ArmstrongApplication.getInstance()));
            JBLog.info(TAG, "Time Updated : %s", Utils.formatDateTime(time_updated, details.tz, ArmstrongApplication.getInstance()));
            JBLog.info(TAG, "Duration     : %d (%s)", time_completed - time_created, formatter.print(dur.toPeriod()));
            JBLog.info(TAG, "Tick Size    : %d", band_ticks == null ? 0 : band_ticks.length);
            JBLog.info(TAG, "Snapshot Size: %d", snapshots == null ? 0 : snapshots.length);
        }
    }
}
