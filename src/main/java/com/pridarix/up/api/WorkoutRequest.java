/*
 * Groups the workout API calls as separate ArmstrongRequest subclasses that share one pattern:
 * isProviderAvailable prepares the URL, method and parameters, and parseBody turns the JSON into a
 * result and, for some, into database rows. Read calls fetch a workout by date or xid and a
 * workout's series of time and value snapshots. GetMoveSnapshot instead overrides execute and
 * builds the series from locally stored ticks or runs a server request inline. NewWorkout and
 * WorkoutPartialUpdate push local changes and coordinate through sync_state bits and request_id on
 * the stored Workout, marked before sending and settled in parseBody.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UpArray;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutSnapshot;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WorkoutRequest {
    public static class  GetMoveForDate extends ArmstrongRequest<Workout> {
        String date;

        public  GetMoveForDate(Context context, String date,
                               ArmstrongTask.OnTaskResultListener<Workout> listener) {
            super(context, 0, listener);
            this.date = date;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            String  uri = NudgeUrl.getMovesByDateUrl(date);
            apiRequest.setMethod("GET");
            apiRequest.setUrl(uri);
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            Response<WorkoutsResponse> response = Response.getBuilder(WorkoutsResponse.class).createFromJson(result);

            // A missing, invalid or null-data response fails the request rather than yielding an
            // empty result; GetMove applies the same check.
            if (response == null || !response.isValid() || response.isNull()) {
                JBLog.debug("ArmstrongTask", "Move request received invalid response");
                return false;
            }

            // The server answers with a list and only its first workout becomes the result; an
            // empty list still returns true with no result set.
            if (response.data.items.length > 0)
                setResult(response.data.items[0]);

            return true;
        }
    }

    /**
     * Gives the generic Response builder a concrete class for a list of workouts, which a type
     * parameter alone cannot supply at runtime because of erasure.
     */
    public static class WorkoutsResponse extends UpArray<Workout> {
    }

    public static class GetMove extends ArmstrongRequest<Workout> {
        private final String workoutXid;

        public GetMove(Context context, String xid, ArmstrongTask.OnTaskResultListener<Workout> listener) {
            super(context, 0, listener);
            workoutXid = xid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            String  uri = NudgeUrl.getMoveUrl(workoutXid);
            apiRequest.setMethod("GET");
            apiRequest.setUrl(uri);
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            Response<Workout> response = Response.getBuilder(Workout.class).createFromJson(result);

            if (response == null || !response.isValid() || response.isNull()) {
                JBLog.debug("ArmstrongTask", "Move request received invalid response");
                return false;
            }

            // Each workout fetched by xid here is flagged background before it is returned, and it
            // is not saved.
            response.data.background = true;

            setResult(response.data);
            return true;
        }
    }

    public static class GetWorkoutFromServer extends ArmstrongRequest<Workout> {
        private final String workoutXid;
        private final boolean shouldSave;

        public GetWorkoutFromServer(Context context, String xid, ArmstrongTask.OnTaskResultListener<Workout> listener) {
            super(context, 0, listener);
            workoutXid = xid;
            shouldSave = true;
        }

        /**
         * The other constructor always saves; passing shouldSave false returns the server copy
         * without writing it to the database.
         */
        public GetWorkoutFromServer(Context context, String xid, boolean shouldSave, ArmstrongTask.OnTaskResultListener<Workout> listener) {
            super(context, 0, listener);
            workoutXid = xid;
            this.shouldSave = shouldSave;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getWorkoutUrl(workoutXid);
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            Response<Workout> response = Response.getBuilder(Workout.class).createFromJson(result);

            // Only a missing response or missing data is rejected here; isValid is not consulted.
            if (response == null || response.data == null) {
                return  false;
            }

            if (shouldSave)
                response.data.save();

            setResult(response.data);
            return true;
        }
    }

    public static class GetMoveSnapshotFromServer extends ArmstrongRequest<WorkoutSnapshot[]> {
        Workout workout;
        boolean background = false;

        public GetMoveSnapshotFromServer(Context context, Workout event,
                                         ArmstrongTask.OnTaskResultListener<WorkoutSnapshot[]> listener) {
            super(context, 0, listener);
            this.workout = event;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            // The background flag and the completion time go into the URL, so setBackground has to
            // be called before the request runs.
            String  uri = NudgeUrl.getMoveSnapshotUrl(workout.xid, background, workout.time_completed);
            apiRequest.setMethod("GET").setUrl(uri);

            // Caching is turned on only for a request that is not detached; GetMoveSnapshot also
            // calls enableCache directly in one of its paths.
            if (!detached) {
                enableCache();
            }
            return true;
        }

        @Override
        protected boolean parseBody(String result) {

            Response<double[][]> response = Response.getBuilder(double[][].class).createFromJson(result);

            if (response == null || response.data == null)
                return false;

            List<WorkoutSnapshot> snapshots = new ArrayList<WorkoutSnapshot>();
            for (double[] o : response.data) {
                WorkoutSnapshot snapshot = new WorkoutSnapshot();
                // Each row is read as time then value: a row of 1400000000.0 and 52.0 gives time
                // 1400000000 and value 52.0, and the cast drops any fractional part of the time.
                snapshot.time = (long) Double.valueOf(o[0]).doubleValue();
                snapshot.value = o[1];
                snapshots.add(snapshot);
            }
            setResult(snapshots.toArray(new WorkoutSnapshot[snapshots.size()]));
            return true;
        }

        public void setBackground(boolean background) {
            this.background = background;
        }
    }

    public static class GetMoveSnapshot extends ArmstrongRequest<WorkoutSnapshot[]> {
        Workout workout;
        boolean background = false;

        public GetMoveSnapshot(Context context, Workout event,
                               ArmstrongTask.OnTaskResultListener<WorkoutSnapshot[]> listener) {
            super(context, 0, listener);
            this.workout = event;
        }

        @Override
        protected boolean execute() {
            if (workout.isLocalUserEvent() && !background) {
                // The stored copy is read again by xid, so the local check below uses database
                // state rather than the object passed in.
                Workout move = Workout.getEvent(workout.xid);
                if (move.isLocal()) {
                    SQLiteDatabase mDatabase = ArmstrongProvider.getDatabase();
                    WorkoutTick[] localSnapshots = WorkoutTick.query(context, mDatabase, move.time_created, move.time_completed, move.background);

                    // one snapshot per minute of the move
                    int numSnapshots = (int) ((move.time_completed - move.time_created) / 60);
                    // Integer division drops a partial minute: created at 1000 and completed at
                    // 1330 gives 330 / 60 = 5 slots, at 1000, 1060, 1120, 1180 and 1240.
                    WorkoutSnapshot[] snapshots = new WorkoutSnapshot[numSnapshots];

                    long time = move.time_created, snapTime = 0;
                    int snapIndex = 0;
                    for (int i = 0; i < snapshots.length; i++) {
                        // Ticks are consumed in order. A slot takes the next unused tick only when
                        // the two times are equal; otherwise the slot gets value 0 and that tick
                        // waits for a later slot. Once all ticks are used, snapTime 0 no longer
                        // matches any slot.
                        snapTime = (snapIndex < localSnapshots.length) ? localSnapshots[snapIndex].time : 0;
                        snapshots[i] = new WorkoutSnapshot();
                        if (snapTime == time) {
                            snapshots[i].time = snapTime;
                            snapshots[i].value = localSnapshots[snapIndex].steps;
                            snapIndex++;
                        } else {
                            snapshots[i].time = time;
                            snapshots[i].value = 0;
                        }
                        time += 60;
                    }
                    setResult(snapshots);

                } else {
                    // The stored workout is not local, so its series comes from the server with
                    // caching on; the background flag is not passed here and stays false.
                    GetMoveSnapshotFromServer netTask = new GetMoveSnapshotFromServer(context, move, null);
                    netTask.enableCache();
                    netTask.run();
                    setResult(netTask.getResult());
                }

            } else if (!workout.isLocal()) {
                // Reached for any non-local workout that is not a local user event or that was
                // requested in background mode; the flag is forwarded so the URL matches. A local
                // workout in background mode gets no result.
                GetMoveSnapshotFromServer netTask = new GetMoveSnapshotFromServer(context, workout, null);
                netTask.setBackground(background);
                netTask.run();
                setResult(netTask.getResult());
            }

            // Drops the workout reference after use; execute reports success even on paths that
            // set no result.
            workout = null;
            return true;
        }

        public void setBackground(boolean background) {
            this.background = background;
        }
    }

    public static class GetSnapshotsFromServer extends ArmstrongRequest<WorkoutSnapshot[]> {
        Workout workout;
        boolean background = false;

        public GetSnapshotsFromServer(Context context, Workout event,
                                      ArmstrongTask.OnTaskResultListener<WorkoutSnapshot[]> listener) {
            super(context, 0, listener);
            this.workout = event;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getWorkoutSnapshotUrl(workout.xid, background, workout.time_completed);
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            SQLiteDatabase database = ArmstrongProvider.getDatabase();

            // The workout must already be stored, and a missing one fails before the body is
            // parsed; its xid is stamped on each snapshot row.
            Workout move = Workout.builder.query(database, workout.xid);
            if (move == null) {
                return false;
            }

            Response<double[][]> response = Response.getBuilder(double[][].class).createFromJson(result);

            if (response == null || response.data == null)
                return false;

            List<WorkoutSnapshot> snapshots = new ArrayList<WorkoutSnapshot>();
            for (double[] o : response.data) {
                WorkoutSnapshot snapshot = new WorkoutSnapshot();
                snapshot.event_xid = move.xid;
                snapshot.time = (long) Double.valueOf(o[0]).doubleValue();
                snapshot.value = o[1];
                snapshots.add(snapshot);

                // Each snapshot is inserted and committed in its own transaction, so a failed
                // insert rolls back only that row, and the snapshot still appears in the returned
                // array.
                database.beginTransaction();
                try {
                    if (WorkoutSnapshot.builder.insert(database, snapshot)) {
                        database.setTransactionSuccessful();
                    }
                } finally {
                    database.endTransaction();
                }
            }
            setResult(snapshots.toArray(new WorkoutSnapshot[snapshots.size()]));
            return true;
        }

        /**
         * Only sets the background flag, which changes the URL built in isProviderAvailable, so it
         * has to be called before the request runs.
         */
        public void startThreading() {

            background = true;
        }
    }

    public static class NewWorkout extends ArmstrongRequest<Workout> {
        String xid;
        List<NameValuePair> params;

        public NewWorkout(Context context, Workout workout, ArmstrongTask.OnTaskResultListener<Workout> listener) {
            // Passes the workout's request_id to the base constructor and keeps only its xid, so
            // the row is re-read from the database when the request is prepared.
            super(context, workout.request_id, listener);

            xid = workout.xid;
            params = new ArrayList<NameValuePair>();
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            Workout workout;
            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            // The checks and the in-flight mark share one transaction; every early return skips
            // setTransactionSuccessful, so endTransaction in finally rolls back and leaves the row
            // untouched.
            database.beginTransaction();
            try {
                workout = Workout.builder.query(database, xid);

                if(workout == null) {
                    JBLog.error("ArmstrongTask", "NewWorkout >>> Workout not found");
                    return false;
                }

                if(!workout.isLocal()){
                    JBLog.error("ArmstrongTask", "NewWorkout >>> Workout does not have a local xid");
                    return false;
                }

                // Bit 0x4 of sync_state has to be set for a new xid to be requested.
                if((workout.sync_state & 4) == 0){
                    JBLog.error("ArmstrongTask", "NewWorkout >>> Workout doesn't need a new XID");
                    return false;
                }

                // Bit 0x20 marks a new-xid request in flight, but it blocks only while
                // RequestManager still reports the recorded request_id as pending; a mark left by
                // a request that is no longer pending is taken over.
                if((workout.sync_state & 0x20) != 0) {
                    if(RequestManager.isPending(workout.request_id)) {
                        JBLog.error("ArmstrongTask", "NewWorkout >>> Workout new XID request already pending");
                        return false;
                    }
                }

                // Marks the row in flight under this request's id before anything is sent, so
                // another NewWorkout for the same row finds it pending; the update matches on _id.
                workout.sync_state |= 0x20;
                workout.request_id = requestId;
                if(Workout.builder.updateWhereEquals(database, workout, "_id")) {
                    database.setTransactionSuccessful();
                } else
                    return false;

            } catch (Throwable e) {
                // Any throwable from the query or update is logged and turned into a refusal, and
                // the finally block still ends the transaction.
                JBLog.error("ArmstrongTask", "NewWorkout >>> Exception: " + e.getMessage());
                return false;

            } finally {
                database.endTransaction();
            }

            // Optional fields go out only when positive or non-null, while share, place_lat and
            // place_lon are sent every time, so missing coordinates are sent as 0.0.
            if (workout.details.calories > 0)
                params.add(new BasicNameValuePair("calories", Float.toString(workout.details.calories)));

            if(workout.details.intensity != null)
                params.add(new BasicNameValuePair("intensity", workout.details.intensity.toString()));

            if(workout.time_created > 0)
                params.add(new BasicNameValuePair("time_created", Long.toString(workout.time_created)));

            if(workout.time_completed > 0)
                params.add(new BasicNameValuePair("time_completed", Long.toString(workout.time_completed)));

            if(workout.title != null)
                params.add(new BasicNameValuePair("title", workout.title));

            if(workout.sub_type  != null)
                params.add(new BasicNameValuePair("sub_type", workout.sub_type.toString()));

            if (workout.details.tz != null)
                params.add(new BasicNameValuePair("tz", workout.details.tz));

            params.add(new BasicNameValuePair("share", String.valueOf(workout.shared)));
            params.add(new BasicNameValuePair("place_lat", Double.toString(workout.place_lat)));
            params.add(new BasicNameValuePair("place_lon", Double.toString(workout.place_lon)));

            // recovery_xid is sent only when it is present and non-empty.
            if (workout.recovery_xid != null && !workout.recovery_xid.isEmpty()) {
                JBLog.debug("ArmstrongTask", "recovery_xid =" + workout.recovery_xid);
                params.add(new BasicNameValuePair("recovery_xid", workout.recovery_xid));
            }

            description = NudgeUrl.getUserWorkoutsUrl();
            apiRequest.setUrl(description);
            apiRequest.setParams(params);
            apiRequest.setMethod("POST");
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            Response<Workout> response = Response.getBuilder(Workout.class).createFromJson(result);

            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            // Deleting the row stored under the old local xid and saving the server copy share one
            // transaction, so either both happen or neither does.
            database.beginTransaction();
            try {
                // A response without data or with an empty xid fails before any database change,
                // and the early return leaves the transaction unmarked.
                if(response == null || response.data == null ||
                        response.data.xid.length() == 0) {
                    JBLog.error("ArmstrongTask", "NewWorkout > commit >>> Invalid XID");
                    return false;
                }

                Workout toBeRepliced = Workout.builder.query(database, xid);
                if(toBeRepliced != null) {
                    toBeRepliced.delete();
                }

                response.data.save();
                database.setTransactionSuccessful();

            } finally {
                database.endTransaction();
            }
            // The server copy, carrying its new xid, becomes the result.
            setResult(response.data);
            return true;
        }
    }

    public static class WorkoutPartialUpdate extends ArmstrongRequest<Boolean> {
        private String xid;

        public WorkoutPartialUpdate(Context context, Workout m, ArmstrongTask.OnTaskResultListener<Boolean> listener) {
            // Keeps only the xid and passes the workout's request_id to the base constructor; the
            // row is re-read when the request is prepared.
            super(context, m.request_id, listener);
            this.xid = m.xid;
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            Workout move;
            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            database.beginTransaction();
            try {
                move = Workout.builder.query(database, xid);

                if(move == null) {
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Workout not found");
                    return false;
                }

                // Only a stored, non-background workout that already has a non-empty server xid
                // can be updated.
                if(move.isLocal()){
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Workout is local will not update the server");
                    return false;
                }

                if(move.xid.length() == 0){
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Workout doesn't have a valid XID");
                    return false;
                }

                if(move.background == true){
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Background workout cannot be updated");
                    return false;
                }

                // Bit 1 of sync_state has to be set; bit 8 blocks only while the recorded
                // request_id is still pending, as bit 0x20 does in NewWorkout.
                if((move.sync_state & 1) == 0){
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Workout doesn't need update");
                    return false;
                }

                if((move.sync_state & 8) != 0) {
                    if(RequestManager.isPending(move.request_id)) {
                        JBLog.error("ArmstrongTask", "WorkoutPartialUpdate >>> Workout update is already pending");
                        return false;
                    }
                }

                // Sets the in-flight bit and clears the needs-update bit: a sync_state of 1
                // becomes 1 | 8 = 9, then 9 & ~1 = 8.
                move.sync_state |= 8;
                move.sync_state &= ~1;
                move.request_id = requestId;
                // A failed save returns before setTransactionSuccessful, so nothing is committed.
                if(!move.save()){
                    return false;
                }
                database.setTransactionSuccessful();

            } finally {
                database.endTransaction();
            }

            // Sends the same fields under the same positive or non-null rules as NewWorkout, but
            // without tz, share, the place coordinates or recovery_xid.
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if (move.details.calories > 0)
                params.add(new BasicNameValuePair("calories", Float.toString(move.details.calories)));

            if(move.details.intensity != null)
                params.add(new BasicNameValuePair("intensity", move.details.intensity.toString()));

            if(move.time_created > 0)
                params.add(new BasicNameValuePair("time_created", Long.toString(move.time_created)));

            if(move.time_completed > 0)
                params.add(new BasicNameValuePair("time_completed", Long.toString(move.time_completed)));

            if(move.title != null)
                params.add(new BasicNameValuePair("title", move.title));

            if(move.sub_type != null)
                params.add(new BasicNameValuePair("sub_type", move.sub_type.toString()));

            description = NudgeUrl.getWorkoutUrl(move.xid) + "/partialUpdate";
            apiRequest.setParams(params);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            // The response body is not read; any body that reaches here counts as success and
            // settles the row found by xid.
            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            database.beginTransaction();
            try {

                Workout move = Workout.builder.query(database, this.xid);
                if(move == null) {
                    JBLog.error("ArmstrongTask", "WorkoutPartialUpdate > commit >>> Workout not found");
                    return false;
                }

                // Clears the in-flight bit, empties request_id and stamps last_sync in whole
                // seconds, so 1400000000123 ms becomes 1400000000.
                move.sync_state &= ~8;
                move.request_id  = new String();
                move.last_sync = System.currentTimeMillis() / 1000;


                // This update matches on xid, unlike the _id match in NewWorkout; a false return
                // leaves the transaction uncommitted.
                if(!Workout.builder.updateWhereEquals(database, move, "xid", xid))
                    return false;
                database.setTransactionSuccessful();

            } finally {
                database.endTransaction();
            }
            setResult(true);
            return true;
        }
    }
}
