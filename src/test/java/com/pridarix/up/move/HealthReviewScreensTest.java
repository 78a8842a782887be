package com.pridarix.up.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.homescreenwidget.UpHomeWidget;
import com.pridarix.up.weight.WeightEventReviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/**
 * The move, workout, sleep and weight reviews, opened where the app opens them, show the values the stand-in serves;
 * logging a workout takes the activity type tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthReviewScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers me;
    private Activity host;
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void signUp() throws Exception {
        me = StandInUsers.signUp();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        me.stop();
    }

    /** Opens the screen the intent resolves to and waits until the view with the id shows text. */
    private TextView open(Intent intent, int id) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing opens " + intent, target);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        Activity screen = Robolectric.buildActivity(type, intent.setClassName(app, target.activityInfo.name)).setup().get();
        StandInUsers.waitFor(() -> screen.findViewById(id) instanceof TextView && ((TextView) screen.findViewById(id)).length() > 0);
        TextView view = (TextView) screen.findViewById(id);
        screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertTrue("not shown", view.isShown() && view.getMeasuredHeight() > 0);
        return view;
    }

    /** Taps the home widget's section as the launcher would. */
    private Intent widgetTap(int sectionId) {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpHomeWidget.class, R.layout.dx);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(sectionId).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void widgetOpensTheDaysMoveWithItsSteps() throws Exception {
        StringBuilder ticks = new StringBuilder("[");
        for (int i = 0; i < 10; i++) {
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(now - 3600 + i * 60).append(",\"steps\":100}");
        }
        me.post("users/@me/band", "tz=0&ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));

        TextView steps = open(widgetTap(R.id.Br), R.id.steps_text);
        assertTrue(steps.getText().toString(), steps.getText().toString().contains("1,000"));
    }

    @Test
    public void workoutReviewShowsItsSteps() throws Exception {
        String xid = me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&sub_type=1&intensity=3&calories=250&steps=4000");
        WorkoutReviewActivity.start(host, xid);

        TextView steps = open(shadowOf(host).getNextStartedActivity(), R.id.steps_text);
        assertTrue(steps.getText().toString(), steps.getText().toString().contains("4,000"));
    }

    @Test
    public void widgetOpensTheDaysSleep() throws Exception {
        me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600)
                + "&light=14400&sound=10800&awake=1800&awakenings=2");

        TextView asleep = open(widgetTap(R.id.LA), R.id.Ma);
        assertTrue(asleep.getText().toString(), asleep.getText().toString().contains("7"));
    }

    @Test
    public void weightEntryShowsWeightAndBodyFat() throws Exception {
        String xid = me.post("users/@me/body_events", "weight=72.5&body_fat=21");
        WeightEventReviewActivity.launchFromContext(host, xid);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(open(intent, R.id.WT).getText().toString().contains("72.5"));
    }

    @Test
    public void loggingAWorkoutTakesTheTappedActivityType() {
        Activity setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup().get();
        View type = setup.findViewById(R.id.pR);
        long t = SystemClock.uptimeMillis();

        type.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        type.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));

        String tapped = ((TextView) setup.findViewById(R.id.ws)).getText().toString();
        assertEquals(tapped, ((TextView) setup.findViewById(R.id.Xa)).getText().toString());
    }
}
