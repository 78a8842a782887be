package com.pridarix.up.heartrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.NonSwipeableViewPager;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Heart-health day/trend pager and the on-demand measurement screen open with their layouts. */
@RunWith(RobolectricTestRunner.class)
public class HeartScreensTest {
    private Activity host;

    @Before
    public void signIn() {
        User user = SignedIn.user();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void heartHealthPagerOpensOnTrendTab() {
        HeartHealthActivity.launch(host, 0, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(HeartHealthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NonSwipeableViewPager pager = (NonSwipeableViewPager) activity.findViewById(R.id.ok);
        assertNotNull(pager);
        // page 1 is the resting-heart-rate trend
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void onDemandHeartRateOpens() {
        // as HeartHealthDayFragment starts it
        Intent intent = new Intent(host, OnDemandHeartRateActivity.class)
                .putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_EXISTS, true)
                .putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_START_TS, System.currentTimeMillis() / 1000);
        Activity activity = Robolectric.buildActivity(OnDemandHeartRateActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.Df));
    }
}
