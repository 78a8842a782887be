/*
 * Shared static helpers for the heart-rate screens. They turn yyyyMMdd day keys and epoch times
 * into display labels, start and cancel on-demand heart-rate readings on the current band, pick a
 * color for an average rate, thin recorded ticks to ten-minute samples, and hold two in-memory
 * caches. The caches are filled by cacheHeartRates and cacheInsights and read back until
 * clearCaches empties them. Cancel timing is split between saveOdhrCancelStart, which stores a
 * start time in app preferences, and finishOdhrCancel, which reports the elapsed seconds and
 * removes it, so the start must be saved first.
 */
package com.pridarix.up.heartrates;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.HeartRatesRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.HeartRates;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class HeartHealthUtils {

    public static final String EXERCISE_EFFECTS_URL = "http://www.nytimes.com/health/guides/specialtopic/physical-activity/exercise's-effects-on-the-heart.html";
    public static final String DATE_KEY_FORMAT = "yyyyMMdd";
    public static final String DATE_FORMAT_MEDIUM = "MMM d, yyyy";
    public static final String DATE_FORMAT_MONTH_DAY = "MMMM d";
    public static final String DATE_FORMAT_WEEKDAY_DAY = "EEE, MMM d";
    public static final int SLOTS_PER_HOUR = 30;
    public static final int SLOTS_PER_DAY = 144;
    public static final int SLOTS_PER_TWO_DAYS = 48;
    public static final int HALF_HOUR_MINUTES = 30;
    public static final String TIME_FORMAT = "h:mm a";

    public static final int LOW_HEART_RATE = 75;
    public static final int HIGH_HEART_RATE = 150;


    private static final String LOG_TAG = "com.pridarix.up.heartrates";

    public static final String LOW_HEART_RATE_COLOR = "#F34675";

    public static final int COLOR_RED_BASE = 243;
    public static final int COLOR_GREEN_BASE = 70;
    public static final int COLOR_RED_RANGE = COLOR_RED_BASE - 126;
    public static final String HIGH_HEART_RATE_COLOR = "#FFA43E";
    public static final int COLOR_CHANNEL_MAX = 255;
    public static final int COLOR_BLUE_RANGE = COLOR_CHANNEL_MAX - 91;

    public static final int COLOR_BLUE_BASE = 62;

    // While set, cancelCurrentHeartRate() sends no cancel to the band
    public static boolean odhrCancelling = false;

    // Moves the time forward to a ten-minute slot
    @NonNull
    public static Calendar getNextTenMinuteSlot(long timeInSeconds) {
        int currentHour;
        int currentMinute;
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(timeInSeconds * 1000);

        // Calendar.HOUR is the 12-hour field, so rolling from 11 to 12 relies on the lenient
        // calendar carrying into the next half of the day.
        currentHour = c.get(Calendar.HOUR);
        currentMinute = c.get(Calendar.MINUTE);

        boolean roll = false;
        int minInTenMinutes = 0;
        // Minutes 50 through 59 go to the top of the next hour with seconds cleared, so minute 50
        // itself also moves forward: 9:50 becomes 10:00.
        if (currentMinute >= 50) {
            // if current minute is 50 or greater, roll over to the next hour
            roll = true;
        } else {
            minInTenMinutes = currentMinute % 10;
        }

        if (roll) {
            c.set(Calendar.HOUR, currentHour + 1);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

        } else {
            // Other minutes move up to the next multiple of ten and keep their seconds: 9:23:45
            // has remainder 3 and becomes 9:30:45, while 9:40 is returned unchanged.
            c.add(Calendar.MINUTE, minInTenMinutes > 0 ? 10 - minInTenMinutes : 0);
        }
        return c;
    }

    // Request the heart rate from band OnDemand HeartRate service
    public static void requestCurrentHeartRate(String caller) {
        // A request is sent only when a current band exists, reports heart-rate support and has no
        // reading already pending, so repeated calls do not stack requests; caller only labels the
        // log line.
        BandManager bandManager = BandManager.getInstance();
        JBand band = bandManager.getCurrentBand();
        if (band != null) {
            if (band.getCapabilities().supportsHeartRate()) {
                if (!band.isHeartRateRequestPending()) {
                    JBLog.debug(LOG_TAG, "<Heart Rate> ODHR: calling getCurrentHeartRate(), " + caller);
                    band.getCurrentHeartRate();
                }
            }
        }
    }

    // Cancel the pending OnDemand HeartRate request on the band
    public static void cancelCurrentHeartRate(String caller) {
        // The cancel is sent only when a band exists, supports heart rate and has a request
        // pending, so calling this with nothing pending does nothing.
        BandManager bandManager = BandManager.getInstance();
        JBand band = bandManager.getCurrentBand();

        if(!odhrCancelling){
            if (band != null) {
                if (band.getCapabilities().supportsHeartRate()) {
                    if (band.isHeartRateRequestPending()) {
                        JBLog.debug(LOG_TAG, "<Heart Rate> ODHR: calling cancelGetHeartRate(), " + caller);
                        band.cancelGetHeartRate();
                    }
                }
            }
        }
    }

    // Shows the heart rate help dialog, closed by tapping it
    public static void showHeartRateHelpDialog(Context context) {

        // Final so the click listener below can dismiss it.
        final Dialog dialog;

        dialog = new Dialog(context, R.style.cf);
        View v = WidgetUtil.inflateWithFont(context, R.layout.dd, null);
        dialog.setContentView(v);


        // A click anywhere on this RelativeLayout of the inflated layout closes the dialog.
        RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.ps);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Today's key in the device's default time zone, in the yyyyMMdd form that the other helpers
     * parse.
     */
    public static String getTodayDateKey() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat  df = new SimpleDateFormat(DATE_KEY_FORMAT);
        return df.format(c.getTime());
    }

    /**
     * Steps back whole calendar days from now in the default zone and formats with the caller's
     * pattern; a negative days value gives a future date.
     */
    public static String getDateKeyDaysAgo(int days, String dateFormat) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(c.getTime());
    }

    /**
     * Parses the key in the default zone and reformats it in medium style; returns null after
     * printing the stack trace when the key does not parse.
     */
    public static String formatDateMedium(String date, String tzName) {
        String dateString = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_KEY_FORMAT);
            Date d = sdf.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_MEDIUM);
            dateString = formatter.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Parses the key as midnight in tz, then formats that instant in tz. Returns null if the key
     * does not parse.
     */
    public static String formatMonthDay(String date, String tzName) {
        String dateString = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_KEY_FORMAT);
            sdf.setTimeZone(tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault());
            Date d = sdf.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            TimeZone tz;
            if (tzName != null) {
                tz = TimeZone.getTimeZone(tzName);
            } else {
                tz = TimeZone.getDefault();
            }
            c.setTimeZone(tz);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_MONTH_DAY);
            formatter.setTimeZone(tz);
            dateString = formatter.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Parses and formats in the same zone (tzName, or the device default when null), so the
     * weekday and day shown belong to the key's own calendar day whatever zone the device is in;
     * null if the key does not parse.
     */
    public static String formatWeekdayDate(String date, String tzName) {
        String dateString = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_KEY_FORMAT);
            sdf.setTimeZone(tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault());
            Date d = sdf.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            TimeZone tz;
            if (tzName != null) {
                tz = TimeZone.getTimeZone(tzName);
            } else {
                tz = TimeZone.getDefault();
            }
            c.setTimeZone(tz);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_WEEKDAY_DAY);
            formatter.setTimeZone(tz);
            dateString = formatter.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }


    /**
     * Adds one calendar day in the zone used for parsing, so month and year ends roll over and a
     * day with a clock change still yields the following key; null if the key does not parse.
     */
    public static String getNextDayKey(String dateKey, String tzName) {
        String dateString = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_KEY_FORMAT);
            sdf.setTimeZone(tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault());
            Date d = sdf.parse(dateKey);

            Calendar c = Calendar.getInstance(sdf.getTimeZone());
            c.setTime(d);
            c.add(Calendar.DAY_OF_YEAR, 1);
            TimeZone tz;
            if (tzName != null) {
                tz = TimeZone.getTimeZone(tzName);
            } else {
                tz = TimeZone.getDefault();
            }
            c.setTimeZone(tz);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_KEY_FORMAT);
            formatter.setTimeZone(tz);
            dateString = formatter.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Offsets 0 and 1 use fixed string resources; any other offset formats today minus that many
     * days as a short month and two-digit day, and every label is upper-cased.
     */
    public static String getDayLabel(Context context, int daysAgo) {

        String dayLabel;
        if (daysAgo == 0) {
            dayLabel = context.getString(R.string.eT);
        } else if (daysAgo == 1) {
            dayLabel = context.getString(R.string.eU);
        } else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -daysAgo);

            SimpleDateFormat df = new SimpleDateFormat("MMM dd");
            dayLabel = df.format(c.getTime());
        }

        return dayLabel.toUpperCase();
    }
    /**
     * Counts whole local calendar days between the time and now in the default zone, so any time
     * yesterday gives 1 regardless of hours elapsed; a future time gives a negative count and so a
     * formatted date.
     */
    public static String getDayLabelForTime(Context context, long epochMillis) {
        LocalDate day =   new DateTime(epochMillis).toLocalDate();
        LocalDate today = DateTime.now().toLocalDate();

        int dayBack = Days.daysBetween(day, today).getDays();
        return getDayLabel(context, dayBack);
    }


    /**
     * Rounds half up to the nearest multiple: (17, 5) gives 15, (18, 5) gives 20, (12.5, 5) gives
     * 15 and (-7.5, 5) gives -5.
     */
    public static int roundToMultiple(double number, int denominator) {
        return (int) (denominator * Math.floor((number/denominator)+0.5));
    }

    // Relative time if today, clock time if on the given date, else relative time
    public static String formatTimeOrDay(Context context, long epochSeconds, String todayDate) {

        // Any exception thrown below is swallowed, leaving the result null.
        String timeString = null;
        try {
            // Get the Date
            String dateString = UserEventsSync.getDateForTime(epochSeconds);

            // Keys are compared ignoring case, and todayDate is checked only after the match
            // against UserEventsSync.getDatefordaysback(0) has failed.
            if (UserEventsSync.getDatefordaysback(0).equalsIgnoreCase(dateString)) {
                timeString = ActivityUtil.getRelativeTimeString(context, epochSeconds, "");
            } else if (dateString.equalsIgnoreCase(todayDate)) {
                timeString = DateFormat.getTimeFormat(context).format(epochSeconds * 1000);
            } else {
                timeString = ActivityUtil.getRelativeTimeString(context, epochSeconds, "");
            }


        } catch (Exception e) { }

        return timeString;
    }

    public static boolean isSameDay(Context context, long epochSeconds, String todayDate) {

        // False both when the keys differ and when computing the key throws.
        boolean isSameDay = false;
        try {
            // Get the Date
            String dateString = UserEventsSync.getDateForTime(epochSeconds);
            isSameDay = dateString.equalsIgnoreCase(todayDate);

        } catch (Exception e) { }

        return isSameDay;
    }

    /**
     * Formats str1 and str2 into the string resource, then parses the result as HTML, so tags in
     * either the resource or the arguments become styled spans.
     */
    public static Spanned formatHtmlString(Context context, String str1, String str2){
        String formattedString = context.getString(R.string.cj, str1, str2);

        return Html.fromHtml(formattedString);
    }


    /**
     * Same parse-and-format-in-one-zone steps as formatWeekdayDate, with an abbreviated month and
     * an unpadded day; null if the key does not parse.
     */
    public static String formatShortMonthDay(String date, String tzName) {
        String dateString = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_KEY_FORMAT);
            sdf.setTimeZone(tzName != null ? TimeZone.getTimeZone(tzName) : TimeZone.getDefault());
            Date d = sdf.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            TimeZone tz;
            if (tzName != null) {
                tz = TimeZone.getTimeZone(tzName);
            } else {
                tz = TimeZone.getDefault();
            }
            c.setTimeZone(tz);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
            formatter.setTimeZone(tz);
            dateString = formatter.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    // 10 minutes increments
    public static List<HrTick> sampleTicksEvery10Min(List<HrTick> allTicks, long startTime, long endTime) {

        // Targets are every 600 seconds from startTime up to endTime, plus endTime once the next
        // step would pass it: start 0 and end 1000 give 0, 600 and 1000.
        final int SLOT_TIME_INC = 10 * 60;

        long slot = startTime;
        List<Long> desiredTicks = new ArrayList<>();
        while (slot <= endTime) {
            desiredTicks.add(slot);
            slot += SLOT_TIME_INC;
            if (slot > endTime) {
                desiredTicks.add(endTime);
            }
        }

        List<HrTick> ticks = new ArrayList<>();
        // Each target takes an exact time match, else the tick before the first later tick, else
        // the first tick when even that one is later. This is the latest earlier tick only if
        // allTicks is in ascending time order. A target later than every tick adds nothing, an
        // empty allTicks gives an empty result, and each target rescans from the first tick.
        for (int i = 0; i < desiredTicks.size(); i++) {
            for (int x = 0; x < allTicks.size(); x++) {
                if (allTicks.get(x).time == desiredTicks.get(i)) {
                    ticks.add(allTicks.get(x));
                    break;
                } else if (allTicks.get(x).time > desiredTicks.get(i)) {
                    if (x == 0) {
                        ticks.add(allTicks.get(x));
                    } else {
                        ticks.add(allTicks.get(x-1));
                    }
                    break;
                }
            }
        }

        return ticks;

    }

// ODHR cancel tracking
    public static void finishOdhrCancel(boolean completed) {

        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        // Stored as epoch seconds by saveOdhrCancelStart; the default 0 means no cancel is being
        // timed, so nothing is reported.
        long cancelStartTime = pref.getLong("odhr_cancel_start_time", 0);
        if (cancelStartTime > 0) {
            // Elapsed whole seconds, e.g. a stored start of 1000 and a current time of 1012 give
            // 12, passed with the completed flag to SystemEvent.getOdhrCancelData.
            long durationSecs = (System.currentTimeMillis()/1000 - cancelStartTime);
            SystemEvent.getOdhrCancelData(completed, durationSecs);

            // Removing the key means a second call without a new start reports nothing; apply
            // writes in the background.
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("odhr_cancel_start_time");
            editor.apply();
        }
    }
// ODHR cancel tracking
    public static void saveOdhrCancelStart(boolean flag) {

        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        // true stamps the current epoch second as the start, overwriting any earlier one; false
        // drops it, so the next finishOdhrCancel reports nothing.
        if (flag) {
            editor.putLong("odhr_cancel_start_time", System.currentTimeMillis() / 1000);
        } else {
            editor.remove("odhr_cancel_start_time");
        }
        editor.apply();
    }

    public static String getHeartRateColor(int averageHr) {

        // Rates at or below LOW_HEART_RATE and at or above HIGH_HEART_RATE get the fixed colors;
        // only rates strictly between build a hex string.
        if (averageHr <= HeartHealthUtils.LOW_HEART_RATE) {
            return HeartHealthUtils.LOW_HEART_RATE_COLOR;
        }

        if (averageHr >= HeartHealthUtils.HIGH_HEART_RATE) {
            return HeartHealthUtils.HIGH_HEART_RATE_COLOR;
        }


        int red;
        int green;
        int blue;
        int hr = averageHr;
        // Between the bounds only green changes, rising one step per beat: 100 gives offset 25,
        // green 95 and "#F35F3E"; the highest in-range rate, 149, gives green 144, which still
        // fits in two hex digits.
        float offset = hr - HeartHealthUtils.LOW_HEART_RATE;

        // F34675
        red = (int)(offset * 0) + HeartHealthUtils.COLOR_RED_BASE;
        green = (int)(offset * 1) + HeartHealthUtils.COLOR_GREEN_BASE;
        blue = (int)(offset * 0) + HeartHealthUtils.COLOR_BLUE_BASE;
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    // Heart Rate Data Fetch/Cache/etc

    private static final Map<String, HeartRatesItem> heartRatesByDate = Collections.synchronizedMap(new HashMap<String, HeartRatesItem>());
    /**
     * Insights keyed by xid, filled by cacheInsights and emptied only by clearCaches.
     */
    private static final Map<String, Score.InsightItem> insightsById = new HashMap<String, Score.InsightItem>();

    public static void fetchHeartRatesFromServer(Context context, int daysBackCount, ArmstrongTask.OnTaskResultListener<HeartRates> completionListener) {

        // Each request covers two days, newest first, and all share the same listener. A
        // daysBackCount of 3 sends days 0-1 and 2-3, while 4 sends 0-1, 2-3 and 4-5, so an even
        // count fetches one day beyond it.
        int batchSize = 2;
        for (int days=0; days <= daysBackCount; days+=batchSize) {
            int endDaysBack = days + batchSize - 1;
            // startTime is the start of the older day in the pair and endTime the end of the newer
            // one, both passed as decimal strings.
            long startTime = TimeUtils.getStartTimeDaysBack(endDaysBack);
            long endTime = TimeUtils.getEndTimeDaysBack(days);
            HeartRatesRequest.GetHeartRatesFromServer request = new HeartRatesRequest.GetHeartRatesFromServer(context, Long.toString(startTime), Long.toString(endTime), completionListener);
            request.enqueue();
        }
    }

    public static void fetchHeartRatesFromDb(int daysBackCount, ArmstrongTask.OnTaskResultListener<HeartRatesItem[]> completionListener) {
        HeartRatesRequest.GetHeartRatesFromDb request = new HeartRatesRequest.GetHeartRatesFromDb(daysBackCount, completionListener);
        request.enqueue();
    }

    public static void clearCaches() {
        heartRatesByDate.clear();
        insightsById.clear();
    }

    /**
     * A repeated xid replaces the earlier item.
     */
    public static void cacheInsights(Score.InsightItem[] sinItems) {
        for (Score.InsightItem item : sinItems) {
            HeartHealthUtils.insightsById.put(item.xid, item);
        }
    }

    public static Score.InsightItem[] getCachedInsights() {
        // All cached insights in the HashMap's iteration order, which is unsorted.
        return insightsById.values().toArray(new Score.InsightItem[insightsById.size()]);
    }

    // Save data to internal cache track by day
    public static void cacheHeartRates(HeartRatesItem[] hr) {
        for (HeartRatesItem d : hr) {
            HeartHealthUtils.heartRatesByDate.put(d.date, d);
        }
    }

    public static HeartRatesItem[] getCachedHeartRates(int daysBackCount) {
        // Pull the days we have from the cache
        List<HeartRatesItem> datalist = new ArrayList<>();
        // Walks offsets 0 to daysBackCount, newest first, and skips days that are not cached, so
        // an array index equals the days back only when no day is missing.
        for (int days=0; days <= daysBackCount; days++) {
            String dateKey = TimeUtils.getDateKeyDaysBack(days);
            HeartRatesItem d = HeartHealthUtils.heartRatesByDate.get(dateKey);
            if (d != null) {
                datalist.add(d);
            }
        }
        return datalist.toArray(new HeartRatesItem[datalist.size()]);
    }

    /**
     * Null when that day is not cached.
     */
    public static  HeartRatesItem getCachedHeartRate(int daysBack) {
        String dateKey = TimeUtils.getDateKeyDaysBack(daysBack);
        return HeartHealthUtils.heartRatesByDate.get(dateKey);
    }
}
