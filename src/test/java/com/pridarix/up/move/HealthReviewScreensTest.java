package com.pridarix.up.move;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.eat.WaterReviewActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.WeightEventReviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The move, workout, sleep, weight, food and water review screens open on the detail frame with their own layout. */
@RunWith(RobolectricTestRunner.class)
public class HealthReviewScreensTest {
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

    private Activity assertOpens(Class<? extends Activity> type, int detailViewId) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.fJ));
        assertNotNull(activity.findViewById(detailViewId));
        return activity;
    }

    @Test
    public void moveOfDayWithoutDataOffersBandSync() {
        // no move stored for today: the day summary gives way to the band-sync prompt
        MoveReviewActivity.launchForDaysBack(host, 0);
        assertOpens(MoveReviewActivity.class, R.id.band_sync_title);
    }

    @Test
    public void moveEventOpens() {
        MoveReviewActivity.launchForEvent(host, "move-1");
        assertOpens(MoveReviewActivity.class, R.id.workout_recording_view);
    }

    @Test
    public void workoutReviewOpens() {
        WorkoutReviewActivity.start(host, "wo-1");
        assertOpens(WorkoutReviewActivity.class, R.id.workout_recording_view);
    }

    @Test
    public void sleepReviewOpens() {
        SleepReviewActivity.launch(host, "sl-1");
        assertOpens(SleepReviewActivity.class, R.id.hv);
    }

    @Test
    public void weightEntryOpens() {
        WeightEventReviewActivity.launchFromContext(host, "body-1");
        assertOpens(WeightEventReviewActivity.class, R.id.Ly);
    }

    @Test
    public void foodReviewOpens() {
        FoodReviewActivity.start(host, "meal-1");
        assertOpens(FoodReviewActivity.class, R.id.acG);
    }

    @Test
    public void waterReviewOpens() {
        // WaterReviewActivity.start(fragment, xid, code) builds this intent
        host.startActivity(new Intent(host, WaterReviewActivity.class).putExtra("event_xid", "wa-1"));
        assertOpens(WaterReviewActivity.class, R.id.Fm);
    }
}
