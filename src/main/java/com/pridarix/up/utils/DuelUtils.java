/*
 * Stateless helpers for the duel screens: thread-aware toasts, hiding the soft keyboard, a
 * smooth-step easing curve, and formatting a millisecond span as day, hour or minute text from
 * string resources.
 */
package com.pridarix.up.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.pridarix.up.R;

import java.util.concurrent.TimeUnit;

/**
 * General class for accessing all required utility methods in Duels
 */
public final class DuelUtils {

    private DuelUtils(){

    }

    public static void showToast(final Activity activity, final String message) {
        if (activity != null) {
            // Shown directly when already on the main thread, otherwise posted to the activity's
            // UI thread, so the toast is always created there.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public static void showToast(final Fragment f, final String message) {
        if (f != null) {
            // getActivity returns null for a detached fragment, and the Activity overload then
            // does nothing.
            DuelUtils.showToast(f.getActivity(), message);
        }
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The activity must have a focused view; getCurrentFocus returns null otherwise and this
        // call throws NullPointerException.
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Calculates smooth step function between edge0 and edge1
     */
    public static double smoothStep(final double edge0, final double edge1, final double x) {
        final double result;
        // Out-of-range x is handled before dividing, so edge0 equal to edge1 never divides by
        // zero.
        if (x < edge0) {
            result = 0;
        } else if(x >= edge1) {
            result = 1;
        } else {
            // t runs from 0 to 1 and 3t² − 2t³ eases in and out, e.g. edges 0 and 10 with x 2.5
            // gives t 0.25 and 0.15625, and x 5 gives 0.5.
            final double t = (x - edge0) / (edge1 - edge0);
            result = t * t * (3 - 2 * t);
        }
        return result;
    }

    public static String formatDuration(final Context context, final long time) {
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        String duration = "";
        final long hours = TimeUnit.MINUTES.toHours(minutes);
        // more than 24 hours, use days in format (00d 00h)
        if (hours > 24) {
            final long days = TimeUnit.HOURS.toDays(hours);
            final long seconddHours = hours - days * 24;
            if (seconddHours > 0) {
                duration = context.getString(R.string.yg, days, seconddHours);
            } else {
                // no remaining hours
                duration = context.getString(R.string.yh, days);
            }
        } else if (hours > 0) {
            // less than 24 hours but more than 0, show hours and minutes (00h 00m)
            final long remainingMinutes = minutes - hours * 60;
            if (remainingMinutes > 0) {
                duration = context.getString(R.string.yj, hours, remainingMinutes);
            } else {
                // no remaining minutes
                duration = context.getString(R.string.yi, hours);
            }
        } else if (minutes > 0) {
            // less than 1 hour but more than 0, show minutes (00m)
            duration = context.getString(R.string.yk, minutes);
        } else {
            // less than 1 minute, show a little
            if (time > 0) {
                // Zero or negative spans skip this and return the empty string.
                duration = context.getString(R.string.zK);
            }
        }
        return duration;
    }

}
