/*
 * On a time zone change broadcast, saves and reports the new zone, reschedules alarm notifications
 * and marks the current band disconnected. Other actions are ignored, and any exception is printed
 * rather than thrown.
 */
package com.pridarix.up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.utils.TimeZoneUtils;

public class TimeZoneChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeZoneChangeReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                JBLog.debug(TAG, "in time zone receiver");

                TimeZoneUtils.saveAndReportTimezone(context);
                Alarm.rescheduleAlarmNotifications();

                // mark the current band as disconnected
                JBand jBand = BandManager.getInstance().getCurrentBand();
                // There may be no current band, in which case only the first two steps run.
                if (jBand != null) {
                    jBand.onDisconnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
