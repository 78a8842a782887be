/*
 * Drives the quick meal logger under Robolectric as a signed-in user by tapping water, two glass
 * increments and log. It then reads the first stored meal back from the provider's database and
 * checks its name, title and first item. The after-test hook resets the shared current user so
 * sign-in state does not carry into other tests.
 */
package com.pridarix.up.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Water logged in the quick meal logger is stored under the name of what was drunk. */
@RunWith(RobolectricTestRunner.class)
public class WaterLogTest {

    @After
    public void signOut() {
        // Clears the current user set by SignedIn.user() so later tests start signed out.
        User.setCurrent(null);
    }

    @Test
    public void loggedWaterIsStoredAsWater() {
        SignedIn.user();
        LightWeightFoodLoggingActivity activity = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        activity.findViewById(R.id.zW).performClick(); // water
        activity.findViewById(R.id.Ah).performClick(); // one glass
        // The two taps are what the 2.0 amount asserted below relies on.
        activity.findViewById(R.id.Ah).performClick(); // two glasses
        activity.findViewById(R.id.xW).performClick(); // log
        // Runs pending main-looper tasks so work posted by the log click finishes before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = ArmstrongProvider.getDatabase().rawQuery("SELECT xid FROM meals", null);
        // Fails the test if the log click wrote no meal row.
        assertTrue(c.moveToFirst());
        Food meal = Food.FoodFromXid(c.getString(0));
        c.close();
        assertEquals("Water", meal.name);
        assertEquals("Water", meal.title);
        Object[] items = ((com.pridarix.up.datamodel.UpArrayList) meal.getItems()).getItems();
        FoodItem water = (FoodItem) items[0];
        assertEquals("Water", water.name);
        // A delta of 0.0 demands exactly two glasses.
        assertEquals(2.0, water.amount, 0.0);
    }
}
