/*
 * Answers feature-flag questions from a JSON configuration in which each feature name maps to an
 * array. Element 0 holds the on/off state, and element 1, when present, holds an object of extra
 * settings. isEnabled reads the state, while getMetaData and getAutoSleepAnimTimeout read the
 * settings. getSlideshows combines both to pick slideshow entries for a type and version. The
 * shared instance comes from WhatsNew, and the static helpers show a disabled-feature dialog,
 * clear the stored "up_features" preference and check for an English locale.
 */
package com.pridarix.up.datamodel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Features {

    /*
     * Feature names.
     */
    public static final String UP_CLIENT_EVENTING = "up_client_eventing";
    public static final String UP_FOOD_SEARCH_TYPEAHEAD = "up_fooditem_search_typeahead";
    public static final String DAILY_DASHBOARD = "daily_dashboard";
    public static final String UP_USER_LOCATION = "up_user_location";
    public static final String UP_AUTO_SLEEP = "up_auto_sleep";
    public static final String UP_AUTO_SLEEP_ANIMATION_TIMEOUT = "up_auto_sleep_animation_timeout";
    public static final String UP_ODHR = "disabled_on_client_up_ondemand_hr";
    public static final String UP_SPARTA_BANDEVENTS = "up_sparta_bandevents";
    public static final String UP_SLIDESHOW = "up_slideshow";
    public static final String UP_APP_GALLERY = "up_app_gallery";
    public static final String UP_INVITE_FRIEND = "up_team_email_invites";
    public static final String UP_DUEL = "up_duel";
    public static final String UP_DUEL_SHARE = "up_duel_share";
    public static final String UP_DUEL_EMAIL_INVITES = "up_duel_email_invites";
    public static final String UP_FB_IMPORT = "up_fb_import";
    public static final String UP_ADDRESSBOOK_IMPORT = "up_addressbook_import";
    public static final String UP_SEARCH = "up_search";
    public static final String UP_HELP_SUPPORT = "up_help_support";
    public static final String UP_RATINGS_PROMPT = "up_android_ratings_prompt";
    public static final String UP_ENABLE_FABRIC_ANSWERS = "up_enable_fabric";
    public static final String UP_PASSIVE_LOCATION = "up_passive_location";
    public static final String UP_PAYMENTS = "up_payments";
    public static final String BARCODE_SEARCH = "barcode_search";
    public static final String SYSTEM = "system";
    public static final String UP_TEMP_GSR = "up_temp_gsr";
    public static final String UP_LIGHTWEIGHT_FOOD_LOGGING = "up_experiment_lightweight_food";
    public static final String UP_EXPERIMENT_CONTROL_SUFFIX = "_control";
    public static final String UP_EXPERIMENT_TREATMENT_SUFFIX = "_treatment";
    public static final String UP_EXPERIMENT_FOOD_METER_SALIENCE_ALWAYS = "up_experiment_food_meter_salience_always";
    public static final String UP_EXPERIMENT_FOOD_METER_SALIENCE_RECENTLY_LOGGED = "up_experiment_food_meter_salience_recently_logged";
    public static final String UP_EXPERIMENT_WATER_TIW_DROPLET_FILL = "up_experiment_water_tiw_droplet_fill";
    public static final String UP_EXPERIMENT_WATER_TIW_DONUT_FILL = "up_experiment_water_tiw_donut_fill";
    public static final String UP_EXPERIMENT_SLEEP_REFRAME = "up_experiment_sleep_reframe";
    public static final String UP_EXPERIMENT_CHEVRON_HIGHLIGHT = "up_experiment_chevron_highlight";



    /**
     * Never null after construction, because both constructors assign an object.
     */
    private final JSONObject mFeatures;

    public Features(JSONObject json) {
        // WhatsNew hands a missing "features" section in as null: no feature is on.
        mFeatures = json != null ? json : new JSONObject();
    }

    public Features() {
        mFeatures = new JSONObject();
    }

    public boolean isEnabled(String name) {
        JSONArray arr = mFeatures.optJSONArray(name);
        boolean enabled;

        /*
         * A feature missing from the configuration is disabled,
         * except for the system feature.
         */
        if (arr == null || arr.length() == 0) {
            // With no entry, isEnabled("system") is true and every other name is false.
            enabled = SYSTEM.equals(name);
        } else {
            // Only element 0 is checked, and case is ignored, so "ON" enables the feature while
            // "off" or any other value disables it.
            enabled = arr.optString(0).equalsIgnoreCase("on");
        }
        JBLog.debug(TAG, "Features %s is %s", name, String.valueOf(enabled));
        return enabled;
    }

    /**
     * Returns null when the feature has no array, and also when the array has no object at index
     * 1.
     */
    public JSONObject getMetaData(String name) {
        JSONArray arr = mFeatures.optJSONArray(name);
        if (arr == null) {
            return null;
        }
        return arr.optJSONObject(1);
    }

    public int getAutoSleepAnimTimeout() {
        JSONArray arr = mFeatures.optJSONArray(UP_AUTO_SLEEP);
        if (arr != null) {
            JSONObject json = arr.optJSONObject(1);
            if (json != null) {
                // optInt gives 0 when the timeout key is missing, the same result as the fallback
                // below.
                return json.optInt(UP_AUTO_SLEEP_ANIMATION_TIMEOUT);
            }
        }
        return 0;
    }

    public String[] getSlideshows(String type, String version) {
        if (isEnabled(UP_SLIDESHOW)) {
            JSONObject json = getMetaData(UP_SLIDESHOW);
            if (json != null) {
                // For example, version "4" looks up the key whats_new_4 in the slideshow settings.
                String key = "whats_new_" + version;
                String value = json.optString(key);
                // optString returns "" for a missing key, so a version with no entry yields an
                // empty array.
                if ("".equals(value)) {
                    return new String[0];
                }
                // The entry is itself JSON text, parsed into a map from slideshow type to an array
                // of strings.
                FeatureSlideshow fs = new Builder<FeatureSlideshow>(FeatureSlideshow.class)
                        .createFromJson(value);
                String[] ret = fs.get(type);
                // Falls back to the "default" entry, so the result is null only when neither the
                // type nor "default" is present.
                if (ret == null) {
                    ret = fs.get("default");
                }
                return ret;
            }
        }
        return new String[0];
    }

    public static final String TAG = Features.class.getSimpleName();

    public static Features getFeatures() {
        return WhatsNew.getWhatsNew().getFeatures();
    }

    public static void showDisabledDialog(Activity a) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(a);
        builder.setMessage(a.getString(R.string.feature_disabled_message));
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_positive_button, null);
        builder.show();
    }

    @SuppressLint("CommitPrefEdits")
    public static void clear() {
        SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences()
                .edit();
        // commit writes the preference synchronously before clear returns.
        editor.putString("up_features", null);
        editor.commit();
    }

    static class FeatureSlideshow extends HashMap<String, String[]> {

    }

    /**
     * Check for English language
     *
     * @return true if device language is English, false if other language
     */
    public static boolean isLocaleEnglish() {
        try {
            // getISO3Language can throw MissingResourceException when no three-letter code exists;
            // the catch below turns that into false.
            String deviceLanguage = Locale.getDefault().getISO3Language();
            String englishLanguage = Locale.ENGLISH.getISO3Language();
            if (deviceLanguage.equals(englishLanguage)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
