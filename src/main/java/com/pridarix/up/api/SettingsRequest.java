/*
 * Sends the signed-in user's settings, sharing flags, goals and notification settings to the
 * server, and fetches user settings and a short-lived session token from it. Each nested request
 * prepares its HTTP call in isProviderAvailable, setting URL, method and params, and handles the
 * reply in parseBody. The four update requests share one pattern on a database row: preparation
 * moves a needs-upload bit in sync_state to an in-flight bit and stores the request id, all in one
 * transaction. A successful parseBody clears the in-flight bit and the id. Re-reading the row by
 * xid in both steps means each step sees the latest stored state.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequest {

	protected static final String TAG = "SettingsRequest";

    /**
     * UPDATE SETTINGS
     ***************************************************************/
    public static class UpdateSettings extends ArmstrongRequest<Boolean> {

        /**
         * Key used to re-read the User row in both isProviderAvailable and parseBody, so neither
         * step relies on a User object held by the caller.
         */
        private final String userXid;
        /**
         * False unless setIncludeBandType(true) is called; when true, the band type parameter is
         * added to the POST.
         */
        private boolean includeBandType;

        /**
         * Passes sendRequest as true, so stopThreading() is called.
         */
        public UpdateSettings(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            this(context, userXid, callback, true);
        }

        public UpdateSettings(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback,
                              boolean sendRequest) {
            // Request id 0 is given to super; only the User overload reuses a stored id.
            super(context, 0, callback);
            this.userXid = userXid;
            if (sendRequest)
                stopThreading();
        }

        /**
         * Reuses the user's stored settings_request_id as this request's id and always calls
         * stopThreading().
         */
        public UpdateSettings(Context context, User user, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            super(context, user.settings_request_id, callback);
            this.userXid = user.xid;
            stopThreading();
        }

        public void setIncludeBandType(boolean include) {
            includeBandType = include;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // The row is committed only if setTransactionSuccessful is reached; every early return
            // ends the transaction without it, leaving sync_state as it was.
            db.beginTransaction();
            boolean needBasicInfoSync = false;
            boolean needReminderSync = false;
            boolean needSmartAlarmsSync = false;
            User user = null;
            try {
                user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateSettings >>> User user not found");
                    return false;
                }
                // Continues only if at least one of 0x10, 0x400 or 0x1000 is set; for example,
                // sync_state 0x20 alone returns false.
                if ((user.sync_state & 0x10) == 0
                        && ((user.sync_state & 0x400) == 0)
                        && ((user.sync_state & 0x1000) == 0)
                        ) {
                    JBLog.error("ArmstrongTask", "UpdateSettings >>> User user don't need update");
                    return false;
                }
                // An in-flight 0x20 blocks a new send only while RequestManager still reports the
                // stored id as pending; a leftover 0x20 from a finished request does not block.
                if ((user.sync_state & 0x20) != 0 && RequestManager.isPending(user.settings_request_id)) {
                    JBLog.error("ArmstrongTask", "UpdateSettings >>> User user update already pending");
                    return false;
                }
                // Captured before the bits are changed below, because the params block after the
                // transaction depends on these locals.
                needBasicInfoSync = (user.sync_state & 0x10) != 0;
                needReminderSync = (user.sync_state & 0x400) != 0;
                needSmartAlarmsSync = (user.sync_state & 0x1000) != 0;
                // Stored so a later UpdateSettings can test this id with RequestManager.isPending.
                user.settings_request_id = this.requestId;
                // Each needed group moves its bit to its in-flight partner: 0x10 to 0x20, 0x400 to
                // 0x800, 0x1000 to 0x2000. For example, 0x410 becomes 0x820.
                if (needBasicInfoSync) {
                    user.sync_state &= ~0x10;
                    user.sync_state |= 0x20;
                }
                if (needReminderSync) {
                    user.sync_state &= ~0x400;
                    user.sync_state |= 0x800;
                    // Reminders and smart alarms are read from the Alarm table inside the
                    // transaction and placed on the in-memory user, so the JSON built below
                    // carries them.
                    List<Alarm> reminders = Alarm.queryReminders(db, user.xid);
                    user.setReminders(reminders.toArray(new Alarm[reminders.size()]));
                }
                if (needSmartAlarmsSync) {
                    user.sync_state &= ~0x1000;
                    user.sync_state |= 0x2000;
                    user.setSmartAlarm(Alarm.querySmartAlarms(db, user.xid));
                }
                // A failed row update returns false without commit, so the bit moves above are not
                // stored.
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Logged only; the transaction then ends without commit.
                JBLog.error("ArmstrongTask", "smartAlarms reminders error " + e.getLocalizedMessage());
            } finally {
                db.endTransaction();
            }

            // User is null here only if the query threw before assigning it.
            if (user == null) {
                return false;
            }

            // Params are built from the in-memory user after the transaction closes. Values are
            // JSON from Builder.generateJson, except band_name and band_id, which are sent as
            // plain strings.
            Map<String, String> params = new HashMap<String, String>();
            if (needBasicInfoSync) {
                params.put("basic_info", Builder.generateJson(user.basic_info()));
                User.ActiveAlert alert = user.active_alert();
                // The active alert is sent only when its type is non-zero.
                if (alert.type != 0) {
                    params.put("active_alert", Builder.generateJson(alert));
                }
                params.put("power_nap", Builder.generateJson(user.power_nap()));
                if (user.activity_alerts != null)
                    params.put("activity_alerts", Builder.generateJson(user.activity_alerts));
                if (user.band_name != null && user.band_name.length() > 0) {
                    params.put("band_name", user.band_name);
                    // band_id is sent only together with a non-empty band_name.
                    if (user.bid != null && user.bid.length() > 0) {
                        params.put("band_id", user.bid);
                    }
                }

            }
            if (needSmartAlarmsSync) {
                if (user.smartAlarm() != null) {
                    params.put("smart_alarm", Builder.generateJson(user.smartAlarm()));
                }
            }
            if (needReminderSync) {
                if (user.reminders() != null) {
                    params.put("reminders", Builder.generateJson(user.reminders()));
                }
            }

            if (includeBandType) {
                // If the user has a band, its type code goes under band_type_on_account_creation.
                // Otherwise, if coprocessor pairing is available, the Android_coprocessor code
                // goes under the upopen: key. With neither, no band type is sent.
                JBand band = BandManager.getInstance().getBand(user);
                int band_type = -1;
                if (band != null) {
                    band_type = band.getBandType().getCode();
                    params.put("band_type_on_account_creation", String.valueOf(band_type));
                    JBLog.debug("ArmstrongTask", "band_type:" + band_type);
                } else {
                    if (BandManager.getInstance().isCoprocessorPairingAvailable()) {
                        band_type = BandManager.BandType.Android_coprocessor.getCode();

                        params.put("upopen:band_type_on_account_creation", String.valueOf(band_type));
                        JBLog.debug("ArmstrongTask", "upopen:band_type:" + band_type);
                    }
                }
            }


            description = NudgeUrl.getUserSettingsUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setParams(params);
            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            // The response body is not read. Only the three in-flight bits are cleared; for
            // example, 0x820 becomes 0. Needs-upload bits set again in the meantime survive for
            // the next UpdateSettings.
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                User user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateSettings >>> No user found");
                    return false;
                }
                user.sync_state &= ~0x20;
                user.sync_state &= ~0x800;
                user.sync_state &= ~0x2000;
                // Clearing the id means the pending check in isProviderAvailable no longer applies
                // to it.
                user.settings_request_id = null;
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
            JBLog.debug("ArmstrongTask", "UpdateSettings SUCCESS");
            // Reached only after a committed update; the early returns above leave no result set.
            setResult(Boolean.TRUE);
            return true;
        }

    }


    /**
     * UPDATE SHARING
     ***************************************************************/
    public static class UpdateSharing extends ArmstrongRequest<Boolean> {

        /**
         * Key for re-reading the User row in both steps.
         */
        private final String userXid;

        /**
         * Passes sendRequest as true, so stopThreading() is called.
         */
        public UpdateSharing(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            this(context, userXid, callback, true);
        }

        public UpdateSharing(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback,
                             boolean sendRequest) {
            super(context, 0, callback);
            this.userXid = userXid;
            if (sendRequest)
                stopThreading();
        }

        /**
         * Reuses the user's stored sharing_request_id as this request's id and always calls
         * stopThreading().
         */
        public UpdateSharing(Context context, User user, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            super(context, user.sharing_request_id, callback);
            this.userXid = user.xid;
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            User user = null;
            try {
                user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateSharing >>> User not found");
                    return false;
                }
                // Bit 1 marks sharing as needing upload. Bit 2 marks it in flight, and blocks a
                // new send only while the stored request is still pending.
                if ((user.sync_state & 1) == 0) {
                    JBLog.error("ArmstrongTask", "UpdateSharing >>> User sharing don't need update");
                    return false;
                }
                if ((user.sync_state & 2) != 0 && RequestManager.isPending(user.sharing_request_id)) {
                    JBLog.error("ArmstrongTask", "UpdateGoals >>> User sharing update already pending");
                    return false;
                }
                user.sharing_request_id = this.requestId;
                // Moves bit 1 to bit 2 and leaves the other bits alone; for example, 0x5 becomes
                // 0x6.
                user.sync_state &= ~1;
                user.sync_state |= 2;
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

			// Left empty because the five sharing flags travel in the query string instead.
			Map<String, String> params = new HashMap<String, String>();

			description = NudgeUrl.getUserSettingsUrl();
			// Each flag is sent as 1 or 0. Move shared and the rest not gives
			// ?share_move=1&share_eat=0&share_sleep=0&share_mood=0&share_body=0. Locale.US keeps
			// the digits ASCII.
			description += String.format(Locale.US, "?share_move=%d&share_eat=%d&share_sleep=%d&share_mood=%d&share_body=%d", 
                    user.share_move() ? 1 : 0 , user.share_eat() ? 1 : 0, user.share_sleep() ? 1 : 0, 
                    user.share_mood() ? 1 : 0, user.share_body() ? 1 : 0);
			apiRequest.setUrl(description);
			apiRequest.setMethod("PUT");
			apiRequest.setParams(params);
            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                User user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateSharing >>> No user found");
                    return false;
                }
                // Clears only the in-flight bit 2 and resets the id to an empty string, not null.
                user.sync_state &= ~2;
                user.sharing_request_id = new String();
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            setResult(Boolean.TRUE);
            return true;
        }

    }

    /**
     * UPDATE GOALS
     ***************************************************************/
    public static class UpdateGoals extends ArmstrongRequest<Boolean> {

        /**
         * Key for re-reading the User row in both steps.
         */
        private final String userXid;

        /**
         * Passes sendRequest as true, so stopThreading() is called.
         */
        public UpdateGoals(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            this(context, userXid, callback, true);
        }

        public UpdateGoals(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Boolean> callback,
                           boolean sendRequest) {
            super(context, 0, callback);
            this.userXid = userXid;
            if (sendRequest)
                stopThreading();
        }

        /**
         * Reuses the user's stored goals_request_id as this request's id and always calls
         * stopThreading().
         */
        public UpdateGoals(Context context, User user, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            super(context, user.goals_request_id, callback);
            this.userXid = user.xid;
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            User user = null;
            try {
                user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateGoals >>> User user not found found");
                    return false;
                }
                // Bit 4 marks goals as needing upload. Bit 8 marks them in flight, and blocks a
                // new send only while the stored request is pending.
                if ((user.sync_state & 4) == 0) {
                    JBLog.error("ArmstrongTask", "UpdateGoals >>> User goals don't need update");
                    return false;
                }
                if ((user.sync_state & 8) != 0 && RequestManager.isPending(user.goals_request_id)) {
                    JBLog.error("ArmstrongTask", "UpdateGoals >>> User goals update already pending");
                    return false;
                }
                user.goals_request_id = this.requestId;
                // Moves bit 4 to bit 8; for example, 0x4 becomes 0x8.
                user.sync_state &= ~4;
                user.sync_state |= 8;
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Goals go as form pairs through withPostParams rather than a params map. Booleans are
            // written as true or false, and weight with String.valueOf.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("move_steps", Integer.toString(user.up_goals().move.steps)));
            params.add(new BasicNameValuePair("sleep_total", Integer.toString(user.up_goals().sleep.total)));
            params.add(new BasicNameValuePair("body_weight", String.valueOf(user.up_goals().body.weight)));
            params.add(new BasicNameValuePair("body_weight_intent", Integer.toString(user.up_goals().body.weight_intent)));
            params.add(new BasicNameValuePair("body_weight_tracking", Boolean.toString(user.up_goals().body.weight_tracking)));
            params.add(new BasicNameValuePair("eat_fiber", Integer.toString(user.up_goals().meals.fiber)));
            params.add(new BasicNameValuePair("eat_unsat_fat", Integer.toString(user.up_goals().meals.unsat_fat)));
            params.add(new BasicNameValuePair("eat_sat_fat", Integer.toString(user.up_goals().meals.sat_fat)));
            params.add(new BasicNameValuePair("eat_sodium", Integer.toString(user.up_goals().meals.sodium)));
            params.add(new BasicNameValuePair("eat_sugar", Integer.toString(user.up_goals().meals.sugar)));
            params.add(new BasicNameValuePair("eat_protein", Integer.toString(user.up_goals().meals.protein)));
            params.add(new BasicNameValuePair("eat_carbs", Integer.toString(user.up_goals().meals.carbs)));
            params.add(new BasicNameValuePair("eat_calcium", Integer.toString(user.up_goals().meals.calcium)));
            params.add(new BasicNameValuePair("eat_cholesterol", Integer.toString(user.up_goals().meals.cholesterol)));
            description = NudgeUrl.getUserGoalsUrl();
            apiRequest.withPostParams(params);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                User user = User.builder.query(db, userXid);
                if (user == null) {
                    JBLog.error("ArmstrongTask", "UpdateGoals >>> No user user found");
                    return false;
                }
                // Clears the in-flight bit 8 and resets the id to an empty string.
                user.sync_state &= ~8;
                user.goals_request_id = new String();
                if (!User.builder.updateWhereEquals(db, user, "_id"))
                    return false;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            setResult(Boolean.TRUE);
            return true;
        }
    }

    /**
     * UPDATE NOTIFICATION SETTINGS
     ***************************************************************/
    public static class UpdateNotificationSettings extends ArmstrongRequest<Boolean> {

        /**
         * Used as the xid when querying NotificationSettings in both steps.
         */
        private String userXid;

        /**
         * Always starts with request id 0 and calls stopThreading().
         */
        public UpdateNotificationSettings(Context context, String user, ArmstrongTask.OnTaskResultListener<Boolean> callback) {
            super(context, 0, callback);
            this.userXid = user;
            stopThreading();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            JBLog.debug("ArmstrongTask", "SETUP()");
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            NotificationSettings settings = null;
            try {
                settings = NotificationSettings.builder.query(db, userXid);
                if (settings == null) {
                    JBLog.error("ArmstrongTask", "Update NotificatonSettings >>> not found");
                    return false;
                }
                // A request_id left from an earlier unfinished send is reused for this request.
                // Otherwise this request's id is stored, so a retry after a failure sends under
                // the same id.
                if (settings.request_id != null) {
                    apiRequest.withRequestId(settings.request_id);
                } else {
                    settings.request_id = this.requestId;
                }
                NotificationSettings.builder.updateWhereEquals(db, settings, "xid");
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                JBLog.error("ArmstrongTask", e.getMessage());
            } finally {
                db.endTransaction();
            }

            Map<String, String> params = new HashMap<String, String>();
            // The whole settings object is serialized as one JSON value under the notifications
            // key.
            params.put("notifications", Builder.generateJson(settings));
            description = NudgeUrl.getUserSettingsUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setParams(params);

            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            // A null response returns false and keeps request_id set, so the next attempt reuses
            // it.
            if (response == null) {
                return false;
            }
            JBLog.debug("ArmstrongTask", "COMMIT()");
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                NotificationSettings settings = NotificationSettings.builder.query(db, userXid);
                if (settings == null) {
                    JBLog.error("ArmstrongTask", "Update NotificatonSettings >>> not found");
                    return false;
                }
                // Clearing the id ends the reuse done in isProviderAvailable; it is committed only
                // if the row update succeeds.
                settings.request_id = null;
                if (NotificationSettings.builder.updateWhereEquals(db, settings, "xid")) {
                    db.setTransactionSuccessful();
                } else {
                    JBLog.debug("ArmstrongTask", "COMMIT() update failed");
                    return false;
                }
            } catch (SQLiteException e) {
                JBLog.error("ArmstrongTask", e.getMessage());
            } finally {
                db.endTransaction();
            }

            setResult(Boolean.TRUE);
            return true;
        }
    }

    /**
     * GET USER SETTINGS FROM SERVER
     ***************************************************************/
    public static class GetUserSettingsFromServer extends ArmstrongRequest<User> {
        /**
         * Kept so parseBody can start an AppPortalRequest.
         */
        Context context;

        /**
         * Hides the outer TAG, so this class's log lines carry its own tag.
         */
        protected static final String TAG = "SettingsRequest.GetUserSettingsFromServer";

        public GetUserSettingsFromServer(Context context, ArmstrongTask.OnTaskResultListener<User> callback) {
            super(context, 0, callback);
            this.context = context;
        }

        /**
         * 1800 seconds, or 30 minutes, is the largest staleness accepted from the HTTP cache.
         */
        private int cacheAgeSeconds = 1800;

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }
            JBLog.debug(TAG, "parent setUp done");

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // The row is read fresh by the current user's xid, so sync bits set by the update
            // requests are visible here.
            User user = User.builder.query(db, User.getCurrent().xid);
            int syncState = user.sync_state;
            if (syncState > 0) {// if we have new data to be uploaded - skip fetching user settings.
                JBLog.debug(TAG, "Ignoring settings fetch, since there are new data to upload");
                return false;
            }
            description = NudgeUrl.getUserSettingsUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            // Retries are off, and a cached response is allowed only when the request is not
            // detached.
            apiRequest.disableRetry();
            if (!detached) {
                JBLog.debug(TAG, "max cache age =%d ", cacheAgeSeconds);
                apiRequest.withMaxStale(cacheAgeSeconds);
            }
            JBLog.debug(TAG, "setUp done");
            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            JBLog.debug(TAG, "commit");
            // Parses the standard response wrapper; a null wrapper or null data returns false with
            // no result set.
            Response<User> user = Response.getBuilder(User.class)
                    .createFromJson(response);
            if (user == null || user.data == null) {
                return false;
            }
            setResult(user.data);
            // The fetched email becomes the current user id.
            Utils.setCurrentUserId(user.data.email);

            // Any linked apps trigger a detached AppPortalRequest, which is queued rather than
            // awaited.
            if (user.data.apps != null && user.data.apps.length > 0) {
                JBLog.debug(TAG, "Third Party APPS");
                AppPortalRequest task = new AppPortalRequest(context, null, null);
                task.detach();
                task.enqueue();
            }
            //Add notification settings to user
            if (user.data.notifications != null) {
                // Gives the notification settings the user's xid before saving, so
                // UpdateNotificationSettings finds them by that xid.
                user.data.notifications.xid = user.data.xid;
                user.data.notifications.save();
            }
            return true;
        }
    }

    /**
     * GET TEMP AUTH TOKEN
     ***************************************************************/
    public static class GetTempAuthTokenRequest extends ArmstrongRequest<String> {
        public GetTempAuthTokenRequest(Context context, TaskHandler<String> callback) {
            super(context, 0, callback);
        }

        @Override
        protected boolean isProviderAvailable() {
            // the parent's result is not checked here
            super.isProviderAvailable();

            // Always prepares a GET with no retry and no cache, and returns true even if the base
            // check failed.
            description = NudgeUrl.getInternalSessionUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            apiRequest.disableRetry();
            apiRequest.withNoCache();
            return true;
        }


        @Override
        protected boolean parseBody(String response) {

            String token = null;
            if (response != null) {
                try {
                    // Expects a top-level data object holding a token string.
                    JSONObject obj = new JSONObject(response).getJSONObject("data");
                    // An empty data object leaves token null.
                    if ((obj != null) && obj.length() > 0) {
                        token = obj.getString("token");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Always succeeds, so callers must treat a null result as no token.
            setResult(token);
            return true;
        }

    }

}
