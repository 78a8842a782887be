/*
 * Snaps orientation sensor readings to the nearest of 0, 90, 180 or 270 degrees and keeps the last
 * one for getOrientation. Readings arrive only after the listener is enabled through
 * OrientationEventListener.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class PhoneOrientationMonitor extends OrientationEventListener {

    private static final String logTag = "armstrong.utils.PhoneOrientationMonitor";

    /**
     * Stays -1 until the first usable reading arrives.
     */
    private int orientation = -1;

    public PhoneOrientationMonitor(Context context) {
        super(context, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onOrientationChanged(int degrees) {

        // The ranges are half-open: 44 gives 0 and 45 gives 90. A reading of -1 matches no
        // branch and keeps the last orientation.
        if (degrees >= 225 && degrees < 315) {
            orientation = 270;
        } else if (degrees >= 135 && degrees < 225) {
            orientation = 180;
        } else if (degrees >= 45 && degrees < 135) {
            orientation = 90;
        } else if (degrees >= 315 || (degrees >= 0 && degrees < 45)) {
            orientation = 0;
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
