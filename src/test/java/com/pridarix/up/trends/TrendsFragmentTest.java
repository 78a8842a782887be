package com.pridarix.up.trends;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

/** Trends, opened from Home by the insight action that opens it, shows its day bars under the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    @Test
    public void trendsShowDayBars() throws Exception {
        me = StandInUsers.signUp();
        Intent insight = new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/trends");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, insight).setup().get();
        StandInUsers.waitFor(() -> home.findViewById(R.id.day_label) != null);

        ViewGroup chart = (ViewGroup) home.findViewById(R.id.chart_container);
        assertTrue(chart.isShown() && chart.getChildCount() > 0);
        TextView day = (TextView) home.findViewById(R.id.day_label);
        assertTrue(day.length() > 0);
        assertTrue(home.findViewById(R.id.trends_tab_host).isShown());
    }
}
