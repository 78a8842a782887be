/*
 * Builds the broadcast intents behind the yes and no buttons of sleep and workout recovery
 * notifications, and handles those broadcasts when they arrive. getYesIntent and getNoIntent
 * address each intent back to this receiver. They pack an action string and the recovery id, and
 * yes intents also carry the start time, end time and time zone as strings. onReceive reads these
 * extras back and cancels the matching notification. A yes then opens WorkoutSetupActivity or
 * SleepActivity with the recovery window, and a no enqueues a request that deletes the declined
 * recovery. While ConnectionListener reports no connection, every action is dropped.
 */
package com.pridarix.up;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.RecoveryRequest;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.utils.Utils;

public class RecoveryNotificationHandler extends BroadcastReceiver {

    /**
     * onReceive cancels notifications by these ids, so the recovery notifications must be posted
     * under the same ids for their buttons to dismiss them. Of the six ids, only
     * WORKOUT_NOTIFICATION_ID and SLEEP_NOTIFICATION_ID are used in this class.
     */
    public static final int WORKOUT_NOTIFICATION_ID = 11250605;
    public static final int SLEEP_NOTIFICATION_ID = 13487562;
    public static final int WORKOUT_PREVIEW_NOTIFICATION_ID = 11250603;
    public static final int SLEEP_PREVIEW_NOTIFICATION_ID = 13487565;
    public static final int GENERIC_NOTIFICATION_ID_E = 12369084;
    public static final int GENERIC_NOTIFICATION_ID_F = 14606046;
    /**
     * Extra keys shared by the intent builders and onReceive; both sides must use these constants
     * or the receiver finds nothing.
     */
    public static final String ACTION_EXTRA = "RecoveryNotificationHandler@Action";
    public static final String RECOVERY_ID_EXTRA = "RecoveryNotificationHandler@RecoveryId";
    public static final String RECOVERY_START_TIME_EXTRA = "RecoveryNotificationHandler@RecoveryStartTime";
    public static final String RECOVERY_END_TIME_EXTRA = "RecoveryNotificationHandler@RecoveryEndTime";
    public static final String RECOVERY_TIME_ZONE_EXTRA = "RecoveryNotificationHandler@RecoveryTimeZone";
    /**
     * Values stored under ACTION_EXTRA. onReceive matches them with equals, so any other value
     * falls through every branch and nothing happens.
     */
    public static final String WORKOUT_YES_ACTION = "workout_recovery_yes_action";
    public static final String WORKOUT_NO_ACTION = "workout_recovery_no_action";
    public static final String SLEEP_YES_ACTION = "sleep_recovery_yes_action";
    public static final String SLEEP_NO_ACTION = "sleep_recovery_no_action";
    private static final String TAG = RecoveryNotificationHandler.class.getSimpleName();

    /**
     * Returns null for any type other than 42 or 43, so callers must handle null. The times travel
     * as strings and are parsed back to long in onReceive, e.g. "1500000000" becomes 1500000000L.
     */
    public static Intent getYesIntent(final Context context, int notificationType,
                                      String recoveryIdStr, String startTime, String endTime, String timeZone) {
        Intent intent = null;
        switch (notificationType) {
            case 42: { // sleep recovery
                intent = new Intent(context, RecoveryNotificationHandler.class);
                intent.putExtra(ACTION_EXTRA, SLEEP_YES_ACTION);
                intent.putExtra(RECOVERY_ID_EXTRA, recoveryIdStr);
                intent.putExtra(RECOVERY_START_TIME_EXTRA, startTime);
                intent.putExtra(RECOVERY_END_TIME_EXTRA, endTime);
                intent.putExtra(RECOVERY_TIME_ZONE_EXTRA, timeZone);
                break;
            }
            case 43: { // workout recovery
                intent = new Intent(context, RecoveryNotificationHandler.class);
                intent.putExtra(ACTION_EXTRA, WORKOUT_YES_ACTION);
                intent.putExtra(RECOVERY_ID_EXTRA, recoveryIdStr);
                intent.putExtra(RECOVERY_START_TIME_EXTRA, startTime);
                intent.putExtra(RECOVERY_END_TIME_EXTRA, endTime);
                intent.putExtra(RECOVERY_TIME_ZONE_EXTRA, timeZone);
                break;
            }
            default: {
                // No break is needed here; control leaves the switch with intent still null.
                JBLog.debug(TAG, "getYesIntent : type not supported");
            }
        }
        return intent;
    }

    /**
     * Declining needs only the recovery id to delete the entry, so no time extras are added.
     */
    public static Intent getNoIntent(final Context context, int notificationType, String recoveryIdStr) {
        Intent intent = null;
        switch (notificationType) {
            case 42: { // sleep recovery
                intent = new Intent(context, RecoveryNotificationHandler.class);
                intent.putExtra(ACTION_EXTRA, SLEEP_NO_ACTION);
                intent.putExtra(RECOVERY_ID_EXTRA, recoveryIdStr);
                break;
            }

            case 43: { // workout recovery
                intent = new Intent(context, RecoveryNotificationHandler.class);
                intent.putExtra(ACTION_EXTRA, WORKOUT_NO_ACTION);
                intent.putExtra(RECOVERY_ID_EXTRA, recoveryIdStr);
                break;
            }

            default: {
                JBLog.debug(TAG, "getNoIntent : type not supported");
            }
        }
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action and the id are required by every branch; the time extras are checked later,
        // and only by the two yes branches.
        if (intent == null || !intent.hasExtra(ACTION_EXTRA) || !intent.hasExtra(RECOVERY_ID_EXTRA)) {
            JBLog.debug(TAG, "the intent is missing data.");
            return;
        }

        // Ignore the action when there is no network connection.
        if (!ConnectionListener.isConnected()) {
            return;
        }

        String action = intent.getStringExtra(ACTION_EXTRA);
        String recoveryIdStr = intent.getStringExtra(RECOVERY_ID_EXTRA);
        if (action.equals(WORKOUT_YES_ACTION)) {
            // A yes broadcast missing any time extra, or carrying a null one, returns without
            // cancelling, so the notification stays on screen.
            if (intent.hasExtra(RECOVERY_START_TIME_EXTRA) &&
                    intent.hasExtra(RECOVERY_END_TIME_EXTRA) &&
                    intent.hasExtra(RECOVERY_TIME_ZONE_EXTRA)) {
                String startTimeStr = intent.getStringExtra(RECOVERY_START_TIME_EXTRA);
                String endTimeStr = intent.getStringExtra(RECOVERY_END_TIME_EXTRA);
                String timeZoneStr = intent.getStringExtra(RECOVERY_TIME_ZONE_EXTRA);
                if ((startTimeStr != null) && (endTimeStr != null) && (timeZoneStr != null)) {
                    // Close the Notification.
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The cancel runs before parsing, so a malformed time still dismisses the
                    // notification even though no screen opens.
                    notificationManager.cancel(WORKOUT_NOTIFICATION_ID);

                    try {
                        // Long.valueOf unboxes into the long parameters. A value such as "abc"
                        // throws NumberFormatException, which is caught below, and the workout
                        // screen is not started.
                        startWorkoutRecovery(context, Long.valueOf(startTimeStr), Long.valueOf(endTimeStr), timeZoneStr,
                                recoveryIdStr);
                    } catch (NumberFormatException nfe) {
                        nfe.getStackTrace();
                    }
                }
            }
        } else if (action.equals(WORKOUT_NO_ACTION) || action.equals(SLEEP_NO_ACTION)) {
            // Both decline actions share this path. Only the cancelled id differs, and the same
            // DeleteRecovery request is queued with the recovery id.
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (action.equals(WORKOUT_NO_ACTION)) {
                notificationManager.cancel(WORKOUT_NOTIFICATION_ID);
            } else {
                notificationManager.cancel(SLEEP_NOTIFICATION_ID);
            }
            // Delete the declined recovery entry.
            new RecoveryRequest.DeleteRecovery(context, 0, recoveryIdStr, null).enqueue();
        } else if (action.equals(SLEEP_YES_ACTION)) {
            // Mirrors the workout yes branch but cancels SLEEP_NOTIFICATION_ID and hands the
            // window to startSleepRecovery.
            if (intent.hasExtra(RECOVERY_START_TIME_EXTRA) && intent.hasExtra(RECOVERY_END_TIME_EXTRA)
                    && intent.hasExtra(RECOVERY_TIME_ZONE_EXTRA)) {
                String startTimeStr = intent.getStringExtra(RECOVERY_START_TIME_EXTRA);
                String endTimeStr = intent.getStringExtra(RECOVERY_END_TIME_EXTRA);
                String timeZoneStr = intent.getStringExtra(RECOVERY_TIME_ZONE_EXTRA);
                if (startTimeStr != null && endTimeStr != null && timeZoneStr != null) {
                    // Close the Notification.
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(SLEEP_NOTIFICATION_ID);

                    try {
                        startSleepRecovery(context, Long.valueOf(startTimeStr),
                                Long.valueOf(endTimeStr), timeZoneStr, recoveryIdStr);
                    } catch (NumberFormatException nfe) {
                        nfe.getStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Despite the sleep* parameter names, these are the times carried by the workout yes intent.
     * They are passed as plain extras under "recovery_xid", "start_time", "end_time" and
     * "time_zone", which WorkoutSetupActivity must read with the same keys.
     */
    private void startWorkoutRecovery(Context context, long sleepStartTime, long sleepEndTime,
                                      String timeZone, String xid) {
        final Intent intent = new Intent(context, WorkoutSetupActivity.class);
        intent.putExtra("recovery_xid", xid);
        intent.putExtra("start_time", sleepStartTime);
        intent.putExtra("end_time", sleepEndTime);
        intent.putExtra("time_zone", timeZone);
        // A BroadcastReceiver's context is not an Activity, and starting an activity from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The recovery reaches SleepActivity through the application stash, not through extras. The
     * stash must be filled before startActivity, and EXTRA_FOR_SLEEP_RECOVERY tells the activity
     * to read EXTRA_SLEEP_RECOVERY.
     */
    private void startSleepRecovery(Context context, long sleepStartTime, long sleepEndTime,
                                    String timeZone, String xid) {
        final Intent intent = new Intent(context, SleepActivity.class);

        // This object carries the whole window to SleepActivity through the stash below, in place
        // of separate time extras.
        SleepRecovery sleepRecovery = new SleepRecovery();
        sleepRecovery.timezone = timeZone;
        sleepRecovery.xid = xid;
        sleepRecovery.start_time = sleepStartTime;
        sleepRecovery.end_time = sleepEndTime;

        ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_SLEEP_RECOVERY, sleepRecovery);

        intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true); // stashedValue
        JBLog.debug(TAG, "sleep recovery: end_time = " + sleepRecovery.end_time);
        JBLog.debug(TAG, "sleep recovery: timezone = " + sleepRecovery.timezone);
        // end_time is scaled by 1000L before Utils.getDaysBack. Long arithmetic keeps e.g.
        // 1,500,000,000 × 1000 = 1,500,000,000,000 from overflowing an int.
        intent.putExtra("extra_param_days_back", Utils.getDaysBack(sleepRecovery.end_time * 1000L));
        // The id is sent twice: inside the stashed SleepRecovery and again as a plain extra.
        intent.putExtra("recovery_xid", xid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
