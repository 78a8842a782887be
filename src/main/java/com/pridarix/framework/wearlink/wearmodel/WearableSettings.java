/*
 * Holds the step tracking, cards and water logging flags, a step goal, a user xid and two
 * timestamps, and moves them between three places: a DataMap sent under SETTINGS_PATH, the default
 * SharedPreferences, and a static cached instance. getInstance loads the cache from preferences on
 * first use, and save writes the preferences and replaces the cache with the saved object. When
 * settings arrive from the other device, shouldUpdateFrom decides whether they replace the local
 * ones by comparing timestamps and the fields that equals checks.
 */
package com.pridarix.framework.wearlink.wearmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.DataMappable;
import com.pridarix.framework.wearlink.DataPath;

import java.util.Calendar;

/**
 * Encapsulates settings on the wearable.
 *
 */
public class WearableSettings implements DataMappable {

    // *****************************************************************************************************************
    // Constants
    // *****************************************************************************************************************
    private static final String TAG = "WearableSettings";

    /**
     * Keys for the DataMap sent between devices; the keys used for SharedPreferences are the
     * separate *_PREF constants further down.
     */
    private static final String TIMESTAMP_KEY = "TIMESTAMP";
    private static final String STEP_TRACKING_ENABLED_KEY = "STEP_TRACKING_ENABLED";
    private static final String CARDS_ENABLED_KEY = "CARDS_ENABLED";
    private static final String USER_XID_KEY = "USER_XID";
    private static final String LAST_SYNC_TIMESTAMP_KEY = "LAST_SYNC_TIMESTAMP";
    private static final String WATER_LOGGING_ENABLED_KEY = "WATER_LOGGING_ENABLED";
    private static final String STEP_GOAL_KEY = "STEP_GOAL";
    /**
     * Step goal that loadFromPreferences uses when no goal has been stored.
     */
    public static int DEFAULT_STEP_GOAL = 10000;

    // *****************************************************************************************************************
    // Data members
    // *****************************************************************************************************************
    private boolean stepsEnabled;
    private boolean cardsEnabled;
    private String userXid;
    private long timestamp;
    private long lastSyncTimestamp;
    private boolean waterLoggingEnabled;
    /**
     * Cache shared by getInstance and save: set on the first getInstance call and replaced by
     * every save, so the object last saved is what getInstance returns.
     */
    private static WearableSettings instance;
    private int stepGoal;

    // *****************************************************************************************************************
    // Keys for persisting settings
    // *****************************************************************************************************************
    public static final String STEP_ENABLED_PREF = "preferences_android_wear_step_enabled";
    public static final String CARDS_ENABLED_PREF = "preferences_android_wear_cards_enabled";
    public static final String LAST_SYNC_TIMESTAMP_PREF = "preferences_android_wear_last_sync_timestamp";
    public static final String TIMESTAMP_PREF = "preferences_android_wear_timestamp";
    public static final String USER_XID_PREF = "preferences_android_wear_user_xid";
    public static final String WATER_LOGGING_ENABLED_PREF = "preferences_android_wear_water_logging_enabled";
    public static final String STEP_GOAL_PREF = "preferences_android_wear_step_goal";

    // *****************************************************************************************************************
    // Public Methods
    // *****************************************************************************************************************
    public WearableSettings() { }

    /**
     * Reads preferences only while nothing is cached; after that, preference changes made other
     * than through save are not picked up.
     */
    public static WearableSettings getInstance(Context context) {
        if (instance == null) {
            instance = loadFromPreferences(context);
        }

        return instance;
    }

    /**
     * Convenience constructor for all members
     */
    public WearableSettings(boolean stepsEnabled, boolean cardsEnabled, String userXid, long timestamp,
                            long lastSyncTimestamp, boolean waterLoggingEnabled, int stepGoal) {
        this.stepsEnabled = stepsEnabled;
        this.cardsEnabled = cardsEnabled;
        this.userXid = userXid;
        this.timestamp = timestamp;
        this.lastSyncTimestamp = lastSyncTimestamp;
        this.waterLoggingEnabled = waterLoggingEnabled;
        this.stepGoal = stepGoal;
    }

    // *****************************************************************************************************************
    // Interface Implementations
    // *****************************************************************************************************************
    @Override
    public String getPath() {
        return DataPath.SETTINGS_PATH;
    }


    @Override
    public void toDataMap(DataMap dataMap) {
        // Sends the current time rather than the timestamp field, so the receiver's fromDataMap
        // records when the settings were sent, and that value is what shouldUpdateFrom compares
        // there.
        dataMap.putLong(TIMESTAMP_KEY, System.currentTimeMillis());
        dataMap.putBoolean(STEP_TRACKING_ENABLED_KEY, stepsEnabled);
        dataMap.putBoolean(CARDS_ENABLED_KEY, cardsEnabled);
        dataMap.putString(USER_XID_KEY, userXid);
        dataMap.putLong(LAST_SYNC_TIMESTAMP_KEY, lastSyncTimestamp);
        dataMap.putBoolean(WATER_LOGGING_ENABLED_KEY, waterLoggingEnabled);
        dataMap.putInt(STEP_GOAL_KEY, stepGoal);
    }

    @Override
    public DataMappable fromDataMap(DataMap dataMap) {
        // Fills this instance in place and returns it; every instance field is overwritten from
        // the map.
        this.timestamp = dataMap.getLong(TIMESTAMP_KEY);
        this.cardsEnabled = dataMap.getBoolean(CARDS_ENABLED_KEY);
        this.stepsEnabled = dataMap.getBoolean(STEP_TRACKING_ENABLED_KEY);
        this.userXid = dataMap.getString(USER_XID_KEY);
        this.lastSyncTimestamp = dataMap.getLong(LAST_SYNC_TIMESTAMP_KEY);
        this.waterLoggingEnabled = dataMap.getBoolean(WATER_LOGGING_ENABLED_KEY);
        this.stepGoal = dataMap.getInt(STEP_GOAL_KEY);

        return this;
    }

    // *****************************************************************************************************************
    // Getters and Setters
    // *****************************************************************************************************************
    public boolean isCardsEnabled() {
        return cardsEnabled;
    }

    public boolean isStepsEnabled() {
        return stepsEnabled;
    }

    @Override
    public String toString() {
        // Lists only the three enabled flags; the xid, the timestamps and the step goal are left
        // out.
        return "WearableSettings{" +
                "cardsEnabled=" + cardsEnabled +
                ", stepsEnabled=" + stepsEnabled +
                ", waterLoggingEnabled=" + waterLoggingEnabled +
                '}';
    }

    public boolean shouldUpdateFrom(final WearableSettings wearableSettings) {
        // True only when the other settings are strictly newer and differ in a field that equals
        // compares. Example: local timestamp 1000 and incoming 2000 with cardsEnabled flipped
        // gives true; incoming 2000 with identical fields, or incoming 1000 with any difference,
        // gives false. A null argument throws NullPointerException on the field access.
        if (wearableSettings.timestamp > this.timestamp && !this.equals(wearableSettings)) {
            JBLog.debug(TAG, "shouldUpdateUpon : TRUE");
            return true;
        }

        JBLog.debug(TAG, "shouldUpdateUpon : FALSE");
        return false;
    }

    public void save(Context context) {
        SharedPreferences.Editor sharedPrefsEditor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();

        sharedPrefsEditor.putBoolean(STEP_ENABLED_PREF, stepsEnabled);
        sharedPrefsEditor.putBoolean(CARDS_ENABLED_PREF, cardsEnabled);
        // Stores the time of the save, not this object's timestamp field, so a later
        // loadFromPreferences reports when the settings were last saved, while the field of this
        // object, which becomes the cache, is left unchanged.
        sharedPrefsEditor.putLong(TIMESTAMP_PREF, Calendar.getInstance().getTimeInMillis());
        sharedPrefsEditor.putLong(LAST_SYNC_TIMESTAMP_PREF, lastSyncTimestamp);
        sharedPrefsEditor.putString(USER_XID_PREF, userXid);
        sharedPrefsEditor.putBoolean(WATER_LOGGING_ENABLED_PREF, waterLoggingEnabled);
        // Stored under STEP_GOAL_KEY rather than STEP_GOAL_PREF; loadFromPreferences reads the
        // same key, so the two must change together.
        sharedPrefsEditor.putInt(STEP_GOAL_KEY, stepGoal);

        // apply writes to disk in the background, but the cache is replaced right away, so
        // getInstance returns the new values at once.
        sharedPrefsEditor.apply();
        instance = this;
    }

    private static WearableSettings loadFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing preferences fall back to all three flags true, xid null, timestamp the current
        // time, last sync 0 and DEFAULT_STEP_GOAL. Because the timestamp defaults to now, a
        // never-saved instance counts as current when shouldUpdateFrom compares incoming settings
        // against it.
        return new WearableSettings(prefs.getBoolean(STEP_ENABLED_PREF, true),
                prefs.getBoolean(CARDS_ENABLED_PREF, true),
                prefs.getString(USER_XID_PREF, null),
                prefs.getLong(TIMESTAMP_PREF, Calendar.getInstance().getTimeInMillis()),
                prefs.getLong(LAST_SYNC_TIMESTAMP_PREF, 0),
                prefs.getBoolean(WATER_LOGGING_ENABLED_PREF, true),
                prefs.getInt(STEP_GOAL_KEY, DEFAULT_STEP_GOAL));
    }

    public void setCardsEnabled(boolean cardsEnabled) {
        this.cardsEnabled = cardsEnabled;
    }

    public void setStepsEnabled(boolean stepsEnabled) {
        this.stepsEnabled = stepsEnabled;
    }

    public void setWaterLoggingEnabled(boolean waterLoggingEnabled) {
        this.waterLoggingEnabled = waterLoggingEnabled;
    }

    public boolean isWaterLoggingEnabled() {
        return waterLoggingEnabled;
    }

    public String getUserXid() {
        return userXid;
    }

    public void setUserXid(String userXid) {
        this.userXid = userXid;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStepGoal(int stepGoal){this.stepGoal = stepGoal;}
    public int getStepGoal(){return stepGoal;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance is never equal; the timestamp
        // field is not compared, so two settings with the same values taken at different times are
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        WearableSettings that = (WearableSettings) o;

        if (cardsEnabled != that.cardsEnabled) return false;
        if (stepsEnabled != that.stepsEnabled) return false;
        if (waterLoggingEnabled != that.waterLoggingEnabled) return false;
        if (lastSyncTimestamp != that.lastSyncTimestamp) return false;
        if(stepGoal != that.stepGoal) return false;
        // Two null xids count as equal; a null on only one side makes the objects differ.
        return !(userXid != null ? !userXid.equals(that.userXid) : that.userXid != null);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals and leaves out timestamp, so equal objects hash
        // equally. Example: all flags false, xid null, last sync 0 and goal 10000 keep the result
        // at 0 through each step and give 10000 at the end.
        int result = (cardsEnabled ? 1 : 0);
        result = 31 * result + (stepsEnabled ? 1 : 0);
        result = 31 * result + (waterLoggingEnabled ? 1 : 0);
        result = 31 * result + (userXid != null ? userXid.hashCode() : 0);
        // XORs the long's upper 32 bits into its lower ones before narrowing to int, so both
        // halves affect the hash.
        result = 31 * result + (int) (lastSyncTimestamp ^ (lastSyncTimestamp >>> 32));
        result = 31 * result + (stepGoal);
        return result;
    }
}
