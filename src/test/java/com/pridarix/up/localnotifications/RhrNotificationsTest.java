/*
 * Robolectric tests that post resting-heart-rate tips and check the posted text and the intent
 * behind each tip's contentIntent. Tips are posted through RhrNotificationsUtils.showNotification
 * or by RhrNotificationsReceiver on a broadcast built as its alarm sends it. posted() reads the
 * notification under id 0, so the tips checked here are expected under that id, with a later tip
 * replacing an earlier one.
 */
package com.pridarix.up.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.RhrNotificationsReceiver;
import com.pridarix.up.SignedIn;
import com.pridarix.up.heartrates.HeartHealthActivity;
import com.pridarix.up.settings.SubSettingsFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resting-heart-rate tips posted as local notifications, and the screen each one opens. */
@RunWith(RobolectricTestRunner.class)
public class RhrNotificationsTest {
    private final Context context = ArmstrongApplication.getInstance();

    private Notification posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void firstRhrTipOpensHeartHealthWithTheReading() {
        RhrNotificationsUtils.showNotification(context, RhrNotificationsUtils.RhrNotificationType.FIRST_RHR, 58);

        Notification tip = posted();
        assertEquals(context.getString(R.string.SK, 58), shadowOf(tip).getContentText().toString());
        // The contentIntent's saved intent is what a tap would start: HeartHealthActivity, with
        // the show flag set and the reading 58.
        Intent opens = shadowOf(tip.contentIntent).getSavedIntent();
        assertEquals(HeartHealthActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(HeartHealthActivity.EXTRA_SHOW_RHR_NOTIFICATION, false));
        assertEquals(58, opens.getIntExtra(HeartHealthActivity.EXTRA_RHR_VALUE, 0));
    }

    @Test
    public void aLaterRhrTipOpensHeartHealthWithItsOwnReading() {
        RhrNotificationsUtils.showNotification(context, RhrNotificationsUtils.RhrNotificationType.FIRST_RHR, 58);
        RhrNotificationsUtils.showNotification(context, RhrNotificationsUtils.RhrNotificationType.FIRST_RHR, 61);

        // Two tips of the same type are posted in a row. The notification under id 0 must now
        // carry 61, so the second posting's extras win over the first's 58.
        Intent opens = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(61, opens.getIntExtra(HeartHealthActivity.EXTRA_RHR_VALUE, 0));
    }

    @Test
    public void firstRhrAlarmShowsTheRateItCarries() {
        SignedIn.user();
        // The alarm as scheduleFirstRhrNotification sets it, with the day's resting rate.
        Intent alarm = new Intent(context, RhrNotificationsReceiver.class)
                .putExtra(RhrNotificationsUtils.EXTRA_RHR_NOTIFICATION_TYPE, RhrNotificationsUtils.RhrNotificationType.FIRST_RHR)
                .putExtra(RhrNotificationsUtils.EXTRA_FIRST_RHR_NOTIFICATION, 61);

        // The explicit broadcast is delivered on the main looper, which is idled so the receiver
        // has posted the tip before it is read.
        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.SK, 61), shadowOf(posted()).getContentText().toString());
    }

    @Test
    public void noBedtimeTipOpensTheReminderSettings() {
        // The value 0 is passed because this tip carries no reading. The intent must open
        // SubSettingsFragmentActivity with the reminders settings address in its data extra.
        RhrNotificationsUtils.showNotification(context, RhrNotificationsUtils.RhrNotificationType.NO_BEDTIME, 0);

        Intent opens = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(SubSettingsFragmentActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("settings://com.pridarix.up/reminders", opens.getStringExtra("data"));
    }
}
