/*
 * Formats epoch-second timestamps in a named time zone and tells the server about the device's
 * zone. formatForTimezone can append a short zone name, which getTimezoneDisplayName returns only
 * when that zone's raw offset differs from the device's. syncTimezone asks the server for the
 * current zone, saves a new Timezone row when the answer is null or differs from the device
 * default, then reports every stored row. saveAndReportTimezone saves and reports without asking
 * first.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.api.TimezoneRequest;
import com.pridarix.up.datamodel.Timezone;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneUtils {

    /**
     * Set just before the request is enqueued and cleared only at the end of handleResult. Until a
     * result is handled, further syncTimezone calls do nothing.
     */
    private static boolean syncInProgress = false;

    private static final  String TAG = "TimezoneUtils";

    public static String formatForTimezone(long time, DateFormat format, String timezone) {
        return formatForTimezone(time, format, timezone, true);
    }
    /**
     * time is in seconds and is multiplied by 1000 for Date. A null timezone uses whatever zone
     * the format already has. Otherwise the caller's DateFormat keeps the zone set here after the
     * call returns.
     */
    public static String formatForTimezone(long time, DateFormat format, String timezone, boolean showTimezoneName) {
        JBLog.debug(TAG, "Formated for Timezone " + timezone);
        Date d = new Date(time * 1000);
        String formattedDate = null;
        if (timezone == null) {
            formattedDate = format.format(d);
        } else {
            format.setTimeZone(TimeZone.getTimeZone(timezone));
            formattedDate = format.format(d);
            if (showTimezoneName) {
                String timezoneName = getTimezoneDisplayName(time, timezone);
                if (timezoneName != null) {
                    formattedDate += String.format(" (%s)", timezoneName);
                }
            }
        }
        return formattedDate;
    }

    public static String getTimezoneDisplayName(long time, String timezone) {
        JBLog.debug(TAG, "Formated for Timezone " + timezone);
        Date d = new Date(time * 1000);
        String displayTimezoneName = null;
        if (timezone != null) {
            TimeZone deviceTimeZone = TimeZone.getDefault();
            TimeZone pridarixTimeZone = TimeZone.getTimeZone(timezone);
            // Only raw offsets are compared, so a zone with the same standard offset as the device
            // gets no name, even if its daylight rules differ.
            if (deviceTimeZone.getRawOffset() != pridarixTimeZone.getRawOffset()) {
                TimeZone tz = TimeZone.getTimeZone(timezone);
                if (tz != null)
                    displayTimezoneName = tz.getDisplayName(pridarixTimeZone.inDaylightTime(d),
                            TimeZone.SHORT);
            }
        }
        return displayTimezoneName;
    }

    public static void syncTimezone(final Context context) {
        if (!syncInProgress) {
            TimezoneRequest.GetCurrentTimezoneRequest req = new TimezoneRequest.GetCurrentTimezoneRequest(context, new TaskHandler<String>(context) {

                @Override
                public void handleResult(String result, ArmstrongTask<String> task) {
                    final TimeZone defaultTimezone = TimeZone.getDefault();
                    // A null reply counts as a mismatch, so the device zone is saved with the
                    // current time in seconds.
                    if (result == null || !result.equals(defaultTimezone.getID())) {
                        Timezone tz = new Timezone();
                        tz.tz = defaultTimezone.getID();
                        tz.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                        tz.save();
                    }
                    // Reporting runs whether or not a row was just saved, and it happens before
                    // the flag is cleared.
                    reportStoredTimezones(context);
                    syncInProgress = false;
                }
            });
            syncInProgress = true;
            req.enqueue();
        }
    }

    public static void saveAndReportTimezone(final Context context) {
        final TimeZone defaultTimezone = TimeZone.getDefault();
        Timezone tz = new Timezone();
        tz.tz = defaultTimezone.getID();
        tz.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        tz.save();
        reportStoredTimezones(context);
    }

    /**
     * Reads all Timezone rows inside a transaction that is marked successful only if the query
     * succeeds. On SQLiteException the error is logged, the list stays null and nothing is
     * reported. Otherwise every stored row is reported again, each as its own request with no
     * listener.
     */
    private static void reportStoredTimezones(final Context context) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        List<Timezone> saveTimezones = null;
        try {
            saveTimezones = Timezone.builder.queryAsList(db, null, null, null, null, null);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            JBLog.error(TAG,e.getMessage());
        } finally {
            db.endTransaction();
        }

        if (saveTimezones == null) {
            return;
        }
        for (Timezone tz : saveTimezones) {
            TimezoneRequest.ReportTimezoneRequest reportRequest = new TimezoneRequest.ReportTimezoneRequest(context, tz, null);
            reportRequest.enqueue();
        }
    }
}
