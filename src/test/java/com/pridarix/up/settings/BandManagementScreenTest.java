package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band status entry of Home's band menu opens the band's management screen with its picture; the band's sleep-mode page offers what the band is not doing. */
@RunWith(RobolectricTestRunner.class)
public class BandManagementScreenTest {
    private StandInUsers standIn;

    @Before
    public void signUpWithAUp3() throws Exception {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
        standIn = StandInUsers.signUp();
        User user = StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
        Band stored = Band.getBand(user.bid, user.xid);
        stored.version = "1.3.2"; // as pairing stores the band's firmware
        stored.save();
    }

    @After
    public void stop() {
        SpartaLibrary.shutdown();
        standIn.stop();
    }

    @Test
    public void bandStatusOpensTheUp3sManagementWithItsPicture() {
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();

        home.findViewById(R.id.Me).performClick();
        Intent opened;
        do {
            opened = shadowOf(home).getNextStartedActivity(); // after the first visit's overlay
        } while (!opened.getComponent().getClassName().equals(BandManagementFragmentActivity.class.getName()));
        Activity management = Robolectric.buildActivity(BandManagementFragmentActivity.class, opened).setup().get();

        assertNotNull(((ImageView) management.findViewById(R.id.vm)).getDrawable());
    }

    @Test
    public void sleepModeOffersToStartWhileTheUp3RecordsTheDay() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showSleepModeRightRail(host);
        Activity sleepMode = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Start sleep mode", ((Button) sleepMode.findViewById(R.id.db)).getText().toString());
    }
}
