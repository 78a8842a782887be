/*
 * Works with the heart-rate endpoints and the local heart-rate table. Two GET requests fetch
 * readings for a date range, capped at pageSize items, and save each returned item. One of them
 * returns only the insights; the other also caches readings and insights through HeartHealthUtils
 * and returns the whole payload. GetHeartRatesFromDb reads the current user's stored readings for
 * a recent window inside a transaction and caches them. PostOnDemandHeartRateRequest posts a
 * single on-demand reading with optional confidence estimates and records a system event once the
 * server answers with data.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.HeartRateConfidenceReading;
import com.pridarix.up.datamodel.HeartRates;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HeartRatesRequest {

    public static class GetAllHeartRatesLogged extends ArmstrongRequest<Score.InsightItem[]> {
        /**
         * The constructor copies this into limit, which is sent as the URL's limit value; nothing
         * in this class asks for a second page.
         */
        public static final int pageSize = 1000;
        private String startDate;
        private String endDate;
        private int limit;

        public GetAllHeartRatesLogged(Context context, String startDate, String endDate,
                                OnTaskResultListener<Score.InsightItem[]> resultListener) {
            super(context, 0, resultListener);
            this.startDate = startDate;
            this.endDate = endDate;
            this.limit = pageSize;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            // Dates go to NudgeUrl as given; the superclass check runs first, and only then is the
            // shared apiRequest set to a GET with retries disabled.
            description = NudgeUrl.getHeartRatesUrl(startDate, endDate, String.valueOf(limit));
            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            Response<HeartRates> result = Response.getBuilder(HeartRates.class).createFromJson(response);
            // A missing, error or null-data response fails the parse before anything is saved.
            if (result == null || result.isError() || result.isNull()) {
                return false;
            }

            // save each item
            HeartRatesItem[] items = result.data.items;
            // Null entries are skipped; every other item is saved before the result is set, so
            // stored readings exist even if the caller only uses the insights.
            for (HeartRatesItem item : items) {
                if (item != null) {
                    item.save();
                }
            }

            // The result is the insight array, or null when the payload has no info block.
            Score.InsightItem[] insight = result.data.info != null ? result.data.info.insight : null;
            setResult(insight);

            return true;
        }
    }

    public static class GetHeartRatesFromServer extends ArmstrongRequest<HeartRates> {
        public static final int pageSize = 1000;
        private String startDate;
        private String endDate;
        private int limit;

        public GetHeartRatesFromServer(Context context, String startDate, String endDate,
                                       OnTaskResultListener<HeartRates> resultListener) {
            super(context, 0, resultListener);
            this.startDate = startDate;
            this.endDate = endDate;
            this.limit = pageSize;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getHeartRatesUrl(startDate, endDate, String.valueOf(limit));
            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            // Same checks and saving as GetAllHeartRatesLogged, but the items and any insights are
            // also pushed into the HeartHealthUtils cache; insights are cached only when an info
            // block is present.
            Response<HeartRates> result = Response.getBuilder(HeartRates.class).createFromJson(response);
            if (result == null || result.isError() || result.isNull()) {
                return false;
            }
            // save each item
            HeartRatesItem[] items = result.data.items;
            for (HeartRatesItem item : items) {
                if (item != null) {
                    item.save();
                }
            }
            HeartHealthUtils.cacheHeartRates(result.data.items);
            if (result.data.info != null) {
                HeartHealthUtils.cacheInsights(result.data.info.insight);
            }
            setResult(result.data);

            return true;
        }
    }

    public static class GetHeartRatesFromDb extends ArmstrongTask<HeartRatesItem[]> {

        /**
         * Width of the look-back window, handed to TimeUtils.getStartTime to get the query's lower
         * bound.
         */
        private final int hours;

        public GetHeartRatesFromDb(int hours, OnTaskResultListener<HeartRatesItem[]> resultListener) {
            super(0, resultListener);
            this.hours = hours;
        }

        @Override
        protected boolean execute() {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // The query and caching run inside a transaction; setTransactionSuccessful is reached
            // only after the result has been set.
            db.beginTransaction();
            try {
                long startTime = TimeUtils.getStartTime(hours);
                // The upper bound is the current time in whole seconds; integer division drops the
                // milliseconds, so 12,345 ms gives 12.
                long endTime = Calendar.getInstance().getTimeInMillis() / 1000L;
                // Both bounds are inclusive; rows without an xid and rows of other users are
                // excluded, and results come back oldest first by time_created.
                String selection = "user_xid = ? and xid is not null and time_created >= ? and time_created <= ?";
                String[] selectionArgs = new String[]{Utils.getUserXid(), String.valueOf(startTime), String.valueOf(endTime)};
                String sortOrder = "time_created";
                HeartRatesItem[] results = HeartRatesItem.builder.query(db, null, selection, selectionArgs, sortOrder, null);
                // A null query result returns false; the finally block still ends the transaction
                // without it being marked successful.
                if (results == null) {
                    return false;
                }
                // Each row fills its fields from its stored JSON before the array is cached and
                // returned.
                for (HeartRatesItem item : results) {
                    item.loadFromJson();
                }
                HeartHealthUtils.cacheHeartRates(results);
                setResult(results);

                // Any throwable above is logged. The transaction then ends unmarked,
                // and execute() returns false.
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                JBLog.error("ArmstrongTask", "GetHeartRatesFromDb >>> SQLException: " + e.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }

            return true;
        }
    }

    public static class PostOnDemandHeartRateRequest extends ArmstrongRequest<HeartRatesItem.HrTick> {
        private String deviceId;
        private int heartRate;
        private long timestamp;
        /**
         * Captured from the device's default zone when the request object is built, not when it is
         * sent.
         */
        private String timeZone = TimeZone.getDefault().getID();
        /**
         * Holds the serialized confidence readings between configuring the request and parsing the
         * reply, where it goes into the system event.
         */
        private String estimatesJson = null;
        private List<HeartRateConfidenceReading> confidenceReadings;
        private int bandType;
        private String firmwareVersion;

        public PostOnDemandHeartRateRequest(Context context, String deviceId, int heartRate, long timestamp, int bandType, String firmwareVersion,
                                            List<HeartRateConfidenceReading> confidenceReadings, OnTaskResultListener<HeartRatesItem.HrTick> resultListener) {
            super(context, 0, resultListener);
            this.deviceId = deviceId;
            this.heartRate = heartRate;
            this.timestamp = timestamp;
            this.bandType = bandType;
            this.firmwareVersion = firmwareVersion;
            this.confidenceReadings = confidenceReadings;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            List<NameValuePair> postValues = new ArrayList<NameValuePair>();
            // The six debug lines are built only when logging is enabled, so their string
            // concatenation is skipped otherwise.
            if (JBLog.isEnabled()) {
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, hr:" + heartRate);
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, tz:" + timeZone);
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, time:" + timestamp);
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, band_type:" + bandType);
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, bid:" + deviceId);
                JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, fw_version:" + firmwareVersion);
            }

            // Reset on every configuration so a JSON string from an earlier run cannot be reported
            // when there are no readings this time.
            estimatesJson = null;
            // Estimates are added only for a non-empty list; if Jackson fails to serialize them,
            // the error is logged, the estimates field is left out and configuration still returns
            // true.
            if (confidenceReadings != null && confidenceReadings.size() > 0) {
                ObjectMapper m = new ObjectMapper();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    m.writeValue(os, confidenceReadings);
                    JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server, estimates:" + os.toString());
                    estimatesJson = os.toString();
                    postValues.add(new BasicNameValuePair("estimates", os.toString()));
                } catch (IOException e1) {
                    JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR post to server error:" + Log.getStackTraceString(e1));
                }

            }

            postValues.add(new BasicNameValuePair("bid", deviceId));
            postValues.add(new BasicNameValuePair("hr", String.valueOf(heartRate)));
            postValues.add(new BasicNameValuePair("time", String.valueOf(timestamp)));
            postValues.add(new BasicNameValuePair("tz", timeZone));
            postValues.add(new BasicNameValuePair("band_type", String.valueOf(bandType)));
            postValues.add(new BasicNameValuePair("fw_version", firmwareVersion));
            description = NudgeUrl.getOnDemandHrUrl();
            apiRequest.withPostParams(postValues);
            apiRequest.withUrl(description);
            apiRequest.withMethod("POST");
            apiRequest.disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String response) {
            // Fails on a missing, error or null-data response; otherwise a system event records
            // the posted rate, timestamp and estimates JSON (null if none were sent), and the
            // returned tick becomes the result.
            JBLog.debug("ArmstrongTask", "<Heart Rate> ODHR: response from odhr post:" + response.toString());
            Response<HeartRatesItem.HrTick> result = Response.getBuilder(HeartRatesItem.HrTick.class).createFromJson(response);
            if (result == null || result.isError() || result.isNull()) {
                return false;
            }

            SystemEvent.newOdhrReading(heartRate, timestamp, estimatesJson );
            setResult(result.data);

            return true;
        }

    }

}
