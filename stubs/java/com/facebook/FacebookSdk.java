/*
 * Stand-in for the Facebook Android SDK: not the library; no registry serves it. It signs nobody in:
 * sdkInitialize has nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
