/*
 * Gathers app-wide constants (time spans, unit conversions, action and key strings, date patterns)
 * and a few stateless helpers: mapping event type names to integer codes, converting height and
 * weight between metric and imperial, resolving possibly relative image paths against the server
 * base URI, and truncating text. The helpers share no state; the conversion methods read the
 * factor constants declared here.
 */
package com.pridarix.up.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Contains references to common values that are used in the app.
 */
public class Common {

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int; multiplying it by a day count above
     * 24 overflows int unless widened to long first.
     */
    public static final int MILLIS_PER_DAY = 1000*60*60*24;
    public static final int MINUTES_PER_HOUR = 60;
    /**
     * 24 × 60 = 1440 minutes.
     */
    public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * 24;
    /** Milliseconds in half a second */
    public static final int DELAY_MS_HALF_SECOND = 500;
    public static final int MILLIS_PER_SECOND = 1000;

    public static final int SECONDS_PER_MINUTE = 60;
    /**
     * 60 × 60 = 3600.
     */
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    /**
     * 3600 × 24 = 86,400.
     */
    public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    /**
     * 60 × 15 = 900.
     */
    public static final int SECONDS_PER_15_MINUTES = SECONDS_PER_MINUTE * 15;


    public static final int BASE_DENSITY_DPI = 160;
    /**
     * Defaults to the 160 dpi baseline.
     */
    public static final int DEFAULT_DENSITY_DPI = BASE_DENSITY_DPI;



    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    /**
     * Holds the same value as CODE_12, so comparisons cannot tell the two apart.
     */
    public static final int CODE_12_B = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    /**
     * Same value as CODE_23; eventTypeToId returns this number for "water" through a literal.
     */
    public static final int CODE_23_B = 23;

    public static final int VALUE_10 = 10;
    public static final int VALUE_15 = 15;
    public static final int VALUE_16 = 16;
    public static final int VALUE_17 = 17;

    public static final String ACTION_SERVER_REQUESTED = "com.pridarix.up.SERVER_REQUESTED";

    public static final String ACTION_BAND_SYNCED = "com.pridarix.up.BAND_SYNCED";

    public static final String ACTION_APP_FOREGROUNDED = "com.pridarix.up.APP_FOREGROUNDED";

    public static final float METERS_PER_KM = 1000.0f;
    /**
     * International statute mile, exactly 1609.344 meters.
     */
    public static final float METERS_PER_MILE = 1609.344f;
    public static final float FEET_PER_MILE = 5280.0f;
    /**
     * Rounded to four places; the exact ratio is about 0.621371.
     */
    public static final float MILES_PER_KM = 0.6213f;
    public static final float METERS_PER_INCH = 0.0254f;
    /**
     * Reciprocal of METERS_PER_INCH: 1 / 0.0254 ≈ 39.37008.
     */
    public static final float INCHES_PER_METER = 39.37008f;
    public static final int INCHES_PER_FOOT = 12;
    /**
     * About 1 / 0.3048.
     */
    public static final float FEET_PER_METER = 3.28083f;
    public static final float POUNDS_PER_KG = .45359236f;
    public static final float KG_PER_POUND = 2.2046225f;

    public static final int VALUE_18 = 18;
    public static final int VALUE_9 = 9;
    public static final int VALUE_60 = 60;
    /**
     * 8 × 3600 = 28,800.
     */
    public static final int SECONDS_PER_8_HOURS = 28800;
    /**
     * 18 × 3600 = 64,800.
     */
    public static final int SECONDS_PER_18_HOURS = 64800;
    public static final double VALUE_0_004667 = 0.004666666666666667;
    public static final double VALUE_0_002333 = 0.0023333333333333335;
    public static final double VALUE_0_003867 = 0.0038666666666666667;
    public static final double VALUE_0_001933 = 0.0019333333333333333;
    public static final double VALUE_100 = 100.0;
    public static final int VALUE_15_B = 15;
    public static final int VALUE_2 = 2;
    public static final int VALUE_90 = 90;
    public static final int VALUE_20 = 20;
    public static final float VALUE_66_5 = 66.5f;
    public static final float VALUE_655_1 = 655.1f;
    public static final float VALUE_5_0 = 5.0f;
    public static final float VALUE_1_8 = 1.8f;
    public static final float VALUE_13_7 = 13.7f;
    public static final float VALUE_9_6 = 9.6f;
    public static final float VALUE_6_8 = 6.8f;
    public static final float VALUE_4_7 = 4.7f;
    public static final int VALUE_2_B = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;
    public static final int VALUE_7 = 7;
    public static final int VALUE_8 = 8;
    public static final int VALUE_9_B = 9;
    public static final int VALUE_10_B = 10;
    public static final int VALUE_11 = 11;

    public static final String KEY_LOGOUT_REASON = "up_logout_reason";
    public static final String KEY_NEWBAND_REASON = "up_newband_reason";
    public static final int REASON_0 = 0;
    public static final int REASON_1 = 1;
    public static final int REASON_2 = 2;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2_D = 2;

    public static final String APP_VERSION_STRING = "7-3.0.21";
    public static final String KEY_LAST_VERSION = "app_last_version";
    public static final String KEY_FRESH_INSTALL = "is_fresh_install";
    public static final String KEY_CURRENT_VERSION = "app_current_version";
    public static final String KEY_NEEDS_FIRST_IMPORT = "needs_first_import";

    public static final String UNKNOWN_VALUE_TEXT = "Unknown";

    public static final boolean DEFAULT_FLAG = false;

    public static final Boolean DEFAULT_BOOLEAN = true;

    static double[] valuesTable = {0.0, 0.0, 0.0, 0.0, 0.0, 3.5, 4.3, 5.0, 7.2, 9.5, 6.0, 7.4, 9.0, 11.0, 13.3, 3.5, 4.3, 5.1,
            6.0, 7.0, 3.7, 4.8, 6.2, 7.2, 8.0, 2.8, 3.5, 4.3, 6.1, 8.0, 2.0, 2.5, 3.3, 3.6, 4.0, 1.9, 2.3, 3.0, 3.5,
            4.0, 2.8, 3.8, 5.0, 6.5, 8.0, 5.0, 6.4, 8.0, 10.0, 12.0, 4.5, 5.7, 6.5, 7.8, 10.0, 5.0, 5.5, 7.3, 8.6, 9.5,
            3.7, 4.7, 5.8, 7.2, 8.0, 3.5, 6.0, 8.3, 10.3, 13.8, 4.0, 5.8, 7.5, 11.8, 13.0, 3.5, 4.3, 5.0, 7.2, 9.5, 0.0,
            0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 4.5, 6.0, 7.3, 8.0, 8.7, 4.5, 6.0, 6.5, 8.0, 9.3, 3.5, 4.3,
            4.8, 5.3, 5.3, 4.6, 5.8, 7.0, 8.5, 10.0, 4.3, 4.8, 5.3, 6.6, 8.0, 5.0, 6.0, 7.3, 8.5, 9.5, 5.4, 6.5, 7.3,
            8.5, 11.0, 6.8, 7.9, 9.0, 13.5, 15.5, 3.5, 4.8, 6.8, 11.0, 14.0, 2.8, 4.5, 6.0, 7.8, 9.5, 2.3, 3.0, 3.8,
            5.0, 7.2, 4.0, 5.5, 7.0, 8.5, 10.0};

    /**
     * Maps an event type name to its integer code with exact, case-sensitive string matches tested
     * in order; null, empty and unrecognized names all return CODE_0. For example "sleep" gives 3,
     * and "app_post" gives 12 like "generic". Several codes are written as literals equal to the
     * matching CODE_ constants, so the returned numbers are the same either way.
     */
    public static final int eventTypeToId(final String eventType)
    {
        int eventTypeId;

        // Checked first so the equals calls below never run on null.
        if (eventType == null || eventType.isEmpty())
        {
            return CODE_0;
        }

        if (eventType.equals("workout"))
        {
            eventTypeId = CODE_1;
        }
        else if (eventType.equals("meal"))
        {
            eventTypeId = CODE_2;
        }
        else if (eventType.equals("sleep"))
        {
            eventTypeId = CODE_3;
        }
        else if (eventType.equals("move"))
        {
            eventTypeId = CODE_4;
        }
        else if (eventType.equals("friend_joined"))
        {
            eventTypeId = CODE_5;
        }
        else if (eventType.equals("plan_joined"))
        {
            eventTypeId = CODE_6;
        }
        else if (eventType.equals("message"))
        {
            eventTypeId = CODE_7;
        }
        else if (eventType.equals("mood"))
        {
            eventTypeId = CODE_8;
        }
        else if (eventType.equals("water"))
        {
            eventTypeId = 23;
        }
        else if (eventType.equals("user_joined"))
        {
            eventTypeId = CODE_9;
        }
        else if (eventType.equals("body"))
        {
            eventTypeId = CODE_10;
        }
        else if(eventType.equals("cardiac"))
        {
            eventTypeId = CODE_11;
        }
        else if (eventType.equals("generic") || eventType.equals("app_event") || eventType.equals("app_post")) // The generic, app_event and app_post events should be treated as a generic event.
        {
            // Three names share one code, so callers cannot recover which of them was given.
            eventTypeId = CODE_12;
        }
        else if (eventType.equals("achievement"))
        {
            eventTypeId = 13;
        }
        else if (eventType.equals("pledge"))
        {
            eventTypeId = 14;
        }
        else if (eventType.equals("wellness_communication"))
        {
            eventTypeId = 15;
        }
        else if (eventType.equals("duel"))
        {
            eventTypeId = 16;
        }
        else if (eventType.equals("insight"))
        {
            eventTypeId = 17;
        }
        else if (eventType.equals("sleep_recovery"))
        {
            eventTypeId = 18;
        }
        else if (eventType.equals("workout_recovery"))
        {
            eventTypeId = 19;
        }
        else if (eventType.equals("heartrate"))
        {
            eventTypeId = 20;
        }
        else if (eventType.equals("duel"))
        {
            eventTypeId = 16;
        }
        else if (eventType.equals("wellness_group_move"))
        {
            eventTypeId = 21;
        }
        else if (eventType.equals("conversation"))
        {
            eventTypeId = 22;
        }
        else
        {
            eventTypeId = CODE_0;
        }

        return eventTypeId;
    }

    public static final int VALUE_34 = 34;
    public static final int VALUE_12_D = 12;

    /**
     * Splits a length into whole feet and rounded inches, returned as {feet, inches}. For 1.8 m:
     * 1.8 × 39.37008 = 70.87 inches, 70.87 / 12 truncates to 5 feet, and 70.87 % 12 = 10.87 rounds
     * to 11, giving {5, 11}.
     */
    public static int[] metersToFeetAndInches(final float meters) {
        final int[] result = new int[2];

        final float inches = meters * INCHES_PER_METER;

        result[0] = (int) (inches / 12);
        result[1] = Math.round(inches % 12);

        // Rounding the remainder can yield 12, which is carried into feet: 1.82 m is 71.65 inches,
        // so 5 feet and 11.65 rounding to 12, stored as {6, 0}.
        if (result[1] == 12) {
            result[0] += 1;
            result[1] = 0;
        }

        return result;
    }

    /**
     *
     * @param feet
     * @param inches
     * @return The corresponding number of meters.
     */
    public static float feetAndInchesToMeters(final int feet, final int inches) {
        // 5 feet 11 inches is 71 inches × 0.0254 = 1.8034 m; inches above 11 are simply added, so
        // 5 and 14 equals 6 and 2.
        final float totalInches = feet * 12 + inches;
        return totalInches * METERS_PER_INCH;
    }

    public static float kgToPounds(final float kg)
    {
        // Multiplies by 2.2046225, e.g. 10 kg gives about 22.05 pounds.
        return kg * KG_PER_POUND;
    }

    public static float poundsToKg(final float pounds)
    {
        // Multiplies by 0.45359236, e.g. 10 pounds gives about 4.54 kg; the two factors are
        // reciprocals, so a round trip returns close to the starting value.
        return pounds * POUNDS_PER_KG;
    }

    /**
     * Utility method to produce a URI out of the NuDgE url and the relative path to a resource.
     * If the parameter is already an absolute URI, it is returned as is.
     *
     * @return A fully-resolved URI, or null if the parameter is null or not a valid URI.
     */
    public static URI resolveUri(final String imageUrl)
    {
        // Stays null until parsing succeeds, so a malformed imageUrl leads to a null return after
        // the stack trace is printed.
        URI uri = null;
        if (imageUrl == null)
        {
            return uri;
        }

        try
        {
            // The base comes from NudgeUrl and is read before imageUrl is parsed.
            final URI serverHostURI = NudgeUrl.getBaseUri();
            uri = new URI(imageUrl);

            // Absolute URIs (those with a scheme) are returned unchanged; relative ones follow
            // java.net.URI resolution, so a path starting with a slash replaces the base's path
            // and other paths resolve against the base path's directory.
            if (!uri.isAbsolute())
            {
                uri = serverHostURI.resolve(uri);
            }

        }
        catch (final URISyntaxException e)
        {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Truncate a string if it is too long, and add ellipses if needed
     *
     * @param originalString
     * @param maxLength
     * @return
     */
    public static String truncateWithEllipsis(final String originalString, final int maxLength) {
        // Keeps the result at exactly maxLength characters: for a 10-character string and
        // maxLength 8, the first 5 characters plus "..." are returned. originalString must be
        // non-null, and maxLength must be at least 3 whenever truncation happens, or substring
        // throws.
        if (originalString.length() > maxLength) {
            return originalString.substring(0, maxLength - 3) + "...";
        } else {
            return originalString;
        }
    }

    /**
     * In these patterns h is the 12-hour clock with a as the AM/PM marker, while the full pattern
     * uses HH for 24-hour time plus milliseconds and a zone offset.
     */
    public static final String DATE_FORMAT_SHORT = "EEE MMM d h:mm a";
    public static final String DATE_FORMAT_DAY = "EEE MMMM d";
    public static final String DATE_FORMAT_FULL = "EEE MMMM d HH:mm:ss.SSSZ";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_APP_ID_SECONDARY = "YOUR_SECONDARY_FACEBOOK_APP_ID";

    public static final String SUPPORT_EMAIL = "mobilesupport@app.example";
    public static final String BUGS_EMAIL = "android-bugs@app.example";
    public static final String TRANSLATION_FEEDBACK_EMAIL = "translation-feedback@app.example";
    public static final String FEEDBACK_EMAIL = "feedback@app.example";

    public static final String SOCIAL_SHARE_KEY = "social_share";

    public static final String OPEN_ACTION_KEY = "UPOPEN";
    public static final String OPEN_NO_SETTINGS_KEY = "UPOPEN_NO_SETTINGS";

    public static final int VALUE_1_B = 1;
    public static final int VALUE_2_C = 2;
    public static final int VALUE_3_B = 3;
    public static final int VALUE_4_B = 4;
    public static final int VALUE_5_B = 5;

    public static final float VALUE_0_1 = 0.1f;
    public static final float VALUE_0_9 = 0.9f;

}
