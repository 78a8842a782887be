/*
 * Schedules one-off heart-rate tips as local notifications for the current user.
 * scheduleNotifications checks the user's past bands and the current band, and only then calls
 * each per-type scheduler. Each scheduler loads the user's RhrNotifications record, stops if the
 * record is null or its flag for that type is already set, and sets and saves the flag before
 * deciding. A scheduler that then finds its condition unmet clears the flag again so a later call
 * can retry. Most types register an AlarmManager broadcast to RhrNotificationsReceiver carrying
 * the type, while FIRST_MOVE calls showNotification at once, and showNotification builds and posts
 * the notification itself.
 */
package com.pridarix.up.localnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.RhrNotificationsReceiver;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.RhrNotifications;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.heartrates.HeartHealthActivity;
import com.pridarix.up.settings.SubSettingsFragmentActivity;

import java.util.Calendar;

/**
 * Handles scheduling of the RHR related in-app notifications.
 */
public class RhrNotificationsUtils {

    /**
     * This class represents the different types of available rhr notifications.
     */
    public enum RhrNotificationType {
        /**
         * Passed as a Serializable extra under EXTRA_RHR_NOTIFICATION_TYPE and switched on in
         * showNotification; FIRST_MOVE has no request code because it is never scheduled as an
         * alarm.
         */
        FIRST_MEAL, NO_WATER,FIRST_MOVE, IDLE_TIME, AVOID_CAFFEINE, FIRST_RHR,NO_BEDTIME
    }

    /**
     * Each alarm type gets its own request code so its PendingIntent stays distinct; scheduling
     * the same type again with FLAG_UPDATE_CURRENT updates that one alarm instead of adding a
     * second.
     */
    public static final int firstRhrRequestCode= R.id.ln;
    public static final int firstMealRequestCode= R.id.lk;
    public static final int noWaterRequestCode= R.id.Cr;
    public static final int idleTimeRequestCode= R.id.pI;
    public static final int avoidCaffeineRequestCode= R.id.ch;
    public static final int noBedtimeRequestCode= R.id.Cl;

    /**
     * Intent extra name for the rhr type.<br>
     * {@link RhrNotificationsUtils.RhrNotificationType} required.
     *
     */
    public static final String EXTRA_RHR_NOTIFICATION_TYPE = "rhr_notification_type";
    /**
     * Carries score.heartrate.rhr alongside the FIRST_RHR type, set only by
     * scheduleFirstRhrNotification.
     */
    public static final String EXTRA_FIRST_RHR_NOTIFICATION = "first_rhr_notification";

    /**
     * Delay to schedule the notification for the FirstRhr event, in minutes.
     */
    public static final int firstRhrDelayMinutes = 20;
    /**
     * Minimum amount of steps in order to trigger the notification for the FirstMove event.
     */
    public static final int firstMoveMinSteps = 1000;
    /**
     * Delay to schedule the notification for the FirstMeal event, in minutes.
     */
    public static final int firstMealDelayMinutes = 30;
    /**
     * Defines the time to schedule the notification for the IdleTime event.
     */
    public static final int idleTimeStartHour = 20;
    /**
     * Added to 20:00 this gives 17:00 the next day.
     */
    public static final int idleTimeDurationHours = 21;
    public static final int avoidCaffeineHour = 17;
    /**
     * 17 + 24; set as HOUR_OF_DAY on a lenient Calendar it rolls over to 17:00 the next day.
     */
    public static final int avoidCaffeineAlarmHour = 41;

    public static final int noBedtimeStartHour = 21;
    public static final int noBedtimeStartMinute = 45;
    /**
     * 21 + 24; with the minute still at 45 it rolls over to 21:45 the next day.
     */
    public static final int noBedtimeAlarmHour = 45;

    public static final int noWaterHour = 15;
    /**
     * 15 + 24, which rolls over to 15:00 the next day.
     */
    public static final int noWaterAlarmHour = 39;

    private static final String logTag = RhrNotificationsUtils.class.getSimpleName();

    /**
     * Created eagerly; it holds no per-instance state, so every caller shares the same stateless
     * object.
     */
    private static RhrNotificationsUtils instance = new RhrNotificationsUtils();
    /**
     * Gets instance of this class.
     *
     * @return Instance of this class.
     */
    static public RhrNotificationsUtils getInstance() {
        return instance;
    }

    /**
     * Entry point: schedules every tip type, but only for a current user who has never used any of
     * the three listed band types and whose current band reports isCloudType. Repeated calls are
     * cheap because each scheduler returns early once its flag is saved.
     */
    public void scheduleNotifications(Context context) {

        // Check if user had a Thorpe, Sky or Deion band paired before
        User user = User.getCurrent();
        // Despite its name, this also becomes true for the Deion band type.
        boolean userPairedThorpeOrSkyBefore = false;

        if (user != null && user.used_bands != null && user.used_bands.length > 0) {
            // The loop does not break, so each matching entry logs its own message; the result is
            // the same as stopping at the first match.
            for (String apiName : user.used_bands) {
                if (apiName.equals(BandManager.BandType.Thorpe.getApiName()) ||
                        apiName.equals(BandManager.BandType.Sky.getApiName()) ||
                        apiName.equals(BandManager.BandType.Deion.getApiName())) {

                    userPairedThorpeOrSkyBefore = true;
                    JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> band found in User.used_bands array, wont display notifications, aborting");
                }
            }
        }

        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> userPairedThorpeOrSkyBefore?:" + userPairedThorpeOrSkyBefore);

        // Current band
        JBand band = BandManager.getInstance().getCurrentBand();

        // Only when none of those bands was used before and the current band is a cloud type band
        if (!userPairedThorpeOrSkyBefore && user != null && band != null && band.isCloudType()) {

            // The schedulers are independent and each reads the record afresh, so their order
            // changes only the order of the log lines; each relies on User.getCurrent() still
            // returning the user checked just above.
            scheduleFirstRhrNotification(context);
            scheduleFirstMoveNotification(context);
            scheduleFirstMealNotification(context);
            scheduleNoWaterNotification(context);
            scheduleIdleTimeNotification(context);
            scheduleAvoidCaffeineNotification(context);
            scheduleNoBedtimeNotification(context);
        } else {
            // Reached when a listed band was used before, there is no user or band, or the band is
            // not a cloud type.
            JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> Rhr supporting band not paired, wont display notifications, aborting");
        }
    }

    /**
     * Unconditional once eligible: the flag is set for good and the alarm fires 30 minutes from
     * now, e.g. a call at 12:10 fires at 12:40.
     */
    private void scheduleFirstMealNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up FirstMealRhrNotification");
        // A null record means nothing is scheduled and nothing is saved for this type.
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_first_meal) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_first_meal = true;
        // Saved before the alarm is registered, so a crash after this point leaves the tip marked
        // as done without an alarm.
        rhrNotifications.save();

        Calendar cal = Calendar.getInstance();

        // fire up the notification in 30 minutes
        cal.add(Calendar.MINUTE, firstMealDelayMinutes);

        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up " + firstMealDelayMinutes + " minute timer ...");
        JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> alarm will be fired at: "+cal.getTime());

        // Schedule fire
        Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
        alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.FIRST_MEAL);
        // Broadcast to RhrNotificationsReceiver with the FIRST_MEAL type; FLAG_UPDATE_CURRENT
        // refreshes the extras of any pending alarm with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, firstMealRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot RTC_WAKEUP alarm in wall-clock milliseconds, which wakes the device if it is
        // asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Always schedules once eligible: 15:00 today if that is still ahead, otherwise 15:00
     * tomorrow.
     */
    private void scheduleNoWaterNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up NoWaterRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_no_water) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_no_water = true;
        rhrNotifications.save();

        Calendar currentTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        // fire up the notification at 3PM today, or at 3PM tomorrow if that time has passed
        cal.set(Calendar.HOUR_OF_DAY, noWaterHour);
        cal.set(Calendar.MINUTE, 0);
        // MILLISECOND is left at the current value, so the alarm lands up to a second after the
        // whole minute.
        cal.set(Calendar.SECOND, 0);

        // Setting HOUR_OF_DAY to 39 on the default lenient Calendar carries 24 hours into the
        // date, e.g. a call at 16:10 gives 15:00 the next day. At exactly 15:00:00 the time is not
        // after cal, so today's time is kept.
        if (currentTime.after(cal))
            cal.set(Calendar.HOUR_OF_DAY, noWaterAlarmHour);

        // Schedule fire
        JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> alarm will be fired at: "+cal.getTime());
        Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
        alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.NO_WATER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noWaterRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Not an alarm: if today's step figure has already reached 1000, the notification is shown
     * immediately; otherwise the flag is reset so the next scheduleNotifications call checks
     * again.
     */
    private void scheduleFirstMoveNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up FirstMoveRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_first_move) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_first_move = true;
        // The flag is saved as true before the step check and saved a second time if the check
        // fails.
        rhrNotifications.save();

        // check if we have at least 1K steps
        Score score;
        // Looks up the Score for UserEventsSync.getDatefordaysback(0), falling back to a fresh
        // Score when none exists. The lookup runs a second time in the else branch.
        if (Score.getScore(UserEventsSync.getDatefordaysback(0)) == null)
        {
            score = new Score();
        }
        else
        {
            score = Score.getScore(UserEventsSync.getDatefordaysback(0));
        }

        JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> # of steps is:" + score.move.goals.steps[0]);


        // Uses element 0 of move.goals.steps; e.g. 999 steps resets the flag and 1000 shows the
        // notification with an rhr of 0.
        if (score.move.goals.steps[0] >= firstMoveMinSteps)
            showNotification(context, RhrNotificationType.FIRST_MOVE,0);
        else {
            // revert the state of this preference
            rhrNotifications.rhr_notification_first_move = false;
            // Clearing the flag lets a later call try again; nothing else records the failed
            // attempt.
            rhrNotifications.save();
            JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> steps is less than 1000, aborting");
        }
    }


    /**
     * Schedules only when called after 20:00, for 21 hours after 20:00, i.e. 17:00 the next day; a
     * call before 20:00 resets the flag and does nothing, so it is retried on a later call.
     */
    private void scheduleIdleTimeNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up IdleTimeRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_idle_time) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_idle_time = true;
        rhrNotifications.save();

        Calendar currentTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        // reference time: 8PM today
        cal.set(Calendar.HOUR_OF_DAY, idleTimeStartHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // if curren time is after the 8PM
        if (currentTime.after(cal)) {
            // fire 21 hours after 8PM, i.e. at 5PM the next day
            cal.add(Calendar.HOUR,idleTimeDurationHours);
            // Unlike the set-based schedulers, add moves the date correctly across month and year
            // ends, e.g. 20:00 on 31 December plus 21 hours gives 17:00 on 1 January.
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> alarm will be fired at: "+cal.getTime());

            Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
            alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.IDLE_TIME);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idleTimeRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Schedule pending Intent
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Registered only inside this branch; the else branch leaves no alarm for this type.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
        else{
            // revert the state of this preference
            rhrNotifications.rhr_notification_idle_time = false;
            // Resets the flag so that a call made after 20:00 can schedule it.
            rhrNotifications.save();
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> currenttime:"+currentTime.getTime()+", is not after "+cal.getTime() +" aborting");
        }

    }

    /**
     * Always schedules once eligible: 17:00 today, or 17:00 tomorrow if 17:00 has already passed.
     */
    private void scheduleAvoidCaffeineNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up AvoidCaffeineRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_avoid_caffeine) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_avoid_caffeine = true;
        rhrNotifications.save();

        Calendar currentTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        // fire up the notification at 5PM today
        cal.set(Calendar.HOUR_OF_DAY, avoidCaffeineHour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // if current time is after 5PM, set it to 5PM tomorrow
        if (currentTime.after(cal))
            cal.set(Calendar.HOUR_OF_DAY, avoidCaffeineAlarmHour);

        // By here cal is 17:00 today, or HOUR_OF_DAY 41, which the lenient Calendar normalizes to
        // 17:00 tomorrow, e.g. a call at 18:30 fires the next day at 17:00.
        JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> alarm will be fired at: "+cal.getTime());
        Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
        alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.AVOID_CAFFEINE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, avoidCaffeineRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Schedules an alarm in 20 minutes only if today's Score already has a positive rhr, passing
     * that value along; otherwise the flag is reset for a later retry.
     */
    private void scheduleFirstRhrNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up FirstRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_first_rhr) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_first_rhr = true;
        rhrNotifications.save();

        Score score;
        // Same fallback as for the step count: with no stored Score a fresh one is used, and the
        // rhr test below decides.
        if (Score.getScore(UserEventsSync.getDatefordaysback(0)) == null)
        {
            score = new Score();
        }
        else
        {
            score = Score.getScore(UserEventsSync.getDatefordaysback(0));
        }

        // A value of 0 (or below) counts as no reading yet.
        if (score.heartrate.rhr > 0)
        {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> rhr is:" + score.heartrate.rhr);

            Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
            alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.FIRST_RHR);
            // The receiver gets the reading under EXTRA_FIRST_RHR_NOTIFICATION; the tip text is
            // formatted with it in showNotification.
            alarmIntent.putExtra(EXTRA_FIRST_RHR_NOTIFICATION,score.heartrate.rhr);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, firstRhrRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar cal = Calendar.getInstance();

            // fire up the notification in 20min
            cal.add(Calendar.MINUTE, firstRhrDelayMinutes);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

        }
        else{
            // revert the state of this preference
            rhrNotifications.rhr_notification_first_rhr = false;
            // Clearing the flag means each later scheduleNotifications call checks the rhr again
            // until a reading appears.
            rhrNotifications.save();
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> rhr is 0, aborting");
        }
    }

    /**
     * Always schedules once eligible: 21:45 today, or 21:45 tomorrow if that time has passed.
     */
    private void scheduleNoBedtimeNotification(Context context) {
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting up NoBedtimeRhrNotification");
        RhrNotifications rhrNotifications = RhrNotifications.getEvent(User.getCurrent().xid);

        // check if launched before
        if (rhrNotifications == null || rhrNotifications.rhr_notification_no_bedtime) {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> already launched before, so aborting");
            return;
        }

        // mark as launched
        rhrNotifications.rhr_notification_no_bedtime = true;
        rhrNotifications.save();

        Calendar currentTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        // fire up the notification at 9:45 PM
        cal.set(Calendar.HOUR_OF_DAY, noBedtimeStartHour);
        cal.set(Calendar.MINUTE, noBedtimeStartMinute);
        cal.set(Calendar.SECOND, 0);

        // if curren time is after 9:45pm, set it to 9:45pm tomorrow
        if (currentTime.after(cal))
            cal.set(Calendar.HOUR_OF_DAY, noBedtimeAlarmHour);


        // cal is 21:45 today, or HOUR_OF_DAY 45, which rolls over to 21:45 the next day since the
        // minute stays 45; e.g. a call at 22:00 fires the following evening.
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> alarm will be fired at: " + cal.getTime());
        Intent alarmIntent = new Intent(context, RhrNotificationsReceiver.class);
        alarmIntent.putExtra(EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationType.NO_BEDTIME);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noBedtimeRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Displays the notification for the given type.
     */
    public static void showNotification(Context context, RhrNotificationType notificationType, int rhr) {
        // Picks the text and the screen to open from the type, then posts one notification.
        // Callers pass rhr 0 when no reading applies; it is used in the FIRST_RHR text and always
        // put in the heart-health intent.
        JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> " + notificationType.name() + " notification setup..");

        Intent notifIntent;
        String notificationText = null;

        // setup body of message
        switch (notificationType) {
            case FIRST_MEAL:
                notificationText = context.getResources().getString(R.string.SI);
                break;
            case NO_WATER:
                notificationText = context.getResources().getString(R.string.SN);
                break;
            case FIRST_MOVE:
                notificationText = context.getResources().getString(R.string.SJ);
                break;
            case IDLE_TIME:
                notificationText = context.getResources().getString(R.string.SL);
                break;
            case AVOID_CAFFEINE:
                notificationText = context.getResources().getString(R.string.SH);
                break;
            case FIRST_RHR:
                // The only format string that takes an argument; the rhr value fills it.
                notificationText = context.getResources().getString(R.string.SK, rhr);
                break;
            case NO_BEDTIME:
                notificationText = context.getResources().getString(R.string.SM);
                break;
            default:
                JBLog.debug(logTag, "unknown rhr notification type");
                break;
        }

        // select activity
        if( notificationType== RhrNotificationType.NO_BEDTIME ) {
            JBLog.debug(logTag, "<Heart Rate><Rhr Notifications> setting reminder screen for " + notificationType.name() + ", to be launched on click");
            // NO_BEDTIME alone opens the settings screen, passing the reminders URI as a string
            // extra named data; every other type opens HeartHealthActivity.
            notifIntent = new Intent(context, SubSettingsFragmentActivity.class);
            notifIntent.putExtra("data", Uri.parse("settings://com.pridarix.up/reminders").toString());
        }else {
            JBLog.debug(logTag,"<Heart Rate><Rhr Notifications> setting heartrates details screen for "+notificationType.name()+", to be launched on click");
            notifIntent = new Intent(context, HeartHealthActivity.class);
            notifIntent.putExtra(HeartHealthActivity.EXTRA_SHOW_RHR_NOTIFICATION, true);
            notifIntent.putExtra(HeartHealthActivity.EXTRA_RHR_VALUE, rhr);
        }

        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by all types; intents for the same activity are treated as
        // equal, so FLAG_UPDATE_CURRENT overwrites the extras of the older PendingIntent, and an
        // earlier notification for that screen then opens with the newest rhr value.
        PendingIntent pendingNotifIntent = PendingIntent.getActivity(context, 0,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // The full text goes in BigTextStyle so long tips are not cut off when the notification is
        // expanded.
        notificationBuilder.setSmallIcon(R.drawable.EG)
                .setOngoing(false)
                .setContentTitle(context.getResources().getString(R.string.tT))
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

        // Use default lights and vibration
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setContentIntent(pendingNotifIntent);
        notificationBuilder.setAutoCancel(true);
        // setAutoCancel and the FLAG_AUTO_CANCEL added below both remove the notification when it
        // is tapped.
        Notification notification = notificationBuilder.getNotification();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is posted with id 0, so a new tip replaces any earlier one still on
        // screen instead of stacking.
        int lastIdx = 0;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(lastIdx, notification);
    }
}
