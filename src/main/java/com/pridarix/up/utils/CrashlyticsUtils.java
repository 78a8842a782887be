/*
 * Attaches navigation and band details to crash reports through Crashlytics keys and user fields;
 * the recent-view list is static, so it spans every caller in the process.
 */
package com.pridarix.up.utils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class CrashlyticsUtils
{

    private static String KEY_CURRENT_VIEW = "CURRENT_VIEW";

    private static ArrayList<String> recentViews = new ArrayList<String>();

    private static String KEY_RECENT_VIEWS = "RECENT_VIEWS";

    public static String KEY_FIRMWARE_VERSION = "FW_VER";
    public static String KEY_MXLIB_VERSION = "MXLIB_VER";
    public static String KEY_BAND_BATTERY = "BAND_BATTERY";
    public static String KEY_BAND_TYPE = "BAND_TYPE";
    public static String KEY_BAND_SERIAL = "BAND_SERIAL";
    public static String KEY_PROTOCOLMETA_CACHED = "PROTOCOLMETA_CACHED";

    public static void logViewEvent(final String viewName)
    {
        Crashlytics.setString(KEY_CURRENT_VIEW, viewName);
        // Written before the new name is added, so RECENT_VIEWS lists up to five earlier views,
        // without the current one.
        Crashlytics.setString(KEY_RECENT_VIEWS, recentViews.toString());
        
        // Trims the oldest entries down to four, so at most five remain after the add.
        while (recentViews.size() >= 5)
        {
            recentViews.remove(0);
        }

        recentViews.add(viewName);
    }

    public static void setBandInfo(final String serial, final String type, final String fw)
    {
        Crashlytics.getInstance().core.setUserIdentifier(serial);
        Crashlytics.getInstance().core.setUserName(type);
        Crashlytics.getInstance().core.setUserEmail(fw);
    }
}
