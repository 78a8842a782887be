/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): not the library; no registry serves
 * it. Nothing is uploaded: every call is handed to CrashlyticsCore, which writes it to android.util.Log.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final Crashlytics FALLBACK = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    /** The kit given to Fabric.with(...), or a process-wide one when Fabric was not set up. */
    public static Crashlytics getInstance() {
        final Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit : FALLBACK;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }

    public static void log(String msg) {
        getInstance().core.log(msg);
    }

    public static void log(int priority, String tag, String msg) {
        getInstance().core.log(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        getInstance().core.setUserIdentifier(identifier);
    }

    public static void setString(String key, String value) {
        getInstance().core.setString(key, value);
    }

    public static void setInt(String key, int value) {
        getInstance().core.setString(key, Integer.toString(value));
    }

    public static void setBool(String key, boolean value) {
        getInstance().core.setString(key, Boolean.toString(value));
    }
}
