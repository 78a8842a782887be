/*
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore (Fabric Crashlytics): not the library; no registry
 * serves it. Nothing is uploaded: user data, keys, log lines and exceptions go to android.util.Log (tag
 * "Crashlytics").
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    static final String TAG = "Crashlytics";

    public void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id = " + identifier);
    }

    public void setUserName(String name) {
        Log.d(TAG, "user name = " + name);
    }

    public void setUserEmail(String email) {
        Log.d(TAG, "user email = " + email);
    }

    public void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
