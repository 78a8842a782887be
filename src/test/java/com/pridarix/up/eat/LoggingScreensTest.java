package com.pridarix.up.eat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.LogWeightFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The loggers (meal, quick meal, meal goals, workout, sleep, weight) open with their layouts from the program's intents. */
@RunWith(RobolectricTestRunner.class)
public class LoggingScreensTest {
    private Activity host;

    @Before
    public void signIn() {
        User user = SignedIn.user();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    private void assertOpens(Intent intent, int viewId) {
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(viewId));
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mealLoggerOpens() {
        assertOpens(new Intent(host, EatFragmentActivity.class), R.id.eat_fragment_container);
    }

    @Test
    public void quickMealLoggerOpens() {
        assertOpens(new Intent(host, LightWeightFoodLoggingActivity.class), R.id.RX);
    }

    @Test
    public void mealGoalsOpen() {
        assertOpens(new Intent(host, MealGoalFragmentActivity.class), R.id.Iy);
    }

    @Test
    public void workoutSetupOpens() {
        // as InspireFragment and MoveReviewActivity's "log workout" start it
        assertOpens(new Intent(host, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0), R.id.JS);
    }

    @Test
    public void sleepLoggerOpens() {
        assertOpens(new Intent(host, SleepActivity.class), R.id.mO);
    }

    @Test
    public void weightLoggerOpens() {
        LogWeightFragmentActivity.startLogWeight(host, false);
        assertOpens(shadowOf(host).getNextStartedActivity(), R.id.mM);
    }
}
