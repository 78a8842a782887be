/*
 * Checks navigation through the staging screens with a signed-in user set before each test and
 * cleared after it. The test finds the insight action on HealthChartingActivity by its label text,
 * clicks it and checks which activity the resulting Intent targets. It then builds
 * InsightActionURLTestActivity from that Intent, clicks the row whose text is the trends URL, and
 * checks that Home is started with that URL as an extra. find locates views by a depth-first
 * search of the view tree.
 */
package com.pridarix.up.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The test-actions screen (the drawer's debug entry) opens the insight-link list, whose rows open Home on their link. */
@RunWith(RobolectricTestRunner.class)
public class TestActionScreensTest {

    @Before
    public void signIn() {
        SignedIn.user();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    /** The first view under root whose text is the string. */
    private static View find(View root, String text) {
        // contentEquals compares characters against any CharSequence, so styled or spanned text
        // matches without first converting it to a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are searched in order and depth-first, so the first match in layout order
            // wins; null means no view in the subtree shows that text.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void insightLinkRowOpensHomeOnItsLink() {
        // as HomeFragmentActivity's drawer entry starts it
        Activity actions = Robolectric.buildActivity(HealthChartingActivity.class).setup().get();
        View button = find(actions.getWindow().getDecorView(), actions.getString(R.string.staging_insight_action));
        // performClick returns true only when a click listener is attached, so this also asserts
        // that the label is clickable.
        assertTrue(button.performClick());
        // Robolectric records started activities instead of launching them, and this takes the
        // next one off that record.
        Intent next = shadowOf(actions).getNextStartedActivity();
        assertEquals(InsightActionURLTestActivity.class.getName(), next.getComponent().getClassName());

        // Building from the recorded Intent passes on any extras HealthChartingActivity set.
        Activity links = Robolectric.buildActivity(InsightActionURLTestActivity.class, next).setup().get();
        String url = links.getString(R.string.insight_url_trends);
        assertTrue(find(links.getWindow().getDecorView(), url).performClick());
        Intent home = shadowOf(links).getNextStartedActivity();
        assertEquals(HomeFragmentActivity.class.getName(), home.getComponent().getClassName());
        // The URL must arrive unchanged as the extra that Home reads.
        assertEquals(url, home.getStringExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL));
    }
}
