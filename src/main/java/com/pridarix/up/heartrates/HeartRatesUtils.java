package com.pridarix.up.heartrates;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.api.HeartRatesRequest;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Date helpers, heart rate fetching and tick sampling. Times are epoch seconds unless noted, and
 * date keys use DATE_KEY_FORMAT. Formatting uses the device's default zone and locale unless a
 * zone is given.
 */
public class HeartRatesUtils {
	// time intervals between heart rates when graphing in seconds
	public static final int HEART_RATE_INTERVAL = 600;
	public static final String DATE_FORMAT_WITH_YEAR = "MMM d, yyyy";
	public static final String DATE_KEY_FORMAT = "yyyyMMdd";
	public static final String DATE_FORMAT_MONTH_DAY = "MMM d";
	public static final String DATE_FORMAT_LONG_MONTH_DAY = "MMMM d";
	/**
	 * Days covered by one fetch, counted back from the requested day.
	 */
	public static final int DAYS_PER_REQUEST = 30;
    /**
     * 86400 seconds a day divided by the 600-second interval gives 144.
     */
    public static final int SAMPLES_PER_DAY = 144;
    public static final String EXERCISE_ARTICLE_URL = "http://www.nytimes.com/health/guides/specialtopic/physical-activity/exercise's-effects-on-the-heart.html";
    public static final String TIME_FORMAT = "h:mm a";
    private static final String PACKAGE_NAME="com.pridarix.up.heartrates";
	
    /**
     * Requests the heart rates logged from DAYS_PER_REQUEST days before the given day
     * up to the end of that day.
     */
    public static void requestHeartRates(final Context context, final int daysInPastToStartFetch,
            final ArmstrongTask.OnTaskResultListener<Score.InsightItem[]> taskListener) {
    	// Example: daysInPastToStartFetch 0 fetches from the key 30 days back up to 23:59:59
    	// today; 5 covers 35 days back up to the end of 5 days back.
    	String fetchFromDateKey =
                UserEventsSync.getDatefordaysback(daysInPastToStartFetch + DAYS_PER_REQUEST);
    	// Divided by 1000 so both bounds are in seconds; both are sent as decimal strings.
    	long firstIntervalstartEpoch = (UserEventsSync.getTimeFromDate(fetchFromDateKey) / 1000L);
        long firstIntervalendEpoch = HeartRatesUtils.getEndOfDaySecondsDaysAgo(daysInPastToStartFetch);

    	new HeartRatesRequest.GetAllHeartRatesLogged(context, Long.toString(firstIntervalstartEpoch),
                Long.toString(firstIntervalendEpoch), taskListener).enqueue();
    }
    
    /**
     * Returns the time in seconds since the epoch of the end of the Date's day
     * 
     * @return - time in seconds of 23:59:59:999 on the given date
     */
    public static long getEndOfDaySeconds(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        // Integer division drops the 999 ms, so the result is 23:59:59 local time in seconds.
        return cal.getTimeInMillis() / 1000;
    }

    public static long getEndOfDaySecondsDaysAgo(int daysBack) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year ends. A negative daysBack gives a future day.
        if (daysBack != 0) {
            cal.add(Calendar.DAY_OF_YEAR, -daysBack);
        }
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis() / 1000;
    }
    
    public static void showInfoDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.cf);
        final View view = WidgetUtil.inflateWithFont(context,
                R.layout.dg, null);
        
        dialog.setContentView(view);
        final RelativeLayout ok = (RelativeLayout) dialog.findViewById(R.id.ou);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            } 
        });
        
        dialog.show();
    }
    
    public static String getTodayKey() {
        Calendar cal = Calendar.getInstance();
        // Eight-digit key for today in the device's default zone.
        SimpleDateFormat fd = new SimpleDateFormat(DATE_KEY_FORMAT);
        return fd.format(cal.getTime());
    }
    
    /**
     * Returns formatted date of days back
     */
    public static String formatDaysAgo(int daysBack, String format) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysBack);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        return dateFormatter.format(cal.getTime());
    }

    
    public static String formatDateWithYear(String dateKey, String timezoneId) {
        String formattedDate = null;
        try {
            // The key is parsed as midnight in the device's zone. A key that does not parse yields
            // null.
            final Date date = new SimpleDateFormat(DATE_KEY_FORMAT).parse(dateKey);
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            SimpleDateFormat fd = new SimpleDateFormat(DATE_FORMAT_WITH_YEAR);
            formattedDate = fd.format(cal.getTime());
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }


    public static String formatMonthDayLong(String dateKey, String timezoneId) {
        String formattedDate = null;
        try {
            final SimpleDateFormat keyFormat = new SimpleDateFormat(DATE_KEY_FORMAT);
            keyFormat.setTimeZone(timezoneId != null ? TimeZone.getTimeZone(timezoneId) : TimeZone
                    .getDefault());
            final Date date = keyFormat.parse(dateKey);
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // A null id falls back to the device zone, and TimeZone.getTimeZone returns GMT for an
            // unrecognized id. The key is parsed and the output is formatted in tz.
            TimeZone tz = timezoneId != null ? TimeZone.getTimeZone(timezoneId) : TimeZone
                    .getDefault();
            cal.setTimeZone(tz);
            
            SimpleDateFormat fd = new SimpleDateFormat(DATE_FORMAT_LONG_MONTH_DAY);
            fd.setTimeZone(tz);
            formattedDate = fd.format(cal.getTime());
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
    
    /**
     * Returns an upper-case label for the day the given number of days back:
     * a string resource for today and yesterday, else the short date
     */
    public static String getDayLabel(Context context, int daysBack) {
        String dayLabel = "";

        if (daysBack == 0) {
            dayLabel = context.getString(R.string.eP);
        } else if (daysBack == 1) {
            dayLabel = context.getString(R.string.eQ);
        } else {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -daysBack);
            // Zero-padded day with default-locale month names. toUpperCase below also uses the
            // default locale.
            SimpleDateFormat fmt = new SimpleDateFormat("MMM dd");
            dayLabel = fmt.format(c.getTime());
        }
        return dayLabel.toUpperCase();
    }

    /**
     * Convenience method to getDayLabel for time in the past
     * 
     * @param time - timestamp in milliseconds
     */
    public static String getDayLabelForTime(Context context, long time) {
        // Joda DateTime(long) takes milliseconds, unlike the second-based helpers here. A future
        // time gives a negative count, which getDayLabel formats as a future date.
        DateTime dt = new DateTime(time);
        int days = Days.daysBetween(dt.toLocalDate(), DateTime.now().toLocalDate()).getDays();
        return HeartRatesUtils.getDayLabel(context, days);
    }
    
    /**
     * Rounds a double to the nearest multiple of the given int
     */
    public static int roundToMultiple(double d, int multiple) {
    	// Halves round toward positive infinity: (65, 10) gives 70, (64, 10) gives 60, (-65, 10)
    	// gives -60. A multiple of 0 yields NaN, which casts to 0. Results beyond int range clamp
    	// to Integer.MAX_VALUE or MIN_VALUE.
    	return (int) (multiple * Math.floor(d / multiple + 0.5));
    }
    
    /** 
     * Formats a timestamp: as time only if its date matches the given date string and is
     * not today, otherwise as a date and time
     * 
     * @param time (seconds since epoch)
     * @param timezone - date string compared with the date of the timestamp
     * @return - formatted String, or null if formatting failed
     */

    public static String formatTimeOrDate(Context context, final long time, final String timezone) {
        String date = null;

        try {
            // get date from timestamp
            final String dateForHeartRate = UserEventsSync.getDateForTime(time);

            // get today's date
            final String todaysDate = UserEventsSync.getDatefordaysback(0); // 0 means the most recent (today)

            // Today's timestamps get the full date-time format even when they match the given date
            // string.
            if (todaysDate.equalsIgnoreCase(dateForHeartRate)) {
                date = ActivityUtil.getRelativeTimeString(context, time, "");
            } else {
                if (dateForHeartRate.equalsIgnoreCase(timezone)) {
                    // The US locale keeps the AM/PM markers in English whatever the device
                    // language. The time is multiplied by 1000 because the formatter takes
                    // milliseconds, and it is shown in the device zone.
                    SimpleDateFormat fmt = new SimpleDateFormat(TIME_FORMAT, Locale.US);
                    date = fmt.format(time * 1000L);
                } else {
                    date = ActivityUtil.getRelativeTimeString(context, time, "");
                }
            }
        } catch (Exception e) {
            // formatting failures leave the result null
        }
        return date;
    }
    
    
    public static boolean isSameDay(Context context, final long time, final String timezone) {
        boolean sameDate = false;

        try {
            // get date from timestamp
            final String dateForHeartRate = UserEventsSync.getDateForTime(time);

            // Case-insensitive comparison of two date strings.
            if (dateForHeartRate.equalsIgnoreCase(timezone)) {
                sameDate = true;
            }
        } catch (Exception e) {
            // failures count as a different day
        }
        return sameDate;
    }
    
    /**
     * Return formatted html text of the string resource filled with the two arguments
     *
     * @return Spanned - formatted String
     */
    public static Spanned formatHtmlString(Context context, final String link, final String sentence) {
        final String htmlString = context.getString(R.string.ci, link, sentence);
    	// Html.fromHtml turns the markup held by the filled-in resource into styled text.
    	Spanned formattedText = Html.fromHtml(htmlString);
        return formattedText;
    }

    
    public static String formatMonthDayShort(String dateKey, String timezoneId) {
        String formattedDate = null;
        try {
            final SimpleDateFormat keyFormat = new SimpleDateFormat(DATE_KEY_FORMAT);
            keyFormat.setTimeZone(timezoneId != null ? TimeZone.getTimeZone(timezoneId) : TimeZone
                    .getDefault());
            final Date date = keyFormat.parse(dateKey);
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            TimeZone tz = timezoneId != null ? TimeZone.getTimeZone(timezoneId) : TimeZone
                    .getDefault();
            // The key is parsed and the output is formatted in tz. A null id
            // uses the device zone.
            cal.setTimeZone(tz);
            
            SimpleDateFormat fd = new SimpleDateFormat(DATE_FORMAT_MONTH_DAY);
            fd.setTimeZone(tz);
            formattedDate = fd.format(cal.getTime());
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
    
    /**
     * Samples the ticks at ten minute intervals from startTime to endTime. For each interval
     * the tick exactly at that time is taken, else the last tick before it (or the first tick
     * if none lies before it).
     *
     * @param startTime (in seconds since the epoch)
     * @param endTime   (in seconds since the epoch)
     */
    public static List<HrTick> sampleTicksAtInterval(List<HrTick> hrtdata, long startTime,
                                                     long endTime) {
        // split it up into constant ten minute intervals
        final List<Long> fixedLengthIntervals = new ArrayList<>();
        // Example: start 0 and end 1300 give 0, 600, 1200, 1300. A day from midnight to 23:59:59
        // gives 144 ten-minute marks plus the end point, 145 in all. If startTime is after
        // endTime, the grid and the result are empty.
        long index = startTime;
        for (; index <= endTime; index += HEART_RATE_INTERVAL) {
            fixedLengthIntervals.add(index);
            if (index + HEART_RATE_INTERVAL > endTime && index != endTime) {
                fixedLengthIntervals.add(endTime);
            }
        }

        // for every interval, pick the tick at that time or the last one before it
        List<HrTick> tribesTicks = new ArrayList<>();
        for (int i = 0; i < fixedLengthIntervals.size(); ++i) {
            // Assumes hrtdata is sorted by ascending time, since the first tick later than the
            // mark ends the scan. Marks after the last tick get no entry, so the result can be
            // shorter than the grid, and an empty hrtdata yields an empty list. A tick repeats
            // when several marks fall before the next tick. Work grows with marks times ticks.
            for (int t = 0; t < hrtdata.size(); t++) {
                if (hrtdata.get(t).time == fixedLengthIntervals.get(i).longValue()) {
                    tribesTicks.add(hrtdata.get(t));
                    break;
                } else if (hrtdata.get(t).time > fixedLengthIntervals.get(i)) {
                    // if theres no hrtick exactly on the 10 min interval
                    // select the hrtick which is right below the 10 min interval
                    if (t == 0) {
                        // if it's the first tick, send the first tick
                        tribesTicks.add(hrtdata.get(t));
                    } else {
                        // otherwise, send the tick before the 10 min interval
                        tribesTicks.add(hrtdata.get(t - 1));
                    }
                    break;
                }
            }

        }
        return tribesTicks;
    }
   
    

}
