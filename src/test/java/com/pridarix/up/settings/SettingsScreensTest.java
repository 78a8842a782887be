package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.SCQActivity;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The goals screen, opened from Home by the move-goal insight action, shows the step goal the stand-in gave at sign-up;
 * the user settings' unanswered smart-coach questions open in their pager.
 */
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
    public void unansweredSmartCoachQuestionsOpenInTheirPager() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showUsersSettings(host);
        Activity settings = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> ((TextView) settings.findViewById(R.id.Jn)).length() > 0); // the count of unanswered questions

        settings.findViewById(R.id.Jm).performClick();
        SCQActivity questions = Robolectric.buildActivity(SCQActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        ViewGroup pager = questions.findViewById(R.id.JL);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(pager.getChildCount() > 0);
    }
}
