/*
 * Robolectric tests that open LogWeightFragmentActivity the way the app does: a static start
 * method on a plain host records an intent, and the test builds the logger from it and idles the
 * main looper. The profile's metric flag and weight are set before the logger is built. Each test
 * then drives the screen through clicks or synthetic touches and reads BodyEvent rows back to
 * check the kilograms stored. The @After method clears the current user, so each test signs in
 * afresh.
 */
package com.pridarix.up.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The weight logger stores kilograms whether the user weighs in kilograms or in pounds, and saves from its bar. */
@RunWith(RobolectricTestRunner.class)
public class LogWeightUnitsTest {

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void weightIsStoredInKilogramsForEachUnit() {
        // Flags 1 and 0 must both store 65 kg; the 0.05 tolerance absorbs rounding when 65 kg is
        // shown as about 143.3 lb and converted back.
        assertEquals(65f, logShownWeight(1), 0.05f);
        assertEquals(65f, logShownWeight(0), 0.05f);
    }

    @Test
    public void aChangedWeightIsSavedFromTheBar() {
        SignedIn.user();
        // With metric 1, the taps below move the kilogram picker, which starts from 65.
        User.getCurrent().basic_info().metric = 1;
        User.getCurrent().basic_info().weight = 65f;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LogWeightFragmentActivity.startLogWeight(host, false);
        ActivityController<LogWeightFragmentActivity> logger =
                Robolectric.buildActivity(LogWeightFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker kilograms = logger.get().findViewById(R.id.adf);
        for (int tap = 0; tap < 2; tap++) { // a tap below the middle scrolls up one; the next tap ends that scroll (nothing draws here)
            long t = SystemClock.uptimeMillis();
            // DOWN and UP 50 ms apart at the same point, 10 px above the bottom edge, make a tap
            // on the picker's lower part rather than a drag.
            kilograms.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, kilograms.getHeight() - 10, 0));
            kilograms.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, kilograms.getHeight() - 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> save = new ArrayList<>();
        logger.get().getWindow().getDecorView().findViewsWithText(save, logger.get().getString(R.string.menu_save), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();

        // The query time is a minute ahead of now, so the entry saved just now lies before it.
        BodyEvent[] stored = BodyEvent.getBodyWeights(System.currentTimeMillis() / 1000L + 60);
        // 66 is 65 plus one picker step, so the two taps must have produced exactly one scroll.
        assertEquals(66f, stored[stored.length - 1].weight, 0.05f);
        logger.destroy();
    }

    @Test
    public void poundsShownAgainAfterLeavingAreStoredAsKilograms() {
        SignedIn.user();
        // With metric 0, the logger opens in pounds.
        User.getCurrent().basic_info().metric = 0;
        User.getCurrent().basic_info().weight = 65f;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LogWeightFragmentActivity.startLogWeight(host, false);
        ActivityController<LogWeightFragmentActivity> logger =
                Robolectric.buildActivity(LogWeightFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker unit = logger.get().findViewById(R.id.acY);
        for (int tap = 0; tap < 2; tap++) { // from pounds one down to kilograms, as in aChangedWeightIsSavedFromTheBar
            long t = SystemClock.uptimeMillis();
            unit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, unit.getHeight() - 10, 0));
            unit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, unit.getHeight() - 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is where the unit picker lands one step down from pounds.
        assertEquals(1, unit.getValue());

        logger.pause().stop().restart().resume(); // away and back: the logger shows the profile weight in pounds again
        shadowOf(Looper.getMainLooper()).idle();
        logger.get().findViewById(R.id.yc).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BodyEvent[] stored = BodyEvent.getBodyWeights(System.currentTimeMillis() / 1000L + 60);
        // 65 kg must come back even though the unit picker had been moved before leaving and the
        // logger shows pounds again on return.
        assertEquals(65f, stored[stored.length - 1].weight, 0.05f);
        logger.destroy();
    }

    @Test
    public void editingAnEntryKeepsItsBodyFat() {
        SignedIn.user();
        User.getCurrent().basic_info().metric = 1;
        BodyEvent entry = new BodyEvent();
        entry.xid = "weight-1";
        entry.user_xid = User.getCurrent().xid;
        // time_created and time_updated share one value, an hour in the past.
        entry.time_created = entry.time_updated = System.currentTimeMillis() / 1000L - 3600;
        entry.weight = 70f;
        // Body fat is set so the test can show that confirming the edit keeps it.
        entry.body_fat = 21.5f;
        assertTrue(entry.save());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The entry must be stashed before the logger is built, since the logger is opened to edit
        // it.
        ArmstrongApplication.getInstance().stashValue("weight", entry); // as WeightEventReviewActivity's edit item does
        LogWeightFragmentActivity.startLogWeightForResult(host, true, 1);
        ActivityController<LogWeightFragmentActivity> logger =
                Robolectric.buildActivity(LogWeightFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        logger.get().findViewById(R.id.yc).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) is read as the edited entry, the only row this test gives the user.
        BodyEvent stored = BodyEvent.queryBodyEventsForWeightGraph(System.currentTimeMillis() / 1000L, entry.user_xid).get(0);
        assertEquals(70f, stored.weight, 0.05f);
        // 21.5 must survive the save, although the screen was only confirmed.
        assertEquals(21.5f, stored.body_fat, 0.05f);
        logger.destroy();
    }

    /**
     * A 320 by 470 dp screen under NATIVE graphics, with the activity made visible so that the
     * decor view has a real size to draw into.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOpenWeightDrawersArrowShowsOnItsGround() {
        SignedIn.user();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LogWeightFragmentActivity.startLogWeight(host, false);
        ActivityController<LogWeightFragmentActivity> logger =
                Robolectric.buildActivity(LogWeightFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = logger.get().getWindow().getDecorView(), arrow = logger.get().findViewById(R.id.tZ);
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        arrow.getLocationInWindow(at);
        int y = at[1] + arrow.getHeight() / 2;

        // The arrow must have a height, and its bottom must lie within the decor view's height.
        assertTrue("off screen", arrow.getHeight() > 0 && at[1] + arrow.getHeight() <= screen.getHeight());
        // The contrast ratio between the arrow's centre and a pixel two pixels in from its left
        // edge, on the same row of the drawn bitmap, must be at least 3.
        assertTrue(ColorUtils.calculateContrast(drawn.getPixel(at[0] + arrow.getWidth() / 2, y), drawn.getPixel(at[0] + 2, y)) >= 3);
        logger.destroy();
    }

    /** Logs the weight the logger shows to a user of 65 kg with the given metric flag; returns the stored kilograms. */
    private float logShownWeight(int metric) {
        // One test calls this twice; each call signs in and builds a new host and logger.
        SignedIn.user();
        User.BasicInfo info = User.getCurrent().basic_info();
        info.metric = metric;
        info.weight = 65f;

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LogWeightFragmentActivity.startLogWeight(host, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity logger = Robolectric.buildActivity(LogWeightFragmentActivity.class, intent).setup().get();
        // Posted setup work runs before the click.
        shadowOf(Looper.getMainLooper()).idle();

        logger.findViewById(R.id.yc).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BodyEvent[] stored = BodyEvent.getBodyWeights(System.currentTimeMillis() / 1000L + 60);
        // The last row of the returned array is read as the weight this call just stored.
        return stored[stored.length - 1].weight;
    }
}
