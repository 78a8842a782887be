/*
 * Static helpers that style an activity's action bar: the title is wrapped in a SpannableString
 * with a TypefaceSpan over its whole length, the icon and a solid background colour are applied,
 * and the bar's pixel height is read. The overloads taking a string resource id resolve it and
 * delegate to the matching String version, so each variant's null and empty check lives in one
 * place.
 */
package com.pridarix.up.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;

import com.pridarix.framework.utils.FontUtil;

public class ActionbarUtils {

    public static void setActionBarStyle(Activity activity, int titleRes, int actionbarColorRes, int iconResourceId,
            boolean groundLight) {
        String title = activity.getString(titleRes);
        setActionBarStyle(activity, title, actionbarColorRes, iconResourceId, groundLight);
    }

    /**
     * The title is set before the icon and background; when the title is null or empty, only the
     * icon and background change and any earlier title stays on the bar.
     */
    public static void setActionBarStyle(Activity activity, String title, int actionbarColorRes,
            int iconResourceId, boolean groundLight) {
        ActionBar actionBar = activity.getActionBar();

        setActionBarTitle(activity, title, groundLight);
        actionBar.setIcon(iconResourceId);
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
                actionbarColorRes)));
    }

    public static void setActionBarTitle(Activity activity, String title, boolean groundLight) {
        if (title == null || title.length() == 0) {
            return;
        }
        SpannableString spanString = new SpannableString(title);
        // The span runs from index 0 to the full length with exclusive-exclusive flags; a true
        // groundLight passes opaque black ARGB text for a light bar, and false passes opaque
        // white.
        spanString.setSpan(
                new TypefaceSpan(activity, FontUtil.TypefaceType.GothamMedium, groundLight ? 0xFF000000
                        : 0xFFFFFFFF),
                0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activity.getActionBar().setTitle(spanString);
    }

    public static void setActionBarTitle(Activity activity, String title) {
        if (title == null || title.length() == 0) {
            return;
        }
        SpannableString spanString = new SpannableString(title);
        // Unlike the three-argument variant, no colour is passed to TypefaceSpan here.
        spanString.setSpan(new TypefaceSpan(activity, FontUtil.TypefaceType.GothamMedium), 0,
                spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activity.getActionBar().setTitle(spanString);
    }

    public static void setActionBarTitle(Activity activity, int titleRes, boolean groundLight) {
        String title = activity.getString(titleRes);
        setActionBarTitle(activity, title, groundLight);
    }

    public static void setActionBarTitle(Activity activity, int titleRes) {
        String title = activity.getString(titleRes);
        setActionBarTitle(activity, title);
    }

    public static int getActionBarHeight(Activity activity) {
        int actionBarHeight = activity.getActionBar().getHeight();
        if (actionBarHeight != 0)
            return actionBarHeight;
        // Action bar not laid out yet: fall back to the theme's actionBarSize
        final TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, the method returns 0. Example: an attribute
        // of 56dp on a display with density 2.0 converts to 112 pixels.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity
                    .getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

}
