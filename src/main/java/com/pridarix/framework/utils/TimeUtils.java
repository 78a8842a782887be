package com.pridarix.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers in the device time zone. Unless a name says millis, times are seconds since the
 * epoch, as the server and the band records use them. "Days back" counts calendar days: 0 is
 * today, 1 is yesterday.
 */
public class TimeUtils {

    public static final long DAY_SECONDS = 24 * 60 * 60;
    public static final long HOUR_SECONDS = 60 * 60;

    /** How far back locally cached feed items are kept. */
    public static final int RETENTION_DAYS = 30;

    /** Day keys and day strings, for example 20140131. */
    public static final String DATE_KEY_FORMAT = "yyyyMMdd";

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long daysAgoInSeconds(int days) {
        return System.currentTimeMillis() / 1000 - days * DAY_SECONDS;
    }

    public static long getMillisHoursAgo(int hours) {
        return System.currentTimeMillis() - hours * HOUR_SECONDS * 1000L;
    }

    /**
     * Seconds, the given number of hours before now.
     */
    public static long getStartTime(int hours) {
        return System.currentTimeMillis() / 1000 - hours * HOUR_SECONDS;
    }

    /**
     * Start of the day RETENTION_DAYS days back, in seconds.
     */
    public static long getRetentionStartTime() {
        return getDayStart(RETENTION_DAYS);
    }

    private static Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Calendar dayBack(int daysBack) {
        Calendar cal = startOfDay(Calendar.getInstance());
        cal.add(Calendar.DAY_OF_YEAR, -daysBack);
        return cal;
    }

    /**
     * Local midnight that starts the day daysBack days ago, in seconds.
     */
    public static long getDayStart(int daysBack) {
        return dayBack(daysBack).getTimeInMillis() / 1000;
    }

    /**
     * Last second of the day daysBack days ago.
     */
    public static long getDayEnd(int daysBack) {
        Calendar cal = dayBack(daysBack);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis() / 1000 - 1;
    }

    public static long getStartTimeDaysBack(int daysBack) {
        return getDayStart(daysBack);
    }

    public static long getEndTimeDaysBack(int daysBack) {
        return getDayEnd(daysBack);
    }

    public static long getEndOfDaysAgo(int daysBack) {
        return getDayEnd(daysBack);
    }

    public static long getDayStartSeconds(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return startOfDay(cal).getTimeInMillis() / 1000;
    }

    public static long getDayEndSeconds(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        startOfDay(cal).add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis() / 1000 - 1;
    }

    public static long dateToLong(Date date) {
        return date.getTime() / 1000;
    }

    /**
     * Formats a time in seconds with a SimpleDateFormat pattern.
     */
    public static String formatTime(long seconds, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    public static String getDateKeyDaysBack(int daysBack) {
        return new SimpleDateFormat(DATE_KEY_FORMAT, Locale.US).format(dayBack(daysBack).getTime());
    }

    public static String getDateStringForDaysBack(int daysBack) {
        return getDateKeyDaysBack(daysBack);
    }

    public static String getDateString(int daysBack) {
        return getDateKeyDaysBack(daysBack);
    }

    /**
     * The day key of a time in seconds.
     */
    public static String getDateString(long seconds) {
        return new SimpleDateFormat(DATE_KEY_FORMAT, Locale.US).format(new Date(seconds * 1000));
    }
}
