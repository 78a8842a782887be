/*
 * Holds the string keys under which these settings are stored in shared preferences; changing a
 * value leaves data saved under the old key unread.
 */
package com.pridarix.framework.utils;

/**
 * Shared preference keys used across the app.
 */
public class Global {

    public static final String PREF_FIRMWARE_STAGING_ALLOWED = "SP_FIRMWARE_STAGING_ALLOWED";

    public static final String PREF_MANDATORY_DIALOG_SHOWN = "SP_MANDATORY_DIALOG_SHOWN";

    public static final String PREF_APP_FOREGROUND_HANDLED_ONCE = "APP_FOREGROUND_HANDLED_ONCE";

    public static final String PREF_FIRST_FG_TIME = "FIRST_FG_TIME";

    public static final String PREF_FIRST_ANIM_TIME = "FIRST_ANIM_TIME";
}
