/*
 * Robolectric tests of the Trends screen, each signing up a fresh user first and stopping it in
 * the @After method. One test posts a workout, reaches Trends through a click on Home, draws the
 * whole window into a bitmap in two states and reads the metrics toggle's pixels. The other opens
 * Home with the insight-action extras and checks the chart, day label and tabs. Both wait for
 * day_label to exist before looking at the screen.
 */
package com.pridarix.up.trends;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

/** Trends, opened from Home by the insight action that opens it, shows its day bars under the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {
    /**
     * Assigned by signUp at the start of each test and stopped after it, so every test must sign
     * up before anything else.
     */
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void metricsToggleReadsOnTheBarClosedAndOpen() throws Exception {
        me = StandInUsers.signUp();
        // Seconds since the epoch, the unit the posted times use: the workout starts an hour ago
        // and ends ten minutes ago, 50 minutes in all.
        long now = System.currentTimeMillis() / 1000;
        me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=4000"); // a day to chart
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        home.get().findViewById(R.id.Mz).performClick(); // the drawer's Trends
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.day_label) != null);
        // Centre colour of the toggle in each state, index 0 closed and 1 open, compared after the
        // loop.
        int[] shown = new int[2];
        for (int state = 0; state < 2; state++) { // closed, then open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pickers slide, then the bar's menu is rebuilt
            ArrayList<View> toggle = new ArrayList<>();
            View decor = home.get().getWindow().getDecorView();
            // The toggle is found by content description, not by visible text, so the metrics
            // string must stay its description; get(0) takes the first match.
            decor.findViewsWithText(toggle, home.get().getString(R.string.trends_menu_metrics), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Drawing the decor view into an ARGB bitmap gives real pixels only under the NATIVE
            // graphics mode set on this test.
            Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(drawn));
            int[] at = new int[2];
            toggle.get(0).getLocationInWindow(at);
            // The sample point is the toggle's centre in window coordinates; for example, a 48 by
            // 48 view at (300, 100) is read at (324, 124).
            shown[state] = drawn.getPixel(at[0] + toggle.get(0).getWidth() / 2, at[1] + toggle.get(0).getHeight() / 2);
            // calculateContrast gives a ratio from 1 to 21; the pixel two pixels inside the
            // toggle's top-left corner is compared with the centre.
            double contrast = ColorUtils.calculateContrast(shown[state], drawn.getPixel(at[0] + 2, at[1] + 2)); // the bar about it
            assertTrue((state == 0 ? "closed" : "open") + " at " + contrast + ":1", contrast >= 3);
            // The click switches to the open state for the second pass, whose one-second idle lets
            // the change settle before drawing again.
            toggle.get(0).performClick();
        }
        // Equal centre colours would mean the two states look the same even when each contrasts
        // with the bar.
        assertNotEquals("closed and open alike", shown[0], shown[1]);
        // Takes the activity down through pause, stop and destroy before the @After method stops
        // the user.
        home.pause().stop().destroy();
    }

    @Test
    public void trendsShowDayBars() throws Exception {
        me = StandInUsers.signUp();
        // The insight extras carry a navigation URL, and Home must reach Trends from them alone,
        // with no click.
        Intent insight = new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/trends");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, insight).setup().get();
        StandInUsers.waitFor(() -> home.findViewById(R.id.day_label) != null);

        ViewGroup chart = (ViewGroup) home.findViewById(R.id.chart_container);
        // isShown requires the chart and all of its ancestors to be visible, and at least one
        // child must have been added.
        assertTrue(chart.isShown() && chart.getChildCount() > 0);
        TextView day = (TextView) home.findViewById(R.id.day_label);
        assertTrue(day.length() > 0);
        assertTrue(home.findViewById(R.id.trends_tab_host).isShown());
    }
}
