/*
 * Decides per calibration type whether to upload, using run counters kept in the default shared
 * preferences, and builds a JSON record of the given bytes plus device details. Each upload is
 * first written to a file in the app's files directory and then queued as a request;
 * UploadResponseHandler deletes that file when the reply contains "ok". The preferences and
 * request queue are static and created on first use.
 */
package galmerio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationUploader {
    private static final Logger LOG = Logger.forClass(CalibrationUploader.class);

    private final static String uploadURL = "https://api.stage.activity-service.example/ae/s/";

    private static SharedPreferences  prefs  = null;

    private static RequestQueue queue = null;

    private CalibrationUploader() {}

    /**
     * Serialized by Gson, so field names become the JSON keys; type holds the enum constant's
     * name.
     */
    public static class CalibrationRecord {
        int    timestamp;
        int    version;
        String type;
        Map    params;
        byte[] data;

        CalibrationRecord(int timestamp, int version, CalibrationType type, Map params, byte[] data) {
            super();
            this.timestamp = timestamp;
            this.version = version;
            this.type = type.name();
            this.params = params;
            this.data = data;
        }
    }

    public enum CalibrationType {
        INITIAL_CAL,
        INDOOR_CAL,
        OUTDOOR_CAL,
        NEW_ENGINE_VER,
        NEW_OS_VER,
    }

    /**
     * Non-calibration types upload on every call. INITIAL_CAL sets both run counts to 1 and always
     * uploads, since 1 matches the starting nextRequiredCalCount. INDOOR_CAL and OUTDOOR_CAL bump
     * their own count and upload only when it equals the stored next count, which defaults to 3
     * indoors and 10 outdoors.
     */
    public static void upload(String version, CalibrationType type, byte[] data) {
        boolean isCalibration = type == CalibrationType.OUTDOOR_CAL || type == CalibrationType.INDOOR_CAL
                                || type == CalibrationType.INITIAL_CAL;

        boolean isInitialCal = false;
        boolean isRunCompleted = false;
        int completedRunCount = 0;
        int nextRequiredCalCount = 1;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        }
        SharedPreferences.Editor ed = prefs.edit();

        if (isCalibration) {
            isInitialCal = type == CalibrationType.INITIAL_CAL;
            isRunCompleted = type == CalibrationType.OUTDOOR_CAL;
            if (isInitialCal) {
                ed.putInt("calibrationCountIndoor", 1);
                ed.putInt("calibrationCountOutdoor", 1);
                completedRunCount = 1;
            } else {
                String calCountKey = isRunCompleted ? "calibrationCountOutdoor" : "calibrationCountIndoor";
                completedRunCount = prefs.getInt(calCountKey, 0) + 1;
                ed.putInt(calCountKey, completedRunCount);

                String calNextKey = isRunCompleted ? "uploadNextOutdoorCount" : "uploadNextIndoorCount";
                int calNextDefault = isRunCompleted ? 10 : 3;
                nextRequiredCalCount = prefs.getInt(calNextKey, calNextDefault);
            }
        }

        // Example: after INITIAL_CAL the indoor count is 1 and its next count 4, so the third
        // INDOOR_CAL after it uploads and moves the next count to 7.
        if (!isCalibration || (isCalibration && completedRunCount == nextRequiredCalCount)) {

            Context context = AppContext.getContext();
            ApplicationInfo appInfo = context.getApplicationInfo();

            Map paramsMap = buildPayload(version);

            if (isCalibration) {
                // increase required run count by (10 if outdoor, 3 if indoor)
                if (isInitialCal) {
                    ed.putInt("uploadNextIndoorCount", completedRunCount + 3);
                    ed.putInt("uploadNextOutdoorCount", completedRunCount + 10);
                } else {
                    String nextCalKey = isRunCompleted ? "uploadNextOutdoorCount" : "uploadNextIndoorCount";
                    int nextCalVal = isRunCompleted ? (completedRunCount + 10) : (completedRunCount + 3);
                    ed.putInt(nextCalKey, nextCalVal);
                }
            }

            // If building the JSON throws, json stays null and both saveToFile and sendUpload do
            // nothing, though the counters still advance.
            String json = null;
            try {

                // The timestamp is whole seconds since the epoch, truncated to int; 1 is the
                // record format version.
                CalibrationRecord record =
                                           new CalibrationRecord(
                                                                 (int) (System.currentTimeMillis() * 0.001),
                                                                 1,             // version
                                                                 type,
                                                                 paramsMap,
                                                                 data);

                GsonBuilder gb = new GsonBuilder();
                json = gb.create().toJson(record);

            } catch (Throwable e) {
                // ignored, nothing is uploaded
            }
            saveToFile(json);

            sendUpload(json);

        }

        // Counters are committed on every call, whether or not anything was uploaded.
        ed.commit();

    }

    /**
     * Creates the queue on the first call even when json is null; any failure building the request
     * is swallowed and nothing is queued.
     */
    private static void sendUpload(String json) {
        if (queue == null) {
            queue = RequestQueueFactory.newRequestQueue(AppContext.getContext());
        }
        if (json != null) {
            try {
                JsonObjectRequest req =
                                        new JsonObjectRequest(
                                                              uploadURL,
                                                              new JSONObject(json),
                                                              new UploadResponseHandler(),
                                                              new UploadErrorHandler());
                req.setBackoffPolicy(new BackoffPolicy(20 * 1000, 3 * 180, 1f));
                queue.add(req);
            } catch (JSONException e) {
                // ignored
            } catch (Exception e) {
                // ignored
            }
        }

    }

    /**
     * Device and app identifiers sent as params with each record.
     */
    private static Map buildPayload(String aeVersion) {
        Context context = AppContext.getContext();
        ContentResolver cr = context.getContentResolver();
        ApplicationInfo appInfo = context.getApplicationInfo();

        Map paramsMap = new HashMap();
        paramsMap.put("activityEngineVersion", aeVersion);
        paramsMap.put("deviceID", Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID));
        paramsMap.put("model", android.os.Build.MODEL);
        paramsMap.put("platformOS", "Android");
        paramsMap.put("releaseVersion", android.os.Build.VERSION.RELEASE);
        paramsMap.put("sdkVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
        paramsMap.put("applicationPackage", appInfo.packageName);
        return paramsMap;
    }

    /**
     * FileWriter without append replaces the one calibrationUploadPkg file, so only the latest
     * package is kept; write errors are swallowed.
     */
    private static void saveToFile(String json) {
        if (json != null) {
            String pkgPath =
                             AppContext.getContext().getFilesDir().getAbsolutePath()
                                                 + File.separator
                                                 + "calibrationUploadPkg";

            try {
                File file = new File(pkgPath);
                Writer output;
                output = new BufferedWriter(new FileWriter(file));
                output.write(json);
                output.close();
            } catch (IOException e) {
                // ignored
            } catch (Exception e) {
                // ignored
            }
        }

    }

    /**
     * Called by UploadResponseHandler on an "ok" reply; does nothing when the file is absent.
     */
    static void deleteSavedFile() {
        String pkgPath =
                         AppContext.getContext().getFilesDir().getAbsolutePath()
                                             + File.separator + "calibrationUploadPkg";
        File file = new File(pkgPath);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

}
