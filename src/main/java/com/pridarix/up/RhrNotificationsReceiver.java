/*
 * Handles the alarms behind resting heart rate tip notifications. Each broadcast carries an
 * RhrNotificationsUtils.RhrNotificationType under "rhr_notification_type", and onReceive checks
 * today's Score or the current User's reminders to decide whether to call
 * RhrNotificationsUtils.showNotification for that type. Every exception thrown inside onReceive is
 * caught and logged rather than propagated.
 */
package com.pridarix.up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.localnotifications.RhrNotificationsUtils;

public class RhrNotificationsReceiver extends BroadcastReceiver {

    private static final String TAG = RhrNotificationsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Score score;
            // getDatefordaysback(0) is today's date key. When no Score is stored for today, a new,
            // unsaved Score stands in, so the meal checks below read its initial counts.
            if (Score.getScore(UserEventsSync.getDatefordaysback(0)) == null) {
                score = new Score();
            } else {
                score = Score.getScore(UserEventsSync.getDatefordaysback(0));
            }

            // If the extra is absent, type is null and switching on it throws
            // NullPointerException; a value of another type makes the cast throw. Both are caught
            // at the bottom.
            final RhrNotificationsUtils.RhrNotificationType type = (RhrNotificationsUtils.RhrNotificationType) intent
                    .getSerializableExtra("rhr_notification_type");

            switch (type) {

                case NO_WATER:
                    JBLog.debug(TAG,"<Heart Rate><Rhr Notifications> NO_WATER 3 pm alarm ...");
                    // The water tip is shown only when no water has been logged today.
                    if (score.meals.num_water == 0){
                        RhrNotificationsUtils.showNotification(context, type, 0);
                    } else {
                        JBLog.debug(TAG,"<Heart Rate><Rhr Notifications> num_water != 0, some water logged, wont display notifications, aborting");
                    }           
                    
                    break;
                case NO_BEDTIME:
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> NO_BEDTIME 9.45 pm alarm ...");
                    // A null reminders array and an empty one both count as no reminders; any
                    // reminder suppresses the bedtime tip.
                    if ((User.getCurrent().reminders() == null) || (User.getCurrent().reminders() != null && User.getCurrent().reminders().length == 0)) {
                        RhrNotificationsUtils.showNotification(context, type, 0);
                    } else {
                        JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> some reminder already set, wont display notifications, aborting");
                    }
                    break;
                case FIRST_RHR:
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> FIRST_RHR 20 min alarm ...");
                    // The rhr value captured when the alarm was scheduled is shown in the notification.
                    int rhr = intent.getExtras().getInt("first_rhr_notification");
                    JBLog.debug(TAG,"<Heart Rate><Rhr Notifications> rhr: " + rhr);
                    // FIRST_RHR is the only type that passes a real value as the third argument;
                    // every other call passes 0.
                    RhrNotificationsUtils.showNotification(context, type, rhr);
                    break;
                case FIRST_MEAL:
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> FIRST_MEAL 30 min alarm ...");
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> num_foods: "+score.meals.num_foods);
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> num_drinks: "+score.meals.num_drinks);
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> num_meals: "+score.meals.num_meals);
                    // The meal tip is shown once at least one meal is logged today. The food and
                    // drink counts are logged but do not affect the decision.
                    if (score.meals.num_meals > 0) {
                        RhrNotificationsUtils.showNotification(context, type, 0);
                    } else {
                        JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> num_foods is not > 0, wont display notifications, aborting");
                    }
                    break;
                case AVOID_CAFFEINE:
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> AVOID_CAFFEINE 5 pm alarm ...");
                    // AVOID_CAFFEINE and IDLE_TIME have no data check and are shown whenever their
                    // alarm fires.
                    RhrNotificationsUtils.showNotification(context, type, 0);
                    break;
                case IDLE_TIME:
                    JBLog.debug(TAG, "<Heart Rate><Rhr Notifications> IDLE_TIME 8 pm alarm ...");
                    RhrNotificationsUtils.showNotification(context, type, 0);
                    break;
                default:
                    JBLog.debug(TAG,"unknown RHR notification type:" + type);
                    break;
            }
        } catch (Exception e) {
            // The full stack trace goes to the debug log, and the broadcast ends without a
            // notification unless one was already shown.
            JBLog.debug(TAG,"error receiving RHR notifications:" + Log.getStackTraceString(e));
        }
    }
}
