package com.telnonex.support;

import android.util.Log;

/**
 * Where Logger sends each message that passed its level check: logcat at the tag's priority, and
 * the log file writer behind CrashHandler.
 */
class LogDispatcher {

    static void dispatch(String tag, String message, Logger.LogTag level) {
        switch (level) {
            case ERROR:
                Log.e(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            default:
                Log.v(tag, message);
                break;
        }
        CrashHandler.log(tag, message, level);
    }
}
