package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The goals screen, opened from Home by the move-goal insight action, shows the step goal the stand-in gave at sign-up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    @Test
    public void goalsShowTheStepGoal() throws Exception {
        me = StandInUsers.signUp();
        Intent insight = new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/move-goal");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, insight).setup().get();
        StandInUsers.waitFor(() -> home.findViewById(R.id.Oa) != null);

        TextView steps = (TextView) home.findViewById(R.id.Oa);
        assertEquals("10,000", steps.getText().toString());
        assertTrue(steps.isShown());
    }
}
