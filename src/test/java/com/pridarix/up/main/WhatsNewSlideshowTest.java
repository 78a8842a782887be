/*
 * Robolectric tests that the what's-new dialog appears, survives an activity rebuild and is not
 * lost while its activity is stopped. Each test first signs a user up through StandInUsers and
 * marks the install as an update, and the user's stop() runs after it. The first test drives the
 * real Home flow and polls the main looper until the fragment appears. The other two show the
 * dialog on a bare UpFragmentActivity so that only its lifecycle is exercised. Every lookup uses
 * the same tag the dialog is shown under.
 */
package com.pridarix.up.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.jbframework.UpFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * After an update, Home shows the what's-new slides the web API stand-in names for this version, and the dialog shows them again
 * when its screen is recreated (a rotation).
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewSlideshowTest {

    private StandInUsers standIn;

    @Before
    public void signUpAgainstTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        // An update, not a fresh install: as ArmstrongProvider's onUpgrade leaves it.
        ArmstrongApplication.getInstance().getPreferences().edit().putBoolean("is_fresh_install", false).commit();
    }

    @After
    public void stopTheStandIn() {
        standIn.stop();
    }

    @Test
    public void homeShowsTheSlidesAfterAnUpdate() throws Exception {
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        WhatsNewDialogFragment dialog = null;
        // Polls every 50 ms for at most 15 seconds (15_000_000_000 ns) and stops as soon as the
        // fragment is found; if it never appears, dialog stays null and the assertNotNull below
        // fails with its message.
        for (long end = System.nanoTime() + 15_000_000_000L; dialog == null && System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle(); // the configuration and the slides load on worker threads
            dialog = (WhatsNewDialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
        }
        assertNotNull("no what's-new dialog", dialog);
        assertTrue(dialog.getDialog().isShowing());
        ViewPager pager = (ViewPager) dialog.getView().findViewById(R.id.adU);
        // Two pages means both slides named for this version reached the adapter.
        assertEquals(2, pager.getAdapter().getCount());
        ImageView slide = (ImageView) pager.getChildAt(0);
        assertEquals(240, ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void slidesStayWhenTheScreenIsRecreated() {
        ActivityController<UpFragmentActivity> screen = Robolectric.buildActivity(UpFragmentActivity.class).setup();
        // The two asset paths are passed through the constructor, so a count of 2 after the
        // rebuild shows that the fragment kept them across recreation.
        new WhatsNewDialogFragment(new String[]{"slides/whats_new_1.png", "slides/whats_new_2.png"})
                .show(screen.get().getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys the activity and builds a new one, so screen.get() afterwards
        // returns the new instance and the fragment must be looked up again.
        screen.recreate(); // as a rotation does

        WhatsNewDialogFragment dialog = (WhatsNewDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("");
        assertEquals(2, ((ViewPager) dialog.getView().findViewById(R.id.adU)).getAdapter().getCount());
    }

    @Test
    public void slidesReadyJustAsTheUserLeavesShowWhenTheUserComesBack() {
        ActivityController<UpFragmentActivity> screen = Robolectric.buildActivity(UpFragmentActivity.class).setup();
        // The dialog is requested and the activity is then stopped before the looper runs, so the
        // slides' results arrive while the screen is not started.
        WhatsNewDialogFragment.showIfNeeded(screen.get(), false);
        screen.pause().stop();
        // resume is called by reflection, so a rename of the handler's method fails this test at
        // run time, not at compile time.
        ReflectionHelpers.callInstanceMethod(screen.get().getUpHandler(), "resume"); // the images' answers got through before the screen held them
        StandInUsers.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("") != null);

        // restart() then resume() walks the activity back through onRestart, onStart and onResume,
        // and idle() lets any work posted there run before the check.
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((WhatsNewDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("")).getDialog().isShowing());
    }
}
