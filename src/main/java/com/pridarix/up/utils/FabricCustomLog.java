/*
 * Declares event, sub-event and detail enums and two logging entry points; logFabricEvent has an
 * empty body, so its arguments are discarded.
 */
package com.pridarix.up.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class FabricCustomLog {

    public enum FabricMainEvent {
        NONE,
        BANDLESS
    }

    public enum FabricSubEvent {
        NONE,
        STEPS
    }

    public enum FabricInfo {
        NONE,
        CUM_DIFF_AVG_PER_SEC_GT_7,
        CUM_DIFF_AVG_PER_SEC_GT_13,
        CUM_DIFF_AVG_PER_MIN_GT_500,
        CUM_NEGATIVE,
        CUM_DIFF_NEGATIVE
    }

    public static void logFabricEvent(final FabricMainEvent fabricMainEvent, final FabricSubEvent fabricSubEvent, final FabricInfo fabricInfo) {
    }

    public static void logConnectingTime(final long time) {
        // Sends one Answers custom event named "app.connecting.time" with the given time as the
        // TimeToConnect attribute, in whatever unit the caller passes.
        CustomEvent customEvent = new CustomEvent("app.connecting.time");
        customEvent.putCustomAttribute("TimeToConnect", time);
        Answers.getInstance().logCustom(customEvent);
    }

}
