package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/** The goals screen, opened from Home by the move-goal insight action, shows the goals and body the stand-in keeps. */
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

    @Test
    public void loseWeightGoalShowsItsPlanToAnOverweightUser() throws Exception {
        me = StandInUsers.signUp();
        String[] ada = {me.user.xid, me.user.token};
        // as onboarding posted them: 90 kg at 1.77 m, and a goal to lose weight
        me.post(ada, "users/@me/settings", "basic_info=" + URLEncoder.encode("{\"weight\":90,\"height\":1.77,\"metric\":1}", "UTF-8"));
        me.post(ada, "users/@me/goals", "body_weight_tracking=true&body_weight_intent=0&body_weight=80");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        StandInUsers.waitFor(() -> User.getCurrent().basic_info().bmi() > 0); // Home fetched the settings

        home.newIntent(new Intent().putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/move-goal"));
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.iR) != null);

        assertEquals(home.get().getString(R.string.DE), ((TextView) home.get().findViewById(R.id.iR)).getText().toString());
    }
}
