/*
 * Turns a scheduled alarm broadcast into a reminder notification when the alarm's day and minute
 * match the current time. On KitKat and later it then schedules the same alarm again. The alarm is
 * rebuilt from the intent extras, and its reminder type picks the icon and text.
 */
package com.pridarix.up;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.settings.ReminderFragment;

import java.util.Calendar;

public class ScheduledAlarmReceiver extends BroadcastReceiver {

	public static final String TAG = "com.pridarix.up.settings.ScheduledAlarmReceiver";

	// Tolerance in minutes when matching the alarm time against the current time; wider before KitKat.
	public static int toleranceMins;
	static {
		toleranceMins = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ? 1 : 3;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			Bundle bundle = intent.getExtras();
			Alarm alarm = Alarm.getAlarmFromBundle(bundle);

			// Alarms whose alarmType is 0 are skipped entirely, with no notification and no
			// rescheduling.
			if (alarm.alarmType != 0) {

				Calendar calendar = Calendar.getInstance();
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so day runs from 0 to 6
				// and bit 0 of dayMask stands for Sunday; a Monday gives day 1 and tests bit 1.
				int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				int currentMinutes = 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);

				JBLog.debug(TAG, "reminder get scheduled alarm reminderType " + alarm.reminderType + " dayMask " + alarm.dayMask
						+ " stopTimeMinsPastMidnight " + alarm.stopTimeMinsPastMidnight + " reminderBedtimeRoutineMins "
						+ alarm.reminderBedtimeRoutineMins + " current " + currentMinutes);

				// The window includes both ends: with a tolerance of 1 and a current time of 421
				// (07:01), stop times 420 to 422 match. Times are plain minutes of the day, so the
				// window does not reach across midnight.
				if (((alarm.dayMask >> day) & 0x1) == 1 && alarm.stopTimeMinsPastMidnight >= currentMinutes - toleranceMins
						&& alarm.stopTimeMinsPastMidnight <= currentMinutes + toleranceMins) {

					JBLog.debug(TAG, "reminder scheduled alarm prepare to show");

					int iconRid = 0;
					String title = null;
					String text = null;
					// This default title stays for every reminder type except 0, which replaces
					// it.
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(context
							.getString(R.string.fO));
					switch (alarm.reminderType) {
					case 3:
						if (alarm.reminderName == null || alarm.reminderName.length() == 0)
							alarm.reminderName = context.getString(R.string.Sm);
						iconRid = R.drawable.nS;
						break;
					case 0:
						iconRid = R.drawable.nP;
						// A stop time of 1320 plus a 30 minute routine gives 1350, which is then
						// formatted as a time of day.
						int time = alarm.stopTimeMinsPastMidnight + alarm.reminderBedtimeRoutineMins;
						title = context.getString(R.string.Sh);
						text = context.getString(R.string.Sg,
								ReminderFragment.formatMinutesPastMidnight(context, time));
						builder.setContentTitle(title);
						builder.setContentText(text);
						break;
					case 1:
						if (alarm.reminderName == null || alarm.reminderName.length() == 0)
							alarm.reminderName = context.getString(R.string.Sl);
						iconRid = R.drawable.nT;
						break;
                    case 2:
                        if (alarm.reminderName == null || alarm.reminderName.length() == 0)
                            alarm.reminderName = context.getString(R.string.Sk);
                        iconRid = R.drawable.nR;
                        break;
					default:
						if (alarm.reminderName == null || alarm.reminderName.length() == 0)
							alarm.reminderName = context.getString(R.string.Sj);
						iconRid = R.drawable.nN;
						break;
					}
					// Only type 0 sets title, so every other type gets text built from the
					// reminder name, which the cases above fill with a default when it is empty.
					if (title == null)
						builder.setContentText(context.getString(R.string.Sf, alarm.reminderName));
					builder.setSmallIcon(iconRid);
					Notification notification = builder.build();

					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.defaults |= Notification.DEFAULT_VIBRATE;

					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is fixed, so a later reminder replaces one still showing.
					manager.notify(1404250, notification);
				}
				
				//for android 4.4 or later, reschedule the alarm again
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Context  applicationContext = ArmstrongApplication.getInstance();
					Alarm alarmData = Alarm.getAlarmFromBundle(bundle);
					// The third argument is alarmType times 4 plus alarmOrder; type 1 with order 2
					// gives 6.
					String alarmOrder = Integer.toString(alarmData.alarmType * 4 + alarmData.alarmOrder);

					Alarm.scheduleAlarmNotification(applicationContext, alarmData, Integer.parseInt(alarmOrder));
				}
			}
		} catch (Exception e) {
			// Any exception from reading the bundle, notifying or rescheduling is logged and stops
			// here instead of propagating.
			JBLog.debug(TAG, "get scheduled alarm bundle error" + e.getLocalizedMessage());		
			e.printStackTrace();
		}
	}

}
