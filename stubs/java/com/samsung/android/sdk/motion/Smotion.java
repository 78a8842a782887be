/*
 * Stand-in for the Samsung Motion SDK (com.samsung.android.sdk.motion): not the library; no registry serves it.
 * This build holds no Samsung motion service client, so initialize() always throws SsdkUnsupportedException:
 * VENDOR_NOT_SUPPORTED on a non-Samsung device, DEVICE_NOT_SUPPORTED on a Samsung one. Callers then use the
 * platform step counter.
 */
package com.samsung.android.sdk.motion;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Smotion {

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        throw new SsdkUnsupportedException("Samsung Motion is not available in this build (stand-in SDK).",
                SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
    }

    /** initialize() never succeeds in this build. */
    boolean isInitialized() {
        return false;
    }
}
