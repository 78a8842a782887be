/*
 * Stand-in for the Samsung Motion SDK (com.samsung.android.sdk.motion): not the library; no registry serves it.
 * Thrown by Smotion.initialize when the device cannot run Samsung Motion; getType() tells why.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int DEVICE_NOT_SUPPORTED = 1;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
