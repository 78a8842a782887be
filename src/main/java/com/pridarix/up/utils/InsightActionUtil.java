package com.pridarix.up.utils;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;

import java.util.List;

/**
 * Insight action URLs ("pridarix-upx://navigate/<screen>[?...]"): which screen they open, and the
 * reminder or move goal an automatic action carries in its query parameters. Reminder parameters
 * use the Alarm field names (reminderName, reminderType, alarmType, dayMask, alarmOrder,
 * stopTimeMinsPastMidnight, reminderBedtimeRoutineMins), the move goal the parameter "goal".
 */
public class InsightActionUtil {
    private static final String TAG = InsightActionUtil.class.getSimpleName();

    private static final String AUTHORITY = "navigate";
    public static final String PARAM_MOVE_GOAL = "goal";

    /**
     * Codes are the cases HomeFragmentActivity.handleInsightAction switches on.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "idle-alert", 1);
        URI_MATCHER.addURI(AUTHORITY, "smart-alarm", 2);
        URI_MATCHER.addURI(AUTHORITY, "stopwatch", 3);
        URI_MATCHER.addURI(AUTHORITY, "power-nap", 4);
        URI_MATCHER.addURI(AUTHORITY, "workout", 5);
        URI_MATCHER.addURI(AUTHORITY, "sleep", 6);
        URI_MATCHER.addURI(AUTHORITY, "move-goal", 7);
        URI_MATCHER.addURI(AUTHORITY, "sleep-goal", 8);
        URI_MATCHER.addURI(AUTHORITY, "profile", 9);
        URI_MATCHER.addURI(AUTHORITY, "trends", 11);
        URI_MATCHER.addURI(AUTHORITY, "team", 12);
        URI_MATCHER.addURI(AUTHORITY, "notifications", 13);
        URI_MATCHER.addURI(AUTHORITY, "settings", 14);
        URI_MATCHER.addURI(AUTHORITY, "help", 15);
        URI_MATCHER.addURI(AUTHORITY, "mood", 16);
        URI_MATCHER.addURI(AUTHORITY, "meal", 17);
        URI_MATCHER.addURI(AUTHORITY, "apps", 18);
        URI_MATCHER.addURI(AUTHORITY, "log-weight", 20);
        URI_MATCHER.addURI(AUTHORITY, "move-review", 21);
        URI_MATCHER.addURI(AUTHORITY, "sleep-review", 22);
        URI_MATCHER.addURI(AUTHORITY, "duels", 23);
        URI_MATCHER.addURI(AUTHORITY, "duel-invite", 24);
        URI_MATCHER.addURI(AUTHORITY, "add-teammates", 25);
    }

    /**
     * The alarm described by the URL's query parameters, or null when the URL carries none or a
     * number does not parse.
     */
    public static Alarm getAlarmFromUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getQuery() == null) {
            return null;
        }
        Bundle b = new Bundle();
        try {
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if (Alarm.FIELD_REMINDER_NAME.equals(name)) {
                    b.putString(name, value);
                } else if (value != null && value.length() > 0) {
                    b.putInt(name, Integer.parseInt(value));
                }
            }
        } catch (NumberFormatException e) {
            JBLog.warn(TAG, "Bad alarm in action url " + url);
            return null;
        }
        return Alarm.getAlarmFromBundle(b);
    }

    /**
     * The enabled reminder an automatic reminder action adds, or null when the URL carries none.
     */
    public static Alarm parseAutoAlarm(String url) {
        Alarm alarm = getAlarmFromUrl(url);
        if (alarm != null) {
            alarm.alarmType = Alarm.TYPE_REMINDER;
            alarm.enable = true;
        }
        return alarm;
    }

    /**
     * The step goal of an automatic move goal action, or 0 when it has none.
     */
    public static int parseMoveGoal(String url) {
        if (url == null) {
            return 0;
        }
        String goal = Uri.parse(url).getQueryParameter(PARAM_MOVE_GOAL);
        try {
            return goal == null ? 0 : Integer.parseInt(goal);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores the new step goal on the current user, marks the goals for sync and sends them to
     * the server. False when there is no user or the row could not be updated.
     */
    public static boolean updateMoveGoal(int steps, Context context) {
        User user = User.getCurrent();
        if (user == null || user.up_goals() == null || user.up_goals().move == null) {
            return false;
        }
        user.up_goals().move.steps = steps;
        if (!user.saveGoals(true)) {
            return false;
        }
        new SettingsRequest.UpdateGoals(context, user.xid, null).enqueue();
        return true;
    }

    /**
     * Reads the current user's reminders.
     */
    public static class GetAlarmsFromDb extends ArmstrongTask<List<Alarm>> {

        public GetAlarmsFromDb(Context context, OnTaskResultListener<List<Alarm>> listener) {
            super(0, listener);
        }

        @Override
        protected boolean execute() {
            setResult(Alarm.queryCurrentUsersReminders());
            return true;
        }
    }

    /**
     * Saves the given list as the current user's reminders, optionally sending them to the band;
     * the result is whether they were saved.
     */
    public static class SetAlarmsTask extends ArmstrongTask<Boolean> {
        private final List<Alarm> alarms;
        private final boolean sendToTheBand;

        public SetAlarmsTask(List<Alarm> alarms, boolean sendToTheBand, OnTaskResultListener<Boolean> listener) {
            super(0, listener);
            this.alarms = alarms;
            this.sendToTheBand = sendToTheBand;
        }

        @Override
        protected boolean execute() {
            User user = User.getCurrent();
            boolean saved = user != null && Alarm.saveAlarms(ArmstrongApplication.getInstance(), user.xid,
                    Alarm.TYPE_REMINDER, alarms.toArray(new Alarm[alarms.size()]), sendToTheBand);
            setResult(saved);
            return saved;
        }
    }
}
