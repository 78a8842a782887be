/*
 * Syncs the current user's trends between the server and the local Trend table.
 * GetTrendsFromServer first uses GetMaxTrendFromDb to find the newest time_updated in the bucket
 * and sends it as updated_after, so only newer rows are fetched. It then loads the stored rows
 * through GetTrendsFromDb into a map keyed by date. parseBody merges the fetched trends into that
 * map and rewrites the user's whole bucket in one transaction. Buckets are stored as day counts
 * from rangeToDays.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Trend;
import com.pridarix.up.datamodel.Trends;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrendsRequest {
    
    /**
     * Maps a range letter to a bucket size in days through a chained conditional: 'd' gives 1, 'w'
     * gives 7 and 'x' gives 30.
     */
    public static int rangeToDays(char range) {
        return range ==                       
               'd' ?   1 :
                       range ==   
               'w' ?   7 :     // Default for month or other values
                       30;
    }

    public static class GetTrendsFromServer extends ArmstrongRequest<Map<String, Trend>> {
        /**
         * Read once, at construction; the database helper tasks read the current user again when
         * they run.
         */
        private final String userXid;
        /**
         * Stored trends keyed by date. The map is filled in isProviderAvailable, merged with
         * fetched rows in parseBody, and returned as the result.
         */
        private Map<String, Trend> trends;
        /**
         * Bucket size in days, used as the Trend table's bucket value; it stays 0 until
         * setTrendRange is called.
         */
        private int bucket;

        public GetTrendsFromServer(final Context context, final ArmstrongTask.OnTaskResultListener<Map<String, Trend>> listener) {
            super(context, 0, listener);
            userXid = User.getCurrent().xid;
            // setTrendRange appends the '?' query and isProviderAvailable extends it with
            // '&updated_after', so setTrendRange is expected to run before the request does.
            description = NudgeUrl.getTrendsUrl(userXid);
        }
        
        /**
         * Each call appends to description and nothing resets it. For example, setTrendRange(E,
         * 'd', 'w', 4) appends "?end_date=E&range=w&range_duration=4&bucket_size=d" and sets
         * bucket to 1.
         */
        public void setTrendRange(String dateEnd, char bucket, char range, int rangeSize){
            // Set request url
            String args = String.format(Locale.US,
                                         "?end_date=%s&range=%c&range_duration=%d&bucket_size=%c",
                                         dateEnd,
                                         range,
                                         rangeSize,
                                         bucket
                            );
            description += args;
            this.bucket = rangeToDays(bucket);
        }

        @Override
        protected boolean isProviderAvailable() {            
            if (super.isProviderAvailable()) {
                // Get last update time from db, modify request URL arguments accordingly
                GetMaxTrendFromDb gMaxTrend = new GetMaxTrendFromDb(context,
                                                                    bucket,
                                                                    "time_updated",
                                                                    null);
                gMaxTrend.run();
                Trend trend = gMaxTrend.getResult();
                // With no stored row, the lookup yields no trend and the full range is fetched; a
                // stored time_updated of 1700 appends "&updated_after=1700".
                if (trend != null && trend.time_updated > 0L){
                    String timeQuery = String.format(Locale.US, "&updated_after=%d", trend.time_updated);
                    description += timeQuery;
                }
                
                // Set up the trends map for insert operation later
                GetTrendsFromDb gdb = new GetTrendsFromDb(context, bucket, null);
                gdb.run();
                // This may be null if the query returned null; parseBody then starts from an empty
                // map.
                trends =  gdb.getResult();
                
                apiRequest.setUrl(description).setMethod("GET");
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        protected boolean parseBody(String body) {
            if (body == null) {
                return false;
            } else {                
                final Response<Trends> response = Response.getBuilder(Trends.class).createFromJson(body);

                if (response != null && response.data != null) {
                    if (trends == null){
                        trends = new HashMap<String, Trend>();  // Unlikely but just in case . . .
                    }
                    
                    // An empty data array skips the database write, but the stored map is still
                    // returned as the result.
                    if (response.data.data !=null && response.data.data.length > 0){
                        // Update trends
                        for (Trend t : response.data.data){
                            t.bucket = bucket;
                            t.user_xid = userXid;
                            // Each fetched row is stamped with the server's meta.time, which the
                            // next sync reads back through GetMaxTrendFromDb as updated_after.
                            t.time_updated = response.meta.time; // Use server time
                            // Because the map is keyed by date, a fetched trend replaces the
                            // stored one for the same date.
                            trends.put(t.date, t);
                        }
                        
                        Collection <Trend> values = trends.values();
                        Trend[] trendToSave = values.toArray(new Trend[values.size()]);
                        
                        // The argument order matches the bucket-then-user_xid placeholders of the
                        // delete clause.
                        String[] selectionArgs = new String[] {
                                Integer.toString(bucket),
                                userXid
                        };
                        SQLiteDatabase db = ArmstrongProvider.getDatabase();
                        db.beginTransaction();
                        try {
                            // Delete and insert share one transaction; it commits only when the
                            // bulk insert reports success, and rolls back otherwise.
                            boolean deleted = Trend.builder.delete(db, "bucket = ? AND user_xid = ?", selectionArgs) > 0;
                            // Mark the transaction successful only once
                            if (Trend.builder.insertBulk(db, trendToSave)) {
                                db.setTransactionSuccessful();
                            }
                        } finally {
                            db.endTransaction();
                        }
                    }
                } else {
                    JBLog.error("ArmstrongTask", "TrendsRequest > commit >>> Failed to parse");
                    return false;
                }
                // The merged map is the result even if the database write rolled back.
                setResult(trends);
                return true;
                
            }
        }
    }
    
    /**
     * Loads the current user's stored trends for one bucket into a map keyed by date. The char
     * constructor converts a range letter through rangeToDays, while the int constructor takes a
     * day count as is.
     */
    public static class GetTrendsFromDb extends ArmstrongTask<Map<String, Trend>> {

        private final int bucket;

        public GetTrendsFromDb(Context context, char bucket, ArmstrongTask.OnTaskResultListener<Map<String, Trend>> listener) {
            super(0, listener);
            this.bucket = rangeToDays(bucket); // only day, week or month  
        }
        
        public GetTrendsFromDb(Context context, int bucket, ArmstrongTask.OnTaskResultListener<Map<String, Trend>> listener) {
            super(0, listener);
            this.bucket = bucket; // only day, week or month  
        }

        @Override
        protected boolean execute() {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                final String[] selections = new String[] {
                        User.getCurrent().xid,
                        Integer.toString(bucket)
                };
                final Trend[] tempAry = Trend.builder.query(db, null,
                        "user_xid = ? AND bucket = ?",
                        selections, null, null);
                // A null array fails the task with no result, and an empty array gives an empty
                // map. If two rows share a date, the last one read wins.
                if (tempAry != null) {
                    final Map<String, Trend> map = new HashMap<String, Trend>();
                    for(Trend t : tempAry){
                        map.put(t.date, t);
                    }
                    setResult(map);
                    db.setTransactionSuccessful();
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable e) {
                JBLog.error("ArmstrongTask", "GetTrendsFromDb >>> SQLException: " + e.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }
    
    /** Returns the most recent trend by specified field, for specified bucket size
     */
    public static class GetMaxTrendFromDb extends ArmstrongTask<Trend> {

        private final int bucket;
        private final String orderBy;

        public GetMaxTrendFromDb(Context context, char bucket, String column, ArmstrongTask.OnTaskResultListener<Trend> listener) {
            super(0, listener);
            this.bucket = rangeToDays(bucket); // only day, week or month  
            // column is joined into the ORDER BY text unchanged; "time_updated" becomes
            // "time_updated DESC", so the first row returned is the newest.
            orderBy = column + " DESC";
        }
        
        public GetMaxTrendFromDb(Context context, int bucket, String column, ArmstrongTask.OnTaskResultListener<Trend> listener) {
            super(0, listener);
            this.bucket = bucket;
            orderBy = column + " DESC";
        }

        @Override
        protected boolean execute() {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                final String[] selections = new String[] {
                        User.getCurrent().xid,
                        Integer.toString(bucket)
                };
                final Trend[] tempAry = Trend.builder.query(db, null,
                                                            "user_xid = ? AND bucket = ?",
                                                            selections, orderBy, "1");
                if (tempAry != null && tempAry.length != 0) {
                    final Trend max = tempAry[0];
                    setResult(max);
                    db.setTransactionSuccessful();
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable e) {
                JBLog.error("ArmstrongTask", "GetTrendsFromDb >>> SQLException: " + e.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }
}
