/*
 * Keeps one process-wide Android Context in a static field and derives the app's private files
 * directory and the sensor service from it. setContext must run before any other call, because
 * getFilesDirectory and getSensorManager dereference the stored context directly.
 */
package com.telnonex.support;

import android.content.Context;
import android.hardware.SensorManager;

import java.io.File;

public class AppContext {

/*******************************************************************************
*
*               Class data
*
*******************************************************************************/

    private static Context context;

/*******************************************************************************
*
*               Interface
*
*******************************************************************************/

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static File getFilesDirectory() {
        return context.getFilesDir();
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

}
