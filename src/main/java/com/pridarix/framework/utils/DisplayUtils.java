/*
 * Logs the display's metrics and a drawable folder name built from three suffix helpers: density,
 * screen size and long screen. Each helper gives an empty suffix when no case matches, and both
 * lines go out through JBLog at error level.
 */
package com.pridarix.framework.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Helper methods related to getting information about the device display
 *
 */
public class DisplayUtils {

    /**
     * Reads metrics from the activity's default display and the screenLayout bits from its current
     * configuration. Example: 320 dpi on a large, long screen prints
     * res/drawable-xhdpi-large-long.
     */
    public static void logDisplayInfo(Activity activity) {
        // Skips the window and resource lookups entirely when logcat output is off.
        if (JBLog.isEnabled()) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            int screenLayout = activity.getResources().getConfiguration().screenLayout;

            if (JBLog.isEnabled()) {
                JBLog.error("DisplayUtil", "DisplayInfo " + dm.toString());
                JBLog.error("DisplayUtil", "densitydpi = " +
                    dm.densityDpi + ", res/drawable" +
                    getDensitySuffix(dm.densityDpi) +
                    getScreenSizeSuffix(screenLayout) +
                    getOrientationSuffix(screenLayout)
                );
            }
        }
    }

    private static String getScreenSizeSuffix(int screenLayout) {
        String suffix = "";

        // Masks out the size bits, so normal or undefined sizes fall to default and add nothing.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            default:
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                suffix = "-small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                suffix = "-large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                suffix = "-xlarge";
                break;
        }

        return suffix;
    }

    private static String getDensitySuffix(int densityDpi) {
        String suffix = "";

        // Matches exactly, so 160 dpi or any other density not listed gives an empty suffix.
        switch(densityDpi) {
            default:
                break;
            case DisplayMetrics.DENSITY_LOW:
                suffix = "-ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                suffix = "-hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                suffix = "-xhdpi";
                break;
        }

        return suffix;
    }

    private static String getOrientationSuffix(int screenLayout) {
        String suffix = "";

        // Only the long flag adds a suffix; a not-long or undefined screen leaves it empty.
        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
            default:
                break;
            case Configuration.SCREENLAYOUT_LONG_YES:
                suffix = "-long";
                break;
        }

        return suffix;
    }

}
