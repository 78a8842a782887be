/*
 * Broadcast receiver for the repeating alarm set in GoogleNowHelper; on each delivery it runs the
 * refresh-token check and logs the event.
 */
package com.pridarix.up.googlenow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;

public class GoogleNowCheckTokenAlarmReceiver extends BroadcastReceiver {

	// Constants
	private static final String LOG_TAG = "GoogleNowCheckTokenAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Check the refresh token each time the alarm fires
		GoogleNowHelper.checkRefreshToken(context);
		JBLog.debug(LOG_TAG, "received the alarm");
	}
}
