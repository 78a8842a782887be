/*
 * Keeps the server's Google Now refresh token current. scheduleTokenCheck sets a daily wake-up
 * alarm that broadcasts to GoogleNowCheckTokenAlarmReceiver, which calls checkRefreshToken. That
 * method asks the server whether its stored token is valid, but only when a current user with a
 * non-empty xid exists. The shared static listener then requests a new token with the server
 * client id only when the answer says the token is invalid.
 */
package com.pridarix.up.googlenow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.GoogleNowRequest;
import com.pridarix.up.datamodel.GoogleNowRefresh;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;

public class GoogleNowHelper {

	// Constants
	private static final String LOG_TAG = "GoogleNow";

	// Constants
	private static String androidClientId = "ANDROID_CLIENT_ID.apps.googleusercontent.com";
	private static String serverClientId = "SERVER_CLIENT_ID.apps.googleusercontent.com";

	public static void scheduleTokenCheck(final Context context) {
		// Sets a new alarm every 24 hours to check refresh token
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The trigger time is 2000 ms of elapsed time since boot, which has normally passed
		// already, so the first check runs soon after scheduling. The same PendingIntent is reused
		// with FLAG_UPDATE_CURRENT, so scheduling again replaces the alarm rather than adding a
		// second one.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				2000L,
				AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(context, R.id.mL,
						new Intent(context, GoogleNowCheckTokenAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}


	public static void checkRefreshToken(Context context) {
		JBLog.debug(LOG_TAG, "checkRefreshToken");
		User user = User.getCurrent();

		// Check if the current user is available
		if (user == null || user.xid == null || user.xid.isEmpty()) {
			JBLog.debug(LOG_TAG, "No current user, ignoring the request");
			return;
		}

		new GoogleNowRequest.GoogleNowCheckRefreshToken(context, refreshTokenListener).enqueue();
	}

	private static ArmstrongTask.OnTaskResultListener<GoogleNowRefresh> refreshTokenListener = new ArmstrongTask.OnTaskResultListener<GoogleNowRefresh>() {

		@Override
		public void onResult(GoogleNowRefresh refresh,
				ArmstrongTask<GoogleNowRefresh> task) {
			// A null response or a missing is_valid counts as valid, so no new token is requested.
			if (refresh != null && refresh.is_valid != null && !refresh.is_valid) {
				final Context context = ArmstrongApplication.getInstance().getApplicationContext();
				new GoogleNowRequest.GoogleNowRefreshToken(context, getServerClientId(), null).enqueue();
				JBLog.debug(LOG_TAG, "Google now refresh token requested");
			} else {
				JBLog.debug(LOG_TAG, "Server has the valid token, not requesting for new token");
			}
		}
	};

	private static String getServerClientId() {
		return serverClientId;
	}

}
