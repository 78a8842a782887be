/*
 * Stand-in for the Samsung Motion SDK (com.samsung.android.sdk.motion): not the library; no registry serves it.
 * Needs an initialized Smotion, which this build never has (see Smotion), so the constructor throws
 * IllegalStateException as the library does for an uninitialized Smotion.
 */
package com.samsung.android.sdk.motion;

import android.os.Looper;

public class SmotionPedometer {

    private ChangeListener listener;

    public SmotionPedometer(Looper looper, Smotion motion) {
        if (looper == null) {
            throw new IllegalArgumentException("Looper is null.");
        }
        if (motion == null || !motion.isInitialized()) {
            throw new IllegalStateException("Smotion is not initialized.");
        }
    }

    public void start(ChangeListener changeListener) {
        if (changeListener == null) {
            throw new IllegalArgumentException("ChangeListener is null.");
        }
        this.listener = changeListener;
    }

    public void stop() {
        if (listener == null) {
            throw new IllegalStateException("SmotionPedometer is not started.");
        }
        listener = null;
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    public static class Info {
        private final long timeStamp;
        private final long[] counts;

        Info(long timeStamp, long[] counts) {
            this.timeStamp = timeStamp;
            this.counts = counts;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        /** Step count of the given kind (0 = total). */
        public long getCount(int type) {
            return counts[type];
        }
    }
}
