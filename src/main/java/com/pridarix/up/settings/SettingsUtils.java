/*
 * Registers a fixed set of settings paths under one authority with a shared UriMatcher so that a
 * URI can be turned into a numeric link id. The static block runs once, when the class is first
 * used, and fills URI_MATCHER before any caller can read it. Links supplies the ids, the path
 * strings and a number of other string keys. A lookup returns the registered id, or
 * UriMatcher.NO_MATCH (-1) when the authority or path does not match.
 */
package com.pridarix.up.settings;

import android.content.UriMatcher;

/**
 * Maps settings URIs under authority com.pridarix.up to numeric link ids.
 */
public class SettingsUtils
{
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        // Each call adds one single-segment path with its own id, 28 in all. Dots in paths such as
        // help.about are literal characters inside one segment, so help.about and help are
        // separate entries.
        URI_MATCHER.addURI(Links.AUTHORITY, Links.HELP_ABOUT, Links.HELP_ABOUT_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.IDLE_ALERTS, Links.IDLE_ALERTS_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SMART_ALARM, Links.SMARTALARM_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SETTINGS_USERS, Links.SETTINGS_USERS_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SETTINGS_PRIVACY, Links.SETTINGS_PRIVACY_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.CHANGE_GOALS, Links.CHANGE_GOALS_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SLEEP_GOAL, Links.SLEEP_GOAL_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.MEAL_GOAL, Links.MEAL_GOAL_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.CALIBRATION, Links.CALIBRATION_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.CALIBRATION_HELP, Links.CALIBRATION_HELP_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.CALIBRATION_RECORD, Links.CALIBRATION_RECORD_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.CALIBRATION_CALIBRATE, Links.CALIBRATION_CALIBRATE_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.STOPWATCH, Links.STOPWATCH_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.POWER_NAP, Links.POWER_NAP_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SMART_ALARM_INFO, Links.SMART_ALARM_INFO_ID);
        // power_nap and powernap are different paths mapped to different ids, 18 and 20.
        URI_MATCHER.addURI(Links.AUTHORITY, Links.POWERNAP, Links.POWERNAP_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SLEEP_MODE_RIGHT_RAIL, Links.SLEEP_MODE_RIGHT_RAIL_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.BAND_MANAGEMENT, Links.BAND_MANAGEMENT_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.HELP, Links.HELP_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.GETTING_STARTED, Links.GETTING_STARTED_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.FIND_BAND, Links.FIND_BAND_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.HELP_RESET, Links.HELP_RESET_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.REGULATORY, Links.REGULATORY_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SETTINGS_NOTIFICATIONS, Links.SETTINGS_NOTIFICATIONS_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.SETTINGS_APPLICATION, Links.SETTINGS_APPLICATION_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.ACTIVITY_ALERT, Links.ACTIVITY_ALERT_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.REMINDERS, Links.REMINDERS_ID);
        URI_MATCHER.addURI(Links.AUTHORITY, Links.HELP_TROUBLESHOOTING_SUBMENU, Links.HELP_TROUBLESHOOTING_SUBMENU_ID);

    }

    /**
     * A new link needs an id constant, a path constant and an addURI line in the static block; its
     * id must differ from every other, since match returns only that number.
     */
    public static class Links
    {
        /**
         * The ids are not contiguous and 30 is unused. LINK_ID_8, LINK_ID_10, LINK_ID_16 and
         * SETTINGS_DEBUG_ID are never registered, so no URI maps to them.
         */
        public static final int SMARTALARM_ID = 1;
        public static final int IDLE_ALERTS_ID = 2;
        public static final int SETTINGS_USERS_ID = 3;
        public static final int SETTINGS_PRIVACY_ID = 4;
        public static final int CHANGE_GOALS_ID = 5;
        public static final int HELP_ID = 6;
        public static final int HELP_ABOUT_ID = 7;
        public static final int LINK_ID_8 = 8;
        public static final int SLEEP_GOAL_ID = 9;
        public static final int LINK_ID_10 = 10;
        public static final int MEAL_GOAL_ID = 11;
        public static final int CALIBRATION_ID = 12;
        public static final int CALIBRATION_HELP_ID = 13;
        public static final int CALIBRATION_RECORD_ID = 14;
        public static final int CALIBRATION_CALIBRATE_ID = 15;
        public static final int LINK_ID_16 = 16;
        public static final int STOPWATCH_ID = 17;
        public static final int POWER_NAP_ID = 18;
        public static final int SMART_ALARM_INFO_ID = 19;
        public static final int POWERNAP_ID = 20;
        public static final int SLEEP_MODE_RIGHT_RAIL_ID = 21;
        public static final int BAND_MANAGEMENT_ID = 22;
        public static final int SETTINGS_NOTIFICATIONS_ID = 23;
        public static final int FIND_BAND_ID = 24;
        public static final int HELP_RESET_ID = 25;
        public static final int REGULATORY_ID = 26;
        public static final int SETTINGS_APPLICATION_ID = 27;
        public static final int ACTIVITY_ALERT_ID = 28;
        public static final int REMINDERS_ID = 29;
        public static final int HELP_TROUBLESHOOTING_SUBMENU_ID = 31;
        public static final int GETTING_STARTED_ID = 32;
        public static final int SETTINGS_DEBUG_ID = 33;

        /**
         * Of this first group only SLEEP_GOAL and MEAL_GOAL are registered as paths; the rest are
         * plain string keys the matcher never sees.
         */
        public static final String WEIGHT = "weight";
        public static final String HEIGHT = "height";
        public static final String BIRTHDAY = "birthday";
        public static final String UNITS = "units";
        public static final String GENDER = "gender";
        public static final String VERSION = "version";
        public static final String BAND_VERSION = "band_version";
        public static final String BAND_SN = "band_sn";
        public static final String SLEEP_GOAL = "sleep_goal";
        public static final String MEAL_GOAL = "meal_goal";
        public static final String SET_GOALS = "set_goals";
        public static final String BAND_GLANCE = "band_glance";
        public static final String RESTORE_HELP = "restore_help";
        public static final String ERASE_BAND = "erase_band";
        public static final String SHARE_WORKOUT = "share_workout";
        /**
         * Every entry is registered under this authority, so a URI with any other authority
         * returns NO_MATCH.
         */
        public static final String AUTHORITY = "com.pridarix.up";

        /**
         * Path segments for the matcher. SETTINGS_DEBUG, SETTINGS, SUPPORT, SIGN_OUT, SHARE_MEALS
         * and SHARE_SLEEP are not registered, so URIs using them return NO_MATCH.
         */
        public static final String SMART_ALARM = "smartalarm";
        public static final String IDLE_ALERTS = "idlealerts";
        public static final String SETTINGS_USERS = "settings.users";
        public static final String SETTINGS_PRIVACY = "settings.privacy";
        public static final String SETTINGS_DEBUG = "settings.debug";
        public static final String SETTINGS = "settings";
        public static final String CALIBRATION = "calibration";
        public static final String CALIBRATION_HELP = "calibration_help";
        public static final String CALIBRATION_RECORD = "calibration_record";
        public static final String CALIBRATION_CALIBRATE = "calibration_calibrate";
        public static final String CHANGE_GOALS = "change_move_sleep_weight_goals";
        /**
         * SettingsFragment tests whether a path contains HELP or GETTING_STARTED, so these two
         * strings act as substrings there and as exact segments here.
         */
        public static final String HELP = "help";
        public static final String HELP_TROUBLESHOOTING_SUBMENU = "help_troubleshooting_submenu";
        public static final String HELP_ABOUT = "help.about";
        public static final String SUPPORT = "support";
        public static final String SIGN_OUT = "sign_out";
        public static final String STOPWATCH = "stopwatch";
        public static final String POWER_NAP = "power_nap";
        public static final String POWERNAP = "powernap";
        public static final String SMART_ALARM_INFO = "smart_alarm_info";
        public static final String SLEEP_MODE_RIGHT_RAIL = "sleep_mode_right_rail";
        public static final String BAND_MANAGEMENT = "band_management";
        public static final String SETTINGS_NOTIFICATIONS = "settings.notifications";
        public static final String SETTINGS_APPLICATION = "settings.application";
        public static final String SHARE_MEALS = "share_meals";
        public static final String SHARE_SLEEP = "share_sleep";
        public static final String FIND_BAND = "find_band";
        public static final String HELP_RESET = "help.reset";
        public static final String REGULATORY = "regulatory";
        public static final String GETTING_STARTED = "getting_started";
        public static final String ACTIVITY_ALERT = "activity_alert";
        public static final String REMINDERS = "reminders";
    }

}
