/*
 * Sends mood entries to the server and mirrors the server's copy into the local store.
 * GetMoodRequest fetches one mood by xid and replaces any local mood with the same xid.
 * PostMoodRequest reads a local mood and stamps it with this request's requestId inside a database
 * transaction. It then posts the mood's fields as form pairs, and on reply swaps the local row for
 * the server's version.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoodRequest {

    public static class GetMoodRequest extends ArmstrongRequest<Mood> {

        private String moodXid;

        public GetMoodRequest(Context packageContext, String moodXid, OnTaskResultListener<Mood> listener) {
            super(packageContext, 0, listener);
            this.moodXid = moodXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;
            // The mood is addressed by its xid in the URL.
            description = NudgeUrl.getMoodEntryUrl(moodXid);
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<Mood> res = Response.getBuilder(Mood.class).createFromJson(body);
            if (res == null || res.data == null)
                return false;
            // Deletes any local copy with the same xid before saving, so the server version
            // replaces it rather than sitting beside it.
            Mood mood = Mood.getEvent(res.data.xid);
            if (mood != null)
                mood.delete();
            res.data.save();
            setResult(res.data);
            return true;
        }
    }

    /**
     * Post a Mood Entry to Server
     * Returns the created Mood object as the result object.
     */
    public static class PostMoodRequest extends ArmstrongRequest<Mood> {

        private final String moodXid;

        /**
         * Created once in the constructor and appended to in isProviderAvailable.
         */
        List<NameValuePair> params;


        public PostMoodRequest(Context packageContext, String moodXid, OnTaskResultListener<Mood> listener) {
            super(packageContext, 0, listener);
            this.moodXid = moodXid;
            params = new ArrayList<NameValuePair>();
            stopThreading();
        }

        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();

            Mood mood;
            try {
                mood = Mood.getEvent(moodXid);

                if (mood == null) {
                    JBLog.error("ArmstrongTask", "Mood >>>  not found");
                    return false;
                }

                // Need a valid local xid to send this mood to server.
                if (mood.xid != null && !mood.isLocal()) {
                    JBLog.error("ArmstrongTask", "Mood >>> this mood does not have local xid");
                    return false;
                }


                // Records which request owns this mood before anything is sent; it is committed
                // only if save succeeds.
                mood.request_id = requestId;
                if (!mood.save())
                    return false;

                db.setTransactionSuccessful();
            } catch (Throwable exception) {
                JBLog.error("ArmstrongTask", "Mood >>> Exception: " + exception.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }

            // Now build our POST content
            if (mood.time_created > 0)
                params.add(new BasicNameValuePair("time_created", Long.toString(mood.time_created)));

            // Falls back to the device's default time zone ID when the mood has none.
            if (mood.details.tz != null)
                params.add(new BasicNameValuePair("tz", mood.details.tz));
            else
                params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));

            params.add(new BasicNameValuePair("sub_type", String.valueOf(mood.sub_type)));
            params.add(new BasicNameValuePair("place_lat", Double.toString(mood.place_lat)));
            params.add(new BasicNameValuePair("place_lon", Double.toString(mood.place_lon)));
            params.add(new BasicNameValuePair("title", mood.title));
            params.add(new BasicNameValuePair("share", String.valueOf(mood.shared)));
            description = NudgeUrl.getMoodUrl();

            apiRequest.setParams(params);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<Mood> res = Response.getBuilder(Mood.class).createFromJson(body);

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                // Retrieve the new moodXid
                if (res == null || res.data == null || res.data.xid.length() == 0) {
                    JBLog.error("ArmstrongTask", "Mood > commit >>> Invalid XID");
                    return false;
                }

                // Get object saved locally
                Mood m = Mood.getBuilder().query(db, moodXid);
                m.delete();

                res.data.save();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            setResult(res.data);
            return true;
        }

    }
}
