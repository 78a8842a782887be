package com.pridarix.up.trends;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trends screen (HomeFragmentActivity.showTrends swaps it in) builds its view with the bar list. */
@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void trendsScreenOpens() {
        User user = SignedIn.user();

        // Hosted with the home screen's theme, which leaves the bar to the fragment's toolbar.
        org.robolectric.android.controller.ActivityController<UpActivity> host = Robolectric.buildActivity(UpActivity.class);
        host.get().setTheme(com.pridarix.up.R.style.fL);
        Activity activity = host.setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.R.id.custom);
        activity.setContentView(container);
        TrendsFragment fragment = new TrendsFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.custom, fragment, "trends").commit();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.getView());
    }
}
