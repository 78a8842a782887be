/*
 * Wraps a JSON configuration object and exposes typed getters over it. Every read uses the opt*
 * accessors, so a missing or mistyped key yields a default (0, an empty string, null, or -1 for
 * the Twitter count) instead of an exception. The URL getters go through getLanguageUrl, which
 * picks the entry for the code from Utils.getLanguageCode and falls back to a top-level default.
 */
package com.pridarix.up.datamodel;

import com.pridarix.up.utils.Utils;

import org.json.JSONObject;

public class Configuration
{
    public final static String PAYMENTS_HOW_TO_PAY_URL = "how_to_pay_url";
    public final static String PAYMENTS_WHERE_TO_PAY_URL = "where_to_pay_url";


    /**
     * Never null, because both constructors substitute an empty object, so the getters need no
     * null checks.
     */
    private final JSONObject mJsonObject; // internal storage in JSON

    public Configuration()
    {
        mJsonObject = new JSONObject();
    }

    public Configuration(final JSONObject jsonObject)
    {
        // WhatsNew hands a missing "configuration" section in as null.
        mJsonObject = jsonObject != null ? jsonObject : new JSONObject();
    }

    public int getTwitterCharacterCount()
    {
        // -1 when the key is absent, which sets it apart from a real count of 0.
        return mJsonObject.optInt("twitter_character_count",-1);
    }

    public int getUserSuggestedBedtime()
    {
        return mJsonObject.optInt("user_suggested_bedtime");
    }

    public String getSystemMessage()
    {
        return mJsonObject.optString("system_message");
    }

    public int getUserDefaultStartSleep()
    {
        return mJsonObject.optInt("user_default_start_sleep");
    }

    public String getHeartRatesLearnMoreUrl()
    {
        return getLanguageUrl("heart_rate_learn_more_url");
    }

    public String getFoodScoreLearnMoreUrl()
    {
        return getLanguageUrl("food_score_learn_more_url");
    }

    public String getSleepTutorialUrl()
    {
        return getLanguageUrl("sleep_tutorial_learn_more_url");
    }

    public String getUpTermsUrl()
    {
        return getLanguageUrl("up_tos_url");
    }

    public String getUpPrivacyUrl()
    {
        return getLanguageUrl("up_privacy_url");
    }

    public BandHelpLinks.HelpLink getBandHelpLink(final String key)
    {
        // Null when there is no up_help_band section; otherwise the sub-object for key, which may
        // be null, is handed to HelpLink.fromJson.
        final JSONObject linkJsonObject = mJsonObject.optJSONObject("up_help_band");
        return linkJsonObject != null ? BandHelpLinks.HelpLink.fromJson(linkJsonObject.optJSONObject(key)) : null;
    }

    private String getLanguageUrl(final String key)
    {
        final String lang = Utils.getLanguageCode();
        String result = "";

        // key is expected to map to an object from language code to URL. Example: {"en":"u1"} with
        // code "de" makes optString return "", so the top-level "default" string is returned; a
        // missing key object behaves the same.
        final JSONObject languageJsonObject = mJsonObject.optJSONObject(key);
        if(languageJsonObject != null)
        {
            result = languageJsonObject.optString(lang);
        }

        return "".equals(result) ? mJsonObject.optString("default") : result;
    }

    public BatteryThresholds getBattery()
    {
        final JSONObject jsonObject = mJsonObject.optJSONObject("battery");

        final BatteryThresholds batteryThresholds = new BatteryThresholds();
        // The BatteryThresholds defaults stay only when the battery section is missing; once it is
        // present every field is overwritten, so an absent number becomes NaN and an absent
        // drain_model an empty string.
        if(jsonObject != null)
        {
            final float lowBatteryThreshold = (float) jsonObject.optDouble("low_battery_threshold");
            final float freshBatteryThreshold = (float) jsonObject.optDouble("fresh_battery_threshold");
            final String drainModel = jsonObject.optString("drain_model");

            batteryThresholds.low_battery_threshold = lowBatteryThreshold;
            batteryThresholds.fresh_battery_threshold = freshBatteryThreshold;
            batteryThresholds.drain_model = drainModel;
        }
        return batteryThresholds;
    }

    public String getHowToPayUrl()
    {
        // optString gives an empty string when the key is absent.
        return mJsonObject == null ? null : mJsonObject.optString(PAYMENTS_HOW_TO_PAY_URL);
    }

    public String getWhereToPayUrl()
    {
        return mJsonObject == null ? null : mJsonObject.optString(PAYMENTS_WHERE_TO_PAY_URL);
    }

    public String getHelp_LearnMoreUrl()
    {
        // Resolved by language like the other URL getters.
        return getLanguageUrl("up_help_learn_more_url");
    }

    public String getHelp_BandlessLearnMoreUrl()
    {
        return getLanguageUrl("bandless_learn_more_url");
    }
}
