package com.pridarix.up.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.pridarix.stubs.webapi.WebApiServer;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.NudgeUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an update, Home shows the what's-new slides the web API stand-in names for this version. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewSlideshowTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void signUpAgainstTheStandIn() throws Exception {
        server = WebApiServer.start(0);
        String host = "127.0.0.1:" + server.port();
        NudgeUrl.setCustomEndpoint(host, host, true);
        NudgeUrl.loadOverrides();
        SignUpRequest signUp = new SignUpRequest(app, null);
        signUp.setSignUpFields("Ada", "Lovelace", "ada@example.org", "secret-pass");
        signUp.run();
        assertTrue(signUp.isSuccessful());
        User me = signUp.getResult().data.user;
        me.token = signUp.getResult().data.session_uid;
        assertTrue(User.builder.insert(ArmstrongProvider.getDatabase(), me));
        User.setCurrent(me);
        // An update, not a fresh install: as ArmstrongProvider's onUpgrade leaves it.
        ArmstrongApplication.getInstance().getPreferences().edit().putBoolean("is_fresh_install", false).commit();
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    @Test
    public void homeShowsTheSlidesAfterAnUpdate() throws Exception {
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        WhatsNewDialogFragment dialog = null;
        for (long end = System.nanoTime() + 15_000_000_000L; dialog == null && System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle(); // the configuration and the slides load on worker threads
            dialog = (WhatsNewDialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
        }
        assertNotNull("no what's-new dialog", dialog);
        assertTrue(dialog.getDialog().isShowing());
        ViewPager pager = (ViewPager) dialog.getView().findViewById(R.id.adU);
        assertEquals(2, pager.getAdapter().getCount());
        ImageView slide = (ImageView) pager.getChildAt(0);
        assertEquals(240, ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth());
    }
}
