/*
 * Records a dismissed push notification system event and saves it each time this broadcast
 * arrives.
 */
package com.pridarix.up.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.up.datamodel.SystemEvent;

public class GCMNotificationClearReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SystemEvent.getPushNotificationsEvent("android.pushnotification.dismissed").save();
    }

}
