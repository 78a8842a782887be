package com.pridarix.up.smartcoach;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.Meal;
import com.pridarix.up.datamodel.SystemEvent;

/**
 * Container class for static methods related to the SmartCoach experiment.
 */
public class SmartCoachExperiment {
    private static final String TAG = SmartCoachExperiment.class.getSimpleName();
    private static final int SMART_COACH_SUB_TYPE = 1;

    private static String STREAK_ID_PREF_KEY = "SMARTCOACH_STREAK_ID";

    private static String streakId = null;

    /**
     * Reads the id from preferences on the first call and caches it. A null result is not cached,
     * so preferences are read again on the next call.
     */
    public static String getStreakId() {
        if (streakId == null) {
            streakId = ArmstrongApplication.getInstance().getPreferences()
                    .getString(STREAK_ID_PREF_KEY, null);
        }

        return streakId;
    }

    /**
     * Clears the stored SmartCoach streak id.
     */
    public static void clearStreakId() {
        streakId = null;
        SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
        String id = preferences.getString(STREAK_ID_PREF_KEY, null);
        if (id != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(STREAK_ID_PREF_KEY);
            editor.apply();
        }
    }

    /**
     * Sets and stores SmartCoach streak id.
     *
     * @param id id to set
     */
    public static void setStreakId(String id) {
        // A null id is ignored, so the cached and stored ids stay as they were. The cache is set
        // before the write, so getStreakId returns the new id at once.
        if (id != null) {
            streakId = id;

            SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
            editor.putString(STREAK_ID_PREF_KEY, streakId);
            editor.apply();
        }
    }

    /**
     * Returns the first SmartCoach achievement that was created in the given time interval.
     *
     * @param achievements array of achievements
     * @param amount how many hours back to detect the recent achievement message.
     * @return SmartCoach achievement or null.
     */
    public static Achievement findRecentAchievement(Achievement[] achievements, int amount) {
        // A null array gives null. The first match in array order is returned, which need not be
        // the newest. Only achievements created strictly after the cutoff count.
        if (achievements != null) {
            long timeFrame = TimeUtils.getMillisHoursAgo(amount);
            for (Achievement achievement : achievements) {
                if (achievement.sub_type == SMART_COACH_SUB_TYPE &&
                        achievement.time_created > timeFrame) {
                    return achievement;
                }
            }
        }

        return null;
    }

    /**
     * Logs a page view and opens the SmartCoach achievement review screen.
     */
    public static void openAchievementReview(Context context, String reviewId, int hours) {
        // A null context does nothing, and no page view is logged.
        if (context != null) {
            SystemEvent.getPageViewEvent("changex_11_detail.achievement").save();
            AchievementReviewActivity.startFromContextWithSubType(context, reviewId, hours);
        }
    }

    /**
     * @param meals array containing meals from the DB.
     * @param hours time window in which to search for the possibly recent meal.
     *
     * @return true if there is a meal recorded in the last hours.
     */
    public static boolean hasRecentMeal(Meal[] meals, int hours) {
        // Only meals[0] is checked, so this relies on the first element being the most recent
        // meal. time_completed is in seconds and is widened to long before the multiply, e.g.
        // 1,400,000,000 s becomes 1,400,000,000,000 ms.
        if (meals != null && meals.length > 0) {
            Meal recentMeal = meals[0];
            return (recentMeal.time_completed * 1000L >= TimeUtils.getMillisHoursAgo(hours));
        }

        return false;
    }
}
