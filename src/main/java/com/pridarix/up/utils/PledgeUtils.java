/*
 * Static helpers that turn a Pledge's category, type, status and value into check times,
 * deadlines, icons, colors, labels and status tests, plus small text and percent helpers for the
 * screens that show them. Category strings such as "move", "workout", "eat", "meal" and "sleep"
 * drive most branches, and the display helpers return 0 for a category they do not match.
 * Deadlines and check times come from the current device time, and day strings are parsed with the
 * shared yyyyMMdd format. hasNewPledge walks a Score's insight items and reuses isCaloriePledge
 * and the status constants defined here.
 */
package com.pridarix.up.utils;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PledgeUtils {

    public static final String INSIGHTS_GROUP_TAG = "insights.group.pledge";

    private static final String LOG_TAG = "PledgeUtils";
    private static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * Status values stored on Pledge.status; isFinished treats the last four as finished, and new
     * and in_progress as still open.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_IN_PROGRESS = "in_progress";
    public static final String STATUS_COMPLETED_ACTIVE = "completed_active";
    public static final String STATUS_COMPLETED_EXPIRED = "completed_expired";
    public static final String STATUS_INCOMPLETE_PENDING_DATA = "incomplete_pending_data";
    public static final String STATUS_INCOMPLETE_EXPIRED = "incomplete_expired";

    /**
     * Pledge.type values; of these, only TYPE_CALORIE is compared by the helpers in this class.
     */
    public static final String TYPE_STEP_GOAL = "pledge_stepgoal";
    public static final String TYPE_WATER = "pledge_water";
    public static final String TYPE_BEDTIME = "pledge_bedtime";
    public static final String TYPE_CALORIE = "pledge_calorie";

    /**
     * Checks whether the current time has passed the point at which the pledge is checked:
     * 5 PM today for move and meal pledges, one hour before the deadline for sleep pledges.
     */
    public static boolean isCheckTimeReached(Pledge pledge) {
        // Starts true, so a matched category only has to clear it while the current time is still
        // before its check point; unmatched categories clear it in the final branch.
        boolean isCheckTimeReached = true;
        Calendar cal = Calendar.getInstance();
        long currentTimeInMill = cal.getTimeInMillis();

        String category = pledge.category;
        // Compared with equals, so only these exact lowercase spellings match here.
        if (category.equals("move")
                || category.equals("workout")
                || category.equals("meal")
                || category.equals("eat")) {

            // Moves today's calendar to 17:00:00.000 local time; at exactly that instant the <=
            // comparison below still holds, so the check time counts as reached only after it.
            cal.set(Calendar.HOUR_OF_DAY, 17);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long deadline = cal.getTimeInMillis();

            if (currentTimeInMill <= deadline) {
                isCheckTimeReached = false;
            }
        } else if (category.equals("sleep")) {
            // getDeadlineSeconds returns seconds, so the one-hour offset is subtracted in seconds
            // and the result is scaled to milliseconds before comparing; for example, a goal of
            // 79200 gives a 22:00 deadline and a check point at 21:00.
            long deadline = getDeadlineSeconds(pledge);
            //Light check for one hour
            deadline -= 3600L;

            if (currentTimeInMill <= deadline * 1000) {
                isCheckTimeReached = false;
            }
        } else {
            isCheckTimeReached = false;
        }

        return isCheckTimeReached;
    }

    /**
     * Category is matched case-insensitively but status exactly; each known category has one
     * drawable for new, in-progress and incomplete statuses and another for the two completed
     * ones, and any other category or status falls through to 0.
     */
    public static int getStatusIcon(Pledge pledge) {

        String category = pledge.category;
        String status = pledge.status;

        if (category.equalsIgnoreCase("move")
                || category.equalsIgnoreCase("workout")) {
            // move pledge
            if (status.equals(PledgeUtils.STATUS_NEW)
                    || status.equals(PledgeUtils.STATUS_IN_PROGRESS)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_EXPIRED)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_PENDING_DATA)) {
                return R.drawable.yz;
            }
            else if (status.equals(PledgeUtils.STATUS_COMPLETED_ACTIVE)
                    || status.equals(PledgeUtils.STATUS_COMPLETED_EXPIRED)) {
                return R.drawable.ou;
            }
        }
        else if (category.equalsIgnoreCase("eat")
                || category.equalsIgnoreCase("meal")) {
            // meal pledge
            if (status.equals(PledgeUtils.STATUS_NEW)
                    || status.equals(PledgeUtils.STATUS_IN_PROGRESS)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_EXPIRED)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_PENDING_DATA)) {
                return R.drawable.yA;
            }
            else if (status.equals(PledgeUtils.STATUS_COMPLETED_ACTIVE)
                    || status.equals(PledgeUtils.STATUS_COMPLETED_EXPIRED)) {
                return R.drawable.or;
            }
        }
        else if (category.equalsIgnoreCase("sleep")) {
            // sleep pledge
            if (status.equals(PledgeUtils.STATUS_NEW)
                    || status.equals(PledgeUtils.STATUS_IN_PROGRESS)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_EXPIRED)
                    || status.equals(PledgeUtils.STATUS_INCOMPLETE_PENDING_DATA)) {
                return R.drawable.yy;
            }
            else if (status.equals(PledgeUtils.STATUS_COMPLETED_ACTIVE)
                    || status.equals(PledgeUtils.STATUS_COMPLETED_EXPIRED)) {
                return R.drawable.ov;
            }
        }

        return 0;
    }

    public static int getCategoryColor(final Pledge pledge) {
        final String category = pledge.category;

        // Calorie pledges are eat-category pledges, so the calorie branch must stay ahead of the
        // generic eat/meal branch or they would get the meal color; pledge.type is only read when
        // the category is eat.
        if (category.equalsIgnoreCase("move")
                || category.equalsIgnoreCase("workout")) {
            // move pledge
            return R.color.dA;
        }
        else if (category.equalsIgnoreCase("eat") && pledge.type.equalsIgnoreCase(TYPE_CALORIE)) {
            //Calorie Pledge
            return R.color.fn;
        }
        else if (category.equalsIgnoreCase("eat")
                || category.equalsIgnoreCase("meal")) {
            // meal pledge
            return R.color.dw;
        }
        else if (category.equalsIgnoreCase("sleep")) {
            // sleep pledge
            return R.color.dB;
        }

        return 0;
    }


    public static int getCategoryDrawable(final Pledge pledge) {
        final String category = pledge.category;

        // Uses the same branch order as getCategoryColor: the calorie test comes before the
        // eat/meal test, and unmatched categories return 0.
        if (category.equalsIgnoreCase("move")
                || category.equalsIgnoreCase("workout")) {
            // move pledge
            return R.drawable.yu;
        }
        else if (category.equalsIgnoreCase("eat") && pledge.type.equalsIgnoreCase(TYPE_CALORIE)) {
            //Calorie Pledge
            return R.drawable.ys;
        }
        else if (category.equalsIgnoreCase("eat")
                || category.equalsIgnoreCase("meal")) {
            // meal pledge
            return R.drawable.yv;
        }
        else if (category.equalsIgnoreCase("sleep")) {
            // sleep pledge
            return R.drawable.yt;
        }

        return 0;
    }

    public static String getCategoryLabel(final Pledge pledge, Context context) {
        // && binds tighter than ||, so this reads as (eat and not calorie) or meal; those pledges
        // get the first string, while calorie pledges and every other category get the second.
        if (pledge.category.equalsIgnoreCase("eat") && !pledge.type.equalsIgnoreCase(TYPE_CALORIE)
                || pledge.category.equalsIgnoreCase("meal")) {
            return context.getString(R.string.iu);
        }
        return context.getString(R.string.iq);
    }

    public static long getDeadlineSeconds(Pledge pledge) {
        // Starts from the current time in the default time zone; only hour, minute and second are
        // replaced below, so the date stays today.
        Calendar deadlineCal = new GregorianCalendar();
        deadlineCal.set(Calendar.SECOND, 0);

        if (pledge.category.equalsIgnoreCase("move")
                || pledge.category.equalsIgnoreCase("workout")
                || pledge.category.equalsIgnoreCase("eat")) {

            // Hour 24 on a lenient calendar rolls over to midnight at the start of the next day,
            // so move, workout and eat pledges end when today ends.
            deadlineCal.set(Calendar.HOUR_OF_DAY, 24);
            deadlineCal.set(Calendar.MINUTE, 0);
        }
        else if (pledge.category.equalsIgnoreCase("sleep")) {

            // start of today plus the goal, which holds the duration in seconds
            deadlineCal.set(Calendar.HOUR_OF_DAY, 0);
            deadlineCal.set(Calendar.MINUTE, 0);

            // Example: a goal of 82800 added to today's midnight gives 23:00 today, while a goal
            // above 86400 lands on the next day.
            deadlineCal.add(Calendar.SECOND, pledge.goal);
        }

        // A category outside both branches returns the current time with seconds set to zero; the
        // integer division drops the leftover milliseconds.
        return deadlineCal.getTimeInMillis() / 1000;
    }

    public static boolean isFinished(Pledge pledge) {

       // Any of the six status constants other than new and in_progress counts as finished; an
       // unrecognised status returns false.
       return (pledge.status.equals(PledgeUtils.STATUS_COMPLETED_ACTIVE)
                    || pledge.status.equals(PledgeUtils.STATUS_COMPLETED_EXPIRED)
                    || pledge.status.equals(PledgeUtils.STATUS_INCOMPLETE_EXPIRED)
                    || pledge.status.equals(PledgeUtils.STATUS_INCOMPLETE_PENDING_DATA));

    }

    public static boolean isCaloriePledge(Pledge pledge) {
        // A null pledge gives false; after that, category and type are read directly.
        return pledge != null && pledge.category.equalsIgnoreCase("eat")
                && pledge.type.equalsIgnoreCase(PledgeUtils.TYPE_CALORIE);
    }

    public static boolean isCalorieFeedPledge(com.pridarix.up.datamodel.feed.Pledge pledge) {
        if (pledge == null) {
            return false;
        }
        // Unwraps the feed item's inner Pledge, so a null inner pledge also yields false through
        // isCaloriePledge.
        return isCaloriePledge(pledge.pledge);
    }

    public static int getValueDrawable(Pledge pledge) {
        int valueDrawableRes = 0;
        // Null pledges and values of zero or less return 0; values 1 through 7 each map to their
        // own drawable, and anything above 7 shares the default one.
        if (pledge != null && pledge.value > 0) {
            switch (pledge.value) {
                case 1:
                    valueDrawableRes = R.drawable.DH;
                    break;
                case 2:
                    valueDrawableRes = R.drawable.DI;
                    break;
                case 3:
                    valueDrawableRes = R.drawable.DJ;
                    break;
                case 4:
                    valueDrawableRes = R.drawable.DK;
                    break;
                case 5:
                    valueDrawableRes = R.drawable.DL;
                    break;
                case 6:
                    valueDrawableRes = R.drawable.DM;
                    break;
                case 7:
                    valueDrawableRes = R.drawable.DN;
                    break;
                default:
                    valueDrawableRes = R.drawable.DO;
                    break;
            }
        }

        return valueDrawableRes;
    }

    public static String capitalizeWords(String s) {
        String capitalized;
        if (s == null || s.isEmpty()) {
            capitalized = "";
        } else {
            StringBuilder builder = new StringBuilder();
            // Splitting on single spaces keeps an empty word for each extra space, and one space
            // follows every word, so runs of spaces survive: "go  far" becomes "Go  Far!".
            String[] words = s.split(" ");
            for (String word : words) {
                if (!word.isEmpty()) {
                    builder.append(Character.toUpperCase(word.charAt(0)));
                    builder.append(word.substring(1));
                }
                builder.append(" ");
            }
            // Removes the space added after the last word; the builder can be empty when the input
            // is only spaces, because split drops trailing empty strings, so " " yields just "!".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append("!");
            capitalized = builder.toString();
        }
        return capitalized;
    }

    public static int percentOf(int total, int part) {
        // Integer division truncates, so total 3 and part 2 give 66; a total of zero or less
        // returns 0 instead of dividing.
        return total > 0 ? (part * 100)/total : 0;
    }

    public static boolean isWithinDay(String date) {
        boolean within = false;

        try {
            // Parsed in the default time zone; a string that does not fit yyyyMMdd throws
            // ParseException, which is printed and leaves the result false.
            Date pledgeDate = new SimpleDateFormat(DATE_FORMAT).parse(date);
            long pledgeEndTime = TimeUtils.getDayEndSeconds(pledgeDate);
            long pledgeStartTime = TimeUtils.getDayStartSeconds(pledgeDate);
            long currentTime = System.currentTimeMillis() / 1000;

            // The day's start second is excluded and its end second included.
            if (currentTime > pledgeStartTime && currentTime <= pledgeEndTime) {
                within = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return within;
    }

    public static String getTimeRemainingText(String deadline, final Context context) {
        String remainingText = null;

        try {
            Date pledgeDate = new SimpleDateFormat(DATE_FORMAT).parse(deadline);
            long pledgeEndTime = TimeUtils.getDayEndSeconds(pledgeDate);
            long currentTime = System.currentTimeMillis() / 1000;

            // Seconds left until the end of the deadline day as given by TimeUtils, truncated to
            // whole minutes and then split into hours and minutes; for example, 5430 seconds is 90
            // minutes, so hours 1 and minutes 30 select the hours-and-minutes string.
            int remainingInterval = (int) (pledgeEndTime - currentTime);

            // next hour minutes
            int minutes = remainingInterval / 60;

            JBLog.debug(LOG_TAG, "minutes " + minutes);

            int hours = minutes / 60;
            minutes = minutes % 60;

            // Traced: 1799 seconds gives 0 hours and 29 minutes, which picks the first string;
            // 3600 gives 1 hour and 0 minutes, which picks the second.
            if (hours == 0) {
                // less than 1 hr left
                remainingText = context.getResources().getString(R.string.Rf, minutes);
            } else if (minutes == 0) {
                // just hours left
                remainingText = context.getResources().getString(R.string.Re, hours);
            } else {
                remainingText = context.getResources().getString(R.string.Rd, hours, minutes);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null when the deadline string could not be parsed.
        return remainingText;
    }

    public static boolean hasNewPledge(Score score) {
        boolean hasNew = false;
        // Only calorie pledges in new or in_progress status count, and the loop stops at the first
        // one; a missing score, insights object or item list gives false.
        if (score != null && score.insights != null && score.insights.items != null) {
            for (Score.InsightItem item : score.insights.items) {
                if (isCaloriePledge(item.pledge)) {
                    if (item.pledge.status.equalsIgnoreCase(PledgeUtils.STATUS_NEW) ||
                            item.pledge.status.equalsIgnoreCase(PledgeUtils.STATUS_IN_PROGRESS)) {
                        hasNew = true;
                        break;
                    }
                }
            }
        }
        return hasNew;
    }

}
