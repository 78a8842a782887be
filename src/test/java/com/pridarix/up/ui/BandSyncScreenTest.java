/*
 * Robolectric test of how the band-sync screen is launched. launchSync on a plain host activity
 * only records an intent, which the test inspects and then uses to build BandSyncActivity itself.
 * A user is signed in before the test and cleared after it, so the screen starts with a current
 * user present.
 */
package com.pridarix.up.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The band-sync screen opens from launchSync, as the settings hub starts it on MAYBE_CONNECTED. */
@RunWith(RobolectricTestRunner.class)
public class BandSyncScreenTest {

    @Before
    public void signIn() {
        User user = SignedIn.user();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void syncScreenOpensIdle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BandSyncActivity.launchSync(host, true);
        // getNextStartedActivity returns the intent launchSync passed to startActivity;
        // Robolectric does not start that activity, hence the build below.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BandSyncActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(BandSyncActivity.class, intent).setup().get();
        // Idling runs posted work so the visibility checked below is the settled one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.cC));
        // The view must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.cL).getVisibility());
    }
}
