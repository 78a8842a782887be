/*
 * Holds two requests against the timezone endpoint: one GETs the server's current timezone string,
 * and the other POSTs a locally stored Timezone record and then deletes that row. The report
 * request writes its own request id onto the record and saves it before building the POST, which
 * ties the row to this request. When a reply body arrives, parseBody removes the row by id inside
 * a database transaction.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Timezone;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimezoneRequest {

    public static class GetCurrentTimezoneRequest extends ArmstrongRequest<String> {
        private static final String TAG = "armstrong.GetCurrentTimezoneRequest";
        
        public GetCurrentTimezoneRequest(Context context, TaskHandler<String> _handler) {
            super(context, 0, _handler);
        }

        @Override
        protected boolean isProviderAvailable() {
            // The request is set up whatever the provider check returns
            super.isProviderAvailable();
            description = NudgeUrl.getTimezoneUrl();
            JBLog.debug(TAG, "uri = " + description.toString());
            apiRequest.setUrl(description).setMethod("GET");
            // Returns true even when the base provider check fails.
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            JSONObject json;
            
            // tz stays null when the body is null, is not JSON, or has no data array, or when that
            // array is empty; the task still returns true with a null result.
            String tz = null;

            if (body != null){
                try {
                    json = new JSONObject(body);
                    JSONArray data = json.getJSONArray("data");
                    if (data !=null && data.length() > 0){
                        // Only the first entry of the data array is read; any later entries are
                        // ignored.
                        tz = data.getJSONObject(0).getString("tz");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setResult(tz);
            return true;
        }
        
    }
    
    
    public static class ReportTimezoneRequest extends ArmstrongRequest<Object> {
        private static final String TAG = "armstrong.ReportTimezoneRequest";
        
        private Timezone timezone;
        
        public ReportTimezoneRequest(Context context, Timezone _timezone, TaskHandler<Object> _handler) {
            // The record's stored request_id goes to the base class, so _timezone must not be
            // null.
            super(context, _timezone.request_id, _handler);
            timezone = _timezone;
        }

        @Override
        protected boolean isProviderAvailable() {
            // The request is set up whatever the provider check returns
            super.isProviderAvailable();
            // Overwrites the record's request_id with this request's id and saves it before the
            // POST is built, so the stored row matches the request now being sent.
            timezone.request_id = this.requestId;
            timezone.save();
            
            description = NudgeUrl.getTimezoneUrl();
            JBLog.debug(TAG, "uri = " + description.toString());
            String tz = timezone.tz;
            String timeStamp = timezone.timeStamp;
            // tz and time are sent as POST parameters, taken unchanged from the record's fields.
            List <NameValuePair> parameters = new ArrayList <NameValuePair>();
            parameters.add(new BasicNameValuePair("tz", tz));
            parameters.add(new BasicNameValuePair("time", timeStamp));
            apiRequest.setUrl(description).setMethod("POST").setParams(parameters);
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // Any non-null body counts as success and triggers the row delete. The body itself
            // becomes the result, and true is returned even when the body is null.
            if (body != null){
                // Success updating the server, tell the DB
                startThreading();
            }
            setResult(body);
            return true;
        }
        
        private void startThreading(){
            if (timezone != null) {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                try {
                    // The transaction commits only if deleting by id removed at least one row;
                    // otherwise endTransaction rolls it back.
                    if (Timezone.builder.delete(db, timezone.id) > 0) {
                        JBLog.debug(TAG, "Timezone deleted using id");
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
            }
        }        
    }

}
