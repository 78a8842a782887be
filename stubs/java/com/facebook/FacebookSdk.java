/*
 * Stand-in for the Facebook Android SDK: not the library; no registry serves it. It signs nobody in:
 * sdkInitialize only records the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
