package com.pridarix.up.weight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weight logger stores kilograms whether the user weighs in kilograms or in pounds. */
@RunWith(RobolectricTestRunner.class)
public class LogWeightUnitsTest {

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void weightIsStoredInKilogramsForEachUnit() {
        assertEquals(65f, logShownWeight(1), 0.05f);
        assertEquals(65f, logShownWeight(0), 0.05f);
    }

    /** Logs the weight the logger shows to a user of 65 kg with the given metric flag; returns the stored kilograms. */
    private float logShownWeight(int metric) {
        SignedIn.user();
        User.BasicInfo info = User.getCurrent().basic_info();
        info.metric = metric;
        info.weight = 65f;

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LogWeightFragmentActivity.startLogWeight(host, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity logger = Robolectric.buildActivity(LogWeightFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        logger.findViewById(R.id.yc).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BodyEvent[] stored = BodyEvent.getBodyWeights(System.currentTimeMillis() / 1000L + 60);
        return stored[stored.length - 1].weight;
    }
}
