/*
 * Carries two wearable switches, step tracking and cards, through a DataMap at the path /settings.
 * The object has no setters, so values enter it only through readFromDataMap, which overwrites
 * both flags and returns the same instance. Writing adds the current time next to the flags, and
 * toString shows both flags for logging.
 */
package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;

/**
 * The wearable settings that can be set on the wearable device
 */
public class WearableSettings implements DataMappable {

    public static final String STEP_ENABLED_PREF_KEY = "preferences_android_wear_step_enabled";
    public static final String CARDS_ENABLED_PREF_KEY = "preferences_android_wear_cards_enabled";

    private static final String STEP_TRACKING_KEY = "STEP_TRACKING_ENABLED";
    private static final String CARDS_ENABLED_KEY = "CARDS_ENABLED";

    private boolean cardsEnabled;
    private boolean stepsEnabled;

    @Override
    public String getPath() {
        return "/settings";
    }

    @Override
    public void writeToDataMap(DataMap dataMap) {
        // the current time makes each write differ from the previous one
        dataMap.putLong("timestamp", System.currentTimeMillis());
        dataMap.putBoolean(STEP_TRACKING_KEY, stepsEnabled);
        dataMap.putBoolean(CARDS_ENABLED_KEY, cardsEnabled);
    }

    @Override
    public DataMappable readFromDataMap(DataMap dataMap) {
        // The timestamp written next to the flags is not read back; only the two booleans are
        // restored, and a missing key reads as the DataMap default.
        cardsEnabled = dataMap.getBoolean(CARDS_ENABLED_KEY);
        stepsEnabled = dataMap.getBoolean(STEP_TRACKING_KEY);
        return this;
    }

    public boolean isCardsEnabled() {
        return cardsEnabled;
    }

    public boolean isStepsEnabled() {
        return stepsEnabled;
    }

    @Override
    public String toString() {
        return "WearableSettings{" +
                "cardsEnabled=" + cardsEnabled +
                ", stepsEnabled=" + stepsEnabled +
                '}';
    }
}
