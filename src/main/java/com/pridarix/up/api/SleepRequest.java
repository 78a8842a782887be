/*
 * Keeps sleep sessions in step between the server and the local SQLite database. Each network
 * class builds its call in isProviderAvailable, handles the reply in parseBody and passes the
 * outcome on with setResult; GetSleepSessionsFromDb reads only the database. NewSleepSession and
 * UpdateSleepRequest share the sync_state bit flags and request_id of a stored session: flags or
 * the id are set before sending and cleared after a good reply, and NewSleepSession will not send
 * while its earlier request is still pending. Database writes run in transactions ended in finally
 * blocks, so a step that is not marked successful is rolled back.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.BandRecordings;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SleepRequest {

    /**
     * Fetches the sleep snapshot for one xid and returns the response data as a two-dimensional
     * long array; nothing is stored locally.
     */
    static public class GetSleepSnapshot extends ArmstrongRequest<long[][]> {

        String xid;

        public GetSleepSnapshot(Context context, String xid, OnTaskResultListener<long[][]> l) {
            super(context, 0, l);
            this.xid = xid;
        }

        @Override
        protected boolean isProviderAvailable() {
            // The base check's result is ignored, so this request always reports itself available
            // and always sets its URL.
            super.isProviderAvailable();

            description = NudgeUrl.getSleepSnapshotUrl(xid);
            // Sent once with no retry and with caching turned off, so each call asks the server
            // afresh.
            apiRequest.withUrl(description).withMethod("GET").disableRetry().withNoCache();
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<long[][]> resp = Response.getBuilder(long[][].class).createFromJson(body);

            // A body that fails to parse, or parses with no data, returns false without setting a
            // result.
            if (resp != null && resp.data != null) {
                setResult(resp.data);
                return true;
            }

            return false;
        }
    }

    /**
     * This task should be run from a background thread since it does a synchronous operation
     * with the database.
     *
     */
    static public class GetSleepDetail extends ArmstrongRequest<SleepSession> {

        String xid;

        public GetSleepDetail(Context context, String xid, OnTaskResultListener<SleepSession> l) {
            super(context, 0, l);
            this.xid = xid;
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();

            description = NudgeUrl.getSleepUrl(xid);
            apiRequest.withUrl(description).withMethod("GET").disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<SleepSession> resp = Response.getBuilder(SleepSession.class).createFromJson(body);

            if (resp != null && resp.data != null) {

                // The write runs in a transaction on the shared provider database and is marked
                // successful only when the update or insert reports success; otherwise
                // endTransaction rolls it back.
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();

                try {
                    // The stored session is looked up by the xid in the server's reply.
                    SleepSession dbSession = SleepSession.builder.query(db, resp.data.xid);
                    if (dbSession != null) {
                        // The server copy takes the local row id, so the update matched on xid
                        // keeps the stored id.
                        resp.data.id = dbSession.id;

                        if (SleepSession.builder.updateWhereEquals(db, resp.data, "xid")) {
                            db.setTransactionSuccessful();
                        }
                    }
                    else {
                        // save whole session
                        if (SleepSession.builder.insert(db, resp.data)) {
                            db.setTransactionSuccessful();
                        }
                    }
                }
                finally {
                    db.endTransaction();
                }

                // The server copy is returned even when the database write failed and was rolled
                // back.
                setResult(resp.data);
                return true;
            }

            return false;
        }
    }

    /**
     * Reads, with no network call, every session of the current user whose time_created falls
     * within one day from startTime, with its sleep and heart-rate ticks loaded.
     */
    static public class GetSleepSessionsFromDb extends ArmstrongTask<SleepSession[]> {

        public final long startTime;
        private final long endTime;

        public GetSleepSessionsFromDb(Context context, long startTime, OnTaskResultListener<SleepSession[]> l) {
            super(0, l);

            this.startTime = startTime;
            // Times are in seconds and both ends are inclusive. For example, startTime 1000 gives
            // endTime 1000 + 86400 - 1 = 87399, so a session created exactly 86400 seconds later
            // belongs to the next day.
            endTime = 24 * 3600 + startTime - 1;
        }

        @Override
        protected boolean execute() {

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // The transaction groups the session query with each session's tick queries, so they
            // are read together.
            db.beginTransaction();

            try {
                String selection = "user_xid = ?";
                selection += " AND time_created >= ?";
                selection += " AND time_created <= ?";
                // The placeholders are filled in order: user xid, startTime, endTime.
                String[] selectionArgs = new String[] {Utils.getUserXid(context), Long.toString(startTime), Long.toString(endTime)};

                SleepSession sessions[] = SleepSession.builder.query(db, null, selection, selectionArgs, null, null);

                // A null array returns false with no result set and the transaction left unmarked;
                // any non-null array, even an empty one, is returned.
                if (sessions == null) {
                    return false;
                }
                else {
                    for (SleepSession ss : sessions) {
                        // Ticks are loaded for each session through the same open database, before
                        // the sessions are returned.
                        ss.querySleepTicks(db);
                        ss.queryHrTicks(db);
                    }

                    setResult(sessions);
                    db.setTransactionSuccessful();
                }

                return true;
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Asks the server for a server xid for a session that has only a local xid, then saves the
     * server copy in place of the local record.
     */
    static public class NewSleepSession extends ArmstrongRequest<SleepSession> {
        String sessionXid;

        List<NameValuePair> params;

        public NewSleepSession(Context context, SleepSession ss, OnTaskResultListener<SleepSession> l) {
            super(context, ss.request_id, l);
            sessionXid = ss.xid;

            params = new ArrayList<NameValuePair>();
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // The checks and the claim on the session run in one transaction, so reading its flags
            // and setting the in-progress bit happen together.
            db.beginTransaction();

            SleepSession s;
            try {
                s = SleepSession.builder.query(db, sessionXid);
                if (s == null) {
                    JBLog.error("ArmstrongTask", "NewSleepSession >>> Sleep session not found");
                    return false;
                }
                else if (!s.isLocal()) {
                    JBLog.error("ArmstrongTask", "NewSleepSession >>> Sleep does not have a local xid");
                    return false;
                }
                // 0x4: session needs a new xid
                else if ((s.sync_state & 0x4) == 0) {
                    JBLog.error("ArmstrongTask", "NewSleepSession >>> Sleep session doesn't need a new XID");
                    return false;
                }
                // 0x20: new xid request in progress
                else if (((s.sync_state & 0x20) != 0) && RequestManager.isPending(s.request_id)) {
                    JBLog.error("ArmstrongTask", "NewSleepSession >>> Sleep session new XID request already pending");
                    return false;
                }
                else {
                    // Claims the session. For example, sync_state 0x4 becomes 0x24, and request_id
                    // is set to this request so a later NewSleepSession finds it pending.
                    s.sync_state |= 0x20;
                    s.request_id = this.requestId;

                    // If the claim cannot be saved, returning false ends the transaction unmarked,
                    // so nothing is kept.
                    if (!SleepSession.builder.updateWhereEquals(db, s, "_id")) {
                        return false;
                    }

                    db.setTransactionSuccessful();
                }
            }
            catch (Throwable throwable) {
                JBLog.error("ArmstrongTask", "NewSleepSession >>> Exception: " + throwable.getMessage());
                return false;
            }
            finally {
                db.endTransaction();
            }

            // Times are sent only when positive, so a zero leaves that field out of the form.
            if (s.time_created > 0) {
                params.add(new BasicNameValuePair("time_created", Long.toString(s.time_created)));
            }

            if (s.time_completed > 0) {
                params.add(new BasicNameValuePair("time_completed", Long.toString(s.time_completed)));
            }

            // A session with no stored time zone is sent with the device's current default zone ID
            // instead.
            if (s.details.tz != null) {
                params.add(new BasicNameValuePair("tz", s.details.tz));
            } else {
                params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            }

            // Coordinates are always sent as plain decimal strings, even when they are zero.
            params.add(new BasicNameValuePair("place_lat", Double.toString(s.place_lat)));
            params.add(new BasicNameValuePair("place_lon", Double.toString(s.place_lon)));

            String recoveryXid = s.recovery_xid;

            // Suggested start and end times are sent only for recovered sessions.
            if (s.is_recovered) {
                params.add(new BasicNameValuePair("suggested_start_time", Long.toString(s.details.suggested_start_time)));
                params.add(new BasicNameValuePair("suggested_end_time", Long.toString(s.details.suggested_end_time)));
            }

            // A null or empty recovery xid is left out of the form.
            if (recoveryXid != null && recoveryXid.length() > 0) {
                params.add(new BasicNameValuePair("recovery_xid", recoveryXid));
            }

            description = NudgeUrl.getUserSleepsUrl();
            // The form is posted once to the user's sleeps URL, with retry turned off.
            apiRequest.withUrl(description).withPostParams(params).withMethod("POST").disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<SleepSession> response = Response.getBuilder(SleepSession.class).createFromJson(body);
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            db.beginTransaction();
            try {
                // A missing reply, missing data or an empty xid fails before any row is touched,
                // and the transaction ends unmarked.
                if (response == null || response.data == null || response.data.xid.length() == 0) {
                    JBLog.error("ArmstrongTask", "NewSleepSession > commit >>> Invalid XID");
                    return false;
                }

                // The stored record is found by the local xid this request was built with, since
                // the reply carries the new server xid.
                SleepSession dbSession = SleepSession.builder.query(db, sessionXid);

                if (dbSession != null) {
                    // Clears the in-progress and needs-new-xid bits and keeps the rest. For
                    // example, 0x25 becomes 0x05 and then 0x01, which the server copy then takes.
                    dbSession.sync_state &= ~0x20;
                    dbSession.sync_state &= ~0x4;
                    response.data.sync_state = dbSession.sync_state;
                    // last_sync is stored in seconds since the epoch.
                    response.data.last_sync = System.currentTimeMillis() / 1000;
                    response.data.id = dbSession.id;
                    response.data.save();

                    dbSession.delete();
                } else {
                    // With no local record, the server copy is saved as it came.
                    response.data.save();
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }

            // The result is the session as the server returned it, with the local flags and id
            // applied when a local record existed.
            setResult(response.data);
            return true;
        }
    }

    /**
     * Posts a stored session to the server's partial-update URL as a JSON sleep recording and, on
     * a reply, clears its dirty bit.
     */
    static public class UpdateSleepRequest extends ArmstrongRequest<Boolean> {
        private SleepSession session;
        private List<NameValuePair> params = new ArrayList<NameValuePair>();

        public UpdateSleepRequest(Context context, SleepSession s, OnTaskResultListener<Boolean> l) {
            super(context, s.request_id, l);
            session = s;
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            // When the base check fails, nothing is built or saved, and that result is returned as
            // is.
            boolean isAvailable = super.isProviderAvailable();

            if (isAvailable) {
                // Every recording carries the session xid as dbid, its start and end times and its
                // time zone; the remaining fields are filled only for recovered sessions.
                BandRecordings.SleepRecording sr = new BandRecordings.SleepRecording();
                sr.dbid = session.xid;
                sr.start_time = session.time_created;
                sr.end_time = session.time_completed;

                JBLog.debug("ArmstrongTask", "time_created = " + session.time_created + " ,time_completed = " + session.time_completed);

                sr.tz = session.details.tz;

                if (session.is_recovered) {
                    sr.bid = session.bid;
                    sr.band_type = session.band_type;

                    sr.smart_alarm_fire = session.details.smart_alarm_fire;
                    sr.time_to_sleep = session.details.time_to_sleep;

                    sr.sleep_secs_deep = session.details.sound;
                    sr.sleep_secs_light = session.details.light;
                    sr.sleep_secs_awake = session.details.awake;
                    sr.sleep_secs_clinical_deep = session.details.clinical_deep;
                    sr.sleep_secs_rem = session.details.rem;

                    sr.nap = session.details.nap;

                    sr.mind = session.details.mind;
                    sr.quality = session.details.quality;
                    sr.body = session.details.body;

                    sr.awakenings = session.details.awakenings;

                    // The tick array is sized from the session's sleep ticks, so sleep_ticks must
                    // be loaded before a recovered session is sent.
                    sr.ticks = new BandRecordings.SleepRecording.Tick[session.sleep_ticks.length];

                    sr.suggested_start_time = session.details.suggested_start_time;
                    sr.suggested_end_time = session.details.suggested_end_time;
                    sr.is_recovered = session.is_recovered;

                    // TimeZone.getTimeZone falls back to GMT for an ID it does not know, and the
                    // ticks then get offset 0.
                    TimeZone tz = TimeZone.getTimeZone(session.details.tz);

                    for (int i = 0; i < session.sleep_ticks.length; i++) {
                        sr.ticks[i] = new BandRecordings.SleepRecording.Tick();
                        sr.ticks[i].depth = session.sleep_ticks[i].depth;
                        sr.ticks[i].time = session.sleep_ticks[i].time;
                        // Every tick gets the same value: the zone's raw offset in seconds,
                        // without daylight saving. For example, a zone eight hours behind gives
                        // -28800000 ms, so -28800.
                        sr.ticks[i].time_offset = tz.getRawOffset() / 1000;
                    }

                    // When either stored value is zero, sunrise and sunset are computed from the
                    // session times converted to milliseconds; if the helper returns null, neither
                    // field is set.
                    if (session.details.sunrise == 0 || session.details.sunset == 0) {
                        Utils.SunriseSunset rs = Utils.getSunriseSunset(session.time_completed * 1000, session.time_created * 1000);
                        if (rs != null) {
                            sr.sunrise = rs.getSunrise();
                            sr.sunset = rs.getSunset();
                        }
                    } else {
                        sr.sunrise = session.details.sunrise;
                        sr.sunset = session.details.sunset;
                    }

                    String recoveryXid = session.recovery_xid;
                    if (recoveryXid != null && recoveryXid.length() > 0) {
                        sr.recovery_xid = recoveryXid;
                    }

                }

                // is_recovered is set on every recording, recovered or not.
                sr.is_recovered = session.is_recovered;

                // The whole recording goes to the server as one JSON string in the sleep_recording
                // form field.
                String sleepRecordingJSon = Builder.generateJson(sr);
                params.add(new BasicNameValuePair("sleep_recording", sleepRecordingJSon));

                description = NudgeUrl.getSleepPartialUpdateUrl(session.xid);
                apiRequest.withPostParams(params).withUrl(description).withMethod("POST");

                // The session is stamped with this request's id and saved before sending, so the
                // stored row records which request carries it.
                session.request_id = this.requestId;
                session.save();
                apiRequest.disableRetry();
            }

            return isAvailable;
        }

        @Override
        protected boolean parseBody(String body) {
            JBLog.debug("ArmstrongTask", "update sleep processing finished.");

            if (body != null) {
                // Any non-null body counts as success. Bit 0x1 is cleared (0x3 becomes 0x2), the
                // request id is emptied and last_sync is set in seconds.
                session.sync_state &= ~0x1;
                session.request_id = new String();
                session.last_sync = System.currentTimeMillis() / 1000;

                // Only a failed save returns false; a null body returns true without changing the
                // session.
                if (!session.save()) {
                    return false;
                }
            }

            return true;
        }
    }
}
