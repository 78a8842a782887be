package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pridarix.up.SignedIn;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.utils.Utils;
import com.telnonex.activeband.ABDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import galmerio.BandDevice;
import galmerio.Generator;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;

/** Closing the band library after a band's session has run its first sync cycle. */
@RunWith(RobolectricTestRunner.class)
public class BandSessionCloseTest {

    @Test(timeout = 60000)
    public void signingOutAfterABandSessionReturnsToSignIn() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) {
            Thread.sleep(50);
        }
        // Signed in as SignInActivity does it, then a band kept and refreshed as the finder does on pairing
        BandManager.getInstance().switchUser(SignedIn.user());
        // paired a moment later, once the library's start-up events have gone out
        Thread.sleep(1000);
        Generator band = Generator.create(-1, "FOUND-1", 1, "1.0", null, "AA:BB:CC:DD:EE:01", new byte[0]);
        assertTrue(new TimelineManager(SleepDatabase.getCurrent()).insertGenerator(band));
        BandDevice.acquire(band, null).requestRefresh();
        final Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        // The settings' clear-data confirmation signs out on its own thread
        Thread signOut = new Thread(() -> Utils.logout(settings, 8));
        signOut.start();
        signOut.join(20000);

        assertFalse(signOut.isAlive());
        assertEquals(SignInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
