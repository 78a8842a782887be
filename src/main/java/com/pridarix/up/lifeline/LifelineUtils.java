package com.pridarix.up.lifeline;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.utils.TimeZoneUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton that checks whether a timestamp falls on the current day and picks the header text for
 * it.
 */
public class LifelineUtils {

    /**
     * Instance of Calendar without timezone info, only for comparison purpose.
     */
    private Calendar calendar;

    /**
     * Singleton instance.
     */
    private static LifelineUtils instance = new LifelineUtils();

    /**
     * Month and day format used for days other than today.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("LLL d", Locale.getDefault());

    /**
     * Private constructor. Instantiates calendar object.
     */
    private LifelineUtils() {
        calendar = Calendar.getInstance();
    }

    /**
     * Gets instance of this class.
     *
     * @return Instance of this class.
     */
    static public LifelineUtils getInstance() {
        // Current time
        instance.calendar = Calendar.getInstance();
        // The reference calendar is reset to the current moment on every call, so "today" means
        // the day getInstance was last called.
        return instance;
    }



    /**
     * Formats lifeline header
     *
     * @param ts        Time stamp
     * @param timezone  Timezone information.
     * @param complete  Not used.
     * @param isToday   Selects the alternative (upper-case) form of the text.
     */
    public String formatDayOrDate(long ts, String timezone, boolean complete, boolean isToday) {

        // ts is in seconds and is scaled to milliseconds below, e.g. 1,500,000,000 s becomes
        // 1,500,000,000,000 ms.
        Calendar forCal = Calendar.getInstance();

        // Time stamp
        Date date = new Date(ts * 1000);

        // Set it to new calendar.
        forCal.setTime(date);

        // Do we need to set the timezone?
        if (null != timezone) {
            // With a null timezone the calendar keeps the device default zone.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            forCal.setTimeZone(tz);
        }

        // Return date
        if (forCal.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
                && forCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {

            //It is today
            if (isToday) {
                // Both day of year and year must match, since the same day of year recurs every
                // year.
                return ArmstrongApplication.getInstance().getString(R.string.GM);
            } else {
                return ArmstrongApplication.getInstance().getString(R.string. gS);
            }
        }

        //Not today
        if (isToday) {
            // Other days use the "LLL d" pattern, e.g. "Mar 5" in an English locale, upper-cased
            // when isToday is set.
            return TimeZoneUtils.formatForTimezone(ts, dateFormat, timezone, false).toUpperCase();
        } else {
            return TimeZoneUtils.formatForTimezone(ts, dateFormat, timezone, false);
        }
    }

    /**
     * Width of one minute on the lifeline: 2 dp, e.g. 4 px at density 2.
     */
    public float getPixelsPerMinute() {
        return 2 * ArmstrongApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Pixels per minute shared by the sleep rows; the same as getPixelsPerMinute.
     */
    public float getScale() {
        return getPixelsPerMinute();
    }

    /**
     * Height of the current-time slot: 60 dp, half an hour at getPixelsPerMinute.
     */
    public float getCurrentSlotHeight() {
        return 60 * ArmstrongApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Distance of the timeline rule from the right edge, the anchor the list view uses.
     */
    public float getRuleOffset() {
        return ArmstrongApplication.getInstance().getResources().getDimension(R.dimen.au);
    }

    /**
     * The timeline rule starts at the top of the list.
     */
    public float getRuleTop() {
        return 0;
    }
}
