package com.pridarix.up.heartrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.UserEventsSync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The heart-health trend, opened as the Me card's heart-rate control opens it, shows the resting heart rate. */
@RunWith(RobolectricTestRunner.class)
public class HeartScreensTest {
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    @Test
    public void trendShowsTheRestingHeartRate() throws Exception {
        me = StandInUsers.signUp();
        // The stand-in serves no heart rates yet: the days are stored as the app's sync stores them.
        for (int daysBack = 0; daysBack < 3; daysBack++) {
            HeartRatesItem day = new HeartRatesItem();
            day.xid = "hr-" + daysBack;
            day.user_xid = me.user.xid;
            day.date = UserEventsSync.getDatefordaysback(daysBack);
            day.time_created = System.currentTimeMillis() / 1000 - daysBack * 86400L;
            day.resting_heartrate = 58;
            day.bg_move_day_hr_ticks = day.bg_sleep_day_hr_ticks = day.ondemand_hr_ticks = new HeartRatesItem.HrTick[0];
            assertTrue(day.save());
        }
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, true);
        Intent intent = shadowOf(card).getNextStartedActivity();

        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, intent).setup().get();
        StandInUsers.waitFor(() -> ((TextView) screen.findViewById(R.id.Id)).length() > 0);

        TextView resting = (TextView) screen.findViewById(R.id.Id);
        assertEquals("58", resting.getText().toString());
        assertTrue(resting.isShown());
    }
}
