/*
 * Robolectric tests that open the move, workout, sleep and weight review screens, and the workout
 * and sleep loggers, and check what they show. Each test signs a user up, posts data for that user
 * through me.post, and reaches the screen the way the app does: a home-widget tap, a static launch
 * helper recorded on the plain host activity, a feed listener or an explicit intent.
 * StandInUsers.waitFor then blocks until the data has loaded. Checks are shown text, visibility,
 * or colour contrast read from drawn pixels: 4.5:1 for words and 3:1 for arrows and pictures. The
 * helpers open, widgetTap and drawnOn hold the shared steps.
 */
package com.pridarix.up.move;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.UPService;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.feed.Sleep;
import com.pridarix.up.homescreenwidget.UpHomeWidget;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.ui.SunriseSunsetView;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.recordingviews.SummaryDetailHrRecordingView;
import com.pridarix.up.weight.WeightEventReviewActivity;
import com.pridarix.up.wellnessgroupmove.WellnessGroupMoveReviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;

/**
 * The move, workout, sleep and weight reviews, opened where the app opens them, show the values the stand-in serves;
 * logging a workout takes the activity type tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthReviewScreensTest {
    /**
     * The Robolectric application, used for resolving intents, reading strings and building
     * explicit intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers me;
    /**
     * A bare activity that serves as the launching context; its shadow records the intents that
     * the launch helpers start.
     */
    private Activity host;
    /**
     * Epoch seconds, which is the unit the posted time fields use; JUnit 4 builds a new instance
     * for each test, so every test gets its own value.
     */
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
        // A null result means no activity in the manifest handles the intent, and the assert names
        // the intent.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing opens " + intent, target);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        // The intent is pointed explicitly at the resolved class so that Robolectric builds
        // exactly the activity the app would open.
        Activity screen = Robolectric.buildActivity(type, intent.setClassName(app, target.activityInfo.name)).setup().get();
        // Checks the type as well as the length, because the view may not exist yet or may still
        // be a different view until the data arrives.
        StandInUsers.waitFor(() -> screen.findViewById(id) instanceof TextView && ((TextView) screen.findViewById(id)).length() > 0);
        TextView view = (TextView) screen.findViewById(id);
        // Measures the whole window at exactly 480×800 px so that getMeasuredHeight is meaningful;
        // a collapsed or hidden view fails the assert below.
        screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertTrue("not shown", view.isShown() && view.getMeasuredHeight() > 0);
        return view;
    }

    /** Taps the home widget's section as the launcher would. */
    private Intent widgetTap(int sectionId) {
        // Each call creates a new widget instance from UpHomeWidget with layout dx, so the tap
        // acts on freshly built remote views.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpHomeWidget.class, R.layout.dx);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(sectionId).performClick();
        // The click's pending intent lands on the application's shadow, not on host, so the
        // started intent is read from there.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void widgetOpensTheDaysMoveWithItsSteps() throws Exception {
        StringBuilder ticks = new StringBuilder("[");
        // Ten ticks one minute apart starting an hour ago, at now-3600, now-3540 and so on to
        // now-3060, each with 100 steps, give 10 × 100 = 1,000 steps for the day.
        for (int i = 0; i < 10; i++) {
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(now - 3600 + i * 60).append(",\"steps\":100}");
        }
        // The tick array is closed with "]" here and form-encoded, because it travels as one field
        // of a form body.
        me.post("users/@me/band", "ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));

        TextView steps = open(widgetTap(R.id.Br), R.id.steps_text);
        assertTrue(steps.getText().toString(), steps.getText().toString().contains("1,000"));
    }

    @Test
    public void daysMoveWordsReadOnItsGround() throws Exception {
        me.post("users/@me/band", "ticks=" + URLEncoder.encode("[{\"time\":" + (now - 600) + ",\"steps\":100}]", "UTF-8"));
        // Reuses the widget's intent but names MoveReviewActivity directly, so this test holds the
        // ActivityController and can tear the screen down at the end.
        ActivityController<MoveReviewActivity> review = Robolectric.buildActivity(MoveReviewActivity.class,
                widgetTap(R.id.Br).setClassName(app, MoveReviewActivity.class.getName())).setup();
        View ground = review.get().findViewById(R.id.acG);
        // Each poll advances the main looper's clock by 100 ms, so the fade runs in simulated
        // time, and the test waits until the ground is a plain colour and the steps text exists.
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the words fade in, then the ground turns plain
            return ground.getBackground() instanceof ColorDrawable && review.get().findViewById(R.id.steps_text) != null;
        });

        TextView steps = review.get().findViewById(R.id.steps_text);
        // The ground's colour is read from its ColorDrawable, which the wait above guarantees.
        assertTrue(ColorUtils.calculateContrast(steps.getCurrentTextColor(), ((ColorDrawable) ground.getBackground()).getColor()) >= 4.5);
        review.pause().stop().destroy();
    }

    @Test
    public void daysMoveGraphsScrubberReadsOnItsGround() throws Exception {
        me.post("users/@me/band", "ticks=" + URLEncoder.encode("[{\"time\":" + (now - 600) + ",\"steps\":100}]", "UTF-8"));
        ActivityController<MoveReviewActivity> review = Robolectric.buildActivity(MoveReviewActivity.class,
                widgetTap(R.id.Br).setClassName(app, MoveReviewActivity.class.getName())).setup();
        View ground = review.get().findViewById(R.id.acG);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ground.getBackground() instanceof ColorDrawable;
        });
        ViewGroup graph = review.get().findViewById(R.id.workout_recording_view);
        long t = SystemClock.uptimeMillis(); // a finger held on the graph
        // The down and the move share a down time of t, and the move comes 400 ms later and 5 px
        // to the right, so the graph sees one finger held and dragged slightly rather than a tap.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, graph.getWidth() / 2f, graph.getHeight() / 2f, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, graph.getWidth() / 2f + 5, graph.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();

        TextView time = graph.findViewById(R.id.lA);
        // The label counts as shown only if its parent is not fully transparent and the label has
        // text.
        assertTrue(time.getText() + " not shown", ((View) time.getParent()).getAlpha() > 0 && time.length() > 0);
        assertTrue(ColorUtils.calculateContrast(time.getCurrentTextColor(), ((ColorDrawable) ground.getBackground()).getColor()) >= 4.5);
        review.pause().stop().destroy();
    }

    @Test
    public void moveShowsItsLongestActiveAndIdleStretches() throws Exception {
        // minute ticks as the band uploads them: 4 min walking, 9 min still, 2 min walking
        StringBuilder ticks = new StringBuilder("[");
        for (int i = 0; i < 15; i++) {
            long at = now - 900 + i * 60;
            // Each tick carries an explicit end 60 s after its start; starting at now-900, tick 14
            // runs from now-60 to now, so the 15 minutes end exactly now.
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(at).append(",\"time_completed\":").append(at + 60)
                    .append(",\"steps\":").append(i < 4 || i >= 13 ? 90 : 0).append("}");
        }
        me.post("users/@me/band", "ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));

        TextView active = open(widgetTap(R.id.Br), R.id.longest_active_text);
        View screen = active.getRootView();
        // Two active stretches exist, 4 minutes and 2 minutes, so "4 min" shows that the longest
        // one is picked, not the latest or a sum.
        assertEquals("4 min", active.getText().toString());
        assertEquals("9 min", ((TextView) screen.findViewById(R.id.longest_idle_text)).getText().toString());
    }

    @Test
    public void moveShowsTheHeartRateTheBandRead() throws Exception {
        StringBuilder ticks = new StringBuilder("[");
        for (int i = 0; i < 6; i++) {
            // Six ticks ten minutes apart with heart rates 70 to 75 give the heart-rate graph
            // something to plot.
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(now - 3600 + i * 600).append(",\"steps\":100,\"hr\":").append(70 + i).append("}");
        }
        me.post("users/@me/band", "ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));

        View review = open(widgetTap(R.id.Br), R.id.hr_title_text).getRootView();
        SummaryDetailHrRecordingView graph = (SummaryDetailHrRecordingView) review.findViewById(R.id.hr_recording_view);
        // Polls graph.init() until it returns a positive value, then asserts the same condition so
        // that a timeout reports a clear message.
        StandInUsers.waitFor(() -> graph.init() > 0);

        assertTrue("no heart rate in the graph", graph.init() > 0);
        assertEquals(app.getString(R.string.hr_graph_title), ((TextView) review.findViewById(R.id.hr_title_text)).getText().toString());
    }

    @Test
    public void groupMoveShowsStepsAndActiveTimeADay() throws Exception {
        // The workout lasts from now-3600 to now-600, which is 3000 seconds or 50 active minutes,
        // and has 3500 steps.
        me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=3500");
        // ISO day of the week in UTC, Monday = 1 through Sunday = 7, so it is also the number of
        // days elapsed in a week that starts on Monday.
        int days = LocalDate.now(ZoneOffset.UTC).getDayOfWeek().getValue(); // of the week, Monday on

        // as a group move feed row starts it
        TextView average = open(new Intent(app, WellnessGroupMoveReviewActivity.class).putExtra("event_xid", me.user.xid), R.id.adO);

        // Integer division as the screen is expected to round: on a Wednesday, days = 3, so 3500 /
        // 3 = 1166, shown as "1,166", and 3000 / 3 / 60 = 16 minutes.
        assertEquals(NumberFormat.getIntegerInstance().format(3500 / days), average.getText().toString());
        assertEquals(String.valueOf(3000 / days / 60), ((TextView) average.getRootView().findViewById(R.id.adz)).getText().toString());
    }

    @Test
    public void groupMoveWeekRunsMondayToSunday() throws Exception {
        TextView start = open(new Intent(app, WellnessGroupMoveReviewActivity.class).putExtra("event_xid", me.user.xid), R.id.adM);

        // Literal English day names, so this check depends on the default locale being English.
        assertEquals("Monday", start.getText().toString());
        assertEquals("Sunday", ((TextView) start.getRootView().findViewById(R.id.adE)).getText().toString());
    }

    @Test
    public void workoutReviewShowsItsSteps() throws Exception {
        // post returns the new workout's xid, which the review is opened with.
        String xid = me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&sub_type=1&intensity=3&calories=250&steps=4000");
        WorkoutReviewActivity.start(host, xid);

        TextView steps = open(shadowOf(host).getNextStartedActivity(), R.id.steps_text);
        assertTrue(steps.getText().toString(), steps.getText().toString().contains("4,000"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows' grounds as drawn
    public void workoutCommentsReadOnEveryRowWithTheOneJustSent() throws Exception {
        String xid = me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=4000");
        // The "+" signs are form encoding for spaces, so the comments read "Nice walk" and "Again
        // tomorrow".
        me.post("workouts/" + xid + "/comments", "comment=Nice+walk");
        me.post("workouts/" + xid + "/comments", "comment=Again+tomorrow");
        WorkoutReviewActivity.start(host, xid);
        Activity review = Robolectric.buildActivity(WorkoutReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup rows = review.findViewById(R.id.comment_section);
        // Waits for both posted comments to be rendered before sending a third, so that the count
        // of 3 below can only come from the new one.
        StandInUsers.waitFor(() -> rows.getChildCount() == 2);
        EditText comment = review.findViewById(R.id.fJ);
        comment.setText("Yes, at noon");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done sends it
        StandInUsers.waitFor(() -> rows.getChildCount() == 3);

        for (int i = 0; i < 3; i++) {
            Drawable ground = rows.getChildAt(i).getBackground();
            int words = ((TextView) rows.getChildAt(i).findViewById(R.id.jU)).getCurrentTextColor();
            // Each row's background must be a bitmap; its top-left pixel, drawn for real under
            // NATIVE graphics, is taken as the ground that the text colour is measured against.
            assertTrue("row " + i + " unreadable", ground instanceof BitmapDrawable
                    && ColorUtils.calculateContrast(words, ((BitmapDrawable) ground).getBitmap().getPixel(0, 0)) >= 4.5);
        }
    }

    @Test
    public void workoutReviewCaptionsItsValuesAndHasNoSleepChart() throws Exception {
        String xid = me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&sub_type=1&intensity=3&calories=250&steps=4000");
        WorkoutReviewActivity.start(host, xid);

        View review = open(shadowOf(host).getNextStartedActivity(), R.id.total_calories_text).getRootView();
        ViewGroup caloriesRow = (ViewGroup) review.findViewById(R.id.total_calories_text).getParent();
        // The first child of the row that holds the calories value is its caption.
        assertEquals(app.getString(R.string.pg), ((TextView) caloriesRow.getChildAt(0)).getText().toString());
        // The sleep chart's view must not exist in a workout review at all, not merely be hidden.
        assertNull(review.findViewById(R.id.dashboard_view));
    }

    @Test
    public void sunriseMarkerFollowsItsTimeSetAgain() {
        SunriseSunsetView sun = new SunriseSunsetView(host);
        host.setContentView(sun);
        // idle() after each setSunriseX lets the layout pass run before the marker's position is
        // read.
        sun.setSunriseX(100);
        shadowOf(Looper.getMainLooper()).idle();
        View marker = (View) sun.findViewById(R.id.Py).getParent();
        int first = marker.getLeft();

        sun.setSunriseX(200); // the graph shown again for a later sunrise
        shadowOf(Looper.getMainLooper()).idle();

        // Moving the sunrise from 100 to 200 must shift the marker's left edge by exactly the
        // difference of 100 px, which shows that the position is recomputed on every set and not
        // just the first.
        assertEquals(first + 100, marker.getLeft());
    }

    @Test
    public void widgetOpensTheDaysSleep() throws Exception {
        // From now-9h to now-1h is 8 hours in bed; light 14400 s (4 h) plus sound 10800 s (3 h)
        // makes 7 hours asleep, and awake 1800 s is the other 30 minutes.
        me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600)
                + "&light=14400&sound=10800&awake=1800&awakenings=2");

        TextView asleep = open(widgetTap(R.id.LA), R.id.Ma);
        assertTrue(asleep.getText().toString(), asleep.getText().toString().contains("7"));
    }

    @Test
    public void bandSleepShowsItsHeartRateDuringTheNight() throws Exception {
        // One band night with light and deep seconds of 4 h and 3 h and a single depth tick; its
        // heart rate comes from the separate ticks below.
        String night = "[{\"dbid\":\"night-1\",\"start_time\":" + (now - 9 * 3600) + ",\"end_time\":" + (now - 3600)
                + ",\"band_type\":13,\"sleep_secs_light\":14400,\"sleep_secs_deep\":10800,\"ticks\":[{\"time\":" + (now - 9 * 3600) + ",\"depth\":1}]}]";
        StringBuilder ticks = new StringBuilder("[");
        for (int i = 0; i < 8; i++) {
            // Eight hourly ticks with no steps and heart rates 52 to 59, falling inside the night.
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(now - 8 * 3600 + i * 3600).append(",\"steps\":0,\"hr\":").append(52 + i).append("}");
        }
        // The night and the ticks go up in one form body, so the screen can join them when it
        // loads the day.
        me.post("users/@me/band", "sleep_recordings=" + URLEncoder.encode(night, "UTF-8") + "&ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));
        // Zero days back opens today's sleep review.
        SleepReviewActivity.launchForDaysBack(host, 0);

        Activity review = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        SummaryDetailHrRecordingView graph = (SummaryDetailHrRecordingView) review.findViewById(R.id.Pt);
        StandInUsers.waitFor(() -> graph.init() > 0);

        assertTrue("no heart rate in the graph", graph.init() > 0);
        assertTrue(review.findViewById(R.id.LU).isShown());
    }

    @Test
    public void oneSleepHasNoEmptyChartWhileTheDayShowsItsNights() throws Exception {
        String xid = me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600)
                + "&light=14400&sound=10800&awake=1800&awakenings=2");
        new WhatsNewRequest(app, null).run(); // the configuration the launch screen fetches
        Fragment feed = new Fragment();
        // commitNow attaches the fragment synchronously, so it is already added when the feed
        // listener opens the review through it.
        host.getFragmentManager().beginTransaction().add(feed, "feed").commitNow();
        // The card carries only the xid; the review has to load everything else itself.
        Sleep card = new Sleep();
        card.xid = xid;
        new FeedListeners.FeedListenersImpl(feed, null).onEventClicked(card); // as the sleep's feed card opens it
        ActivityController<SleepReviewActivity> one = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) one.get().findViewById(R.id.Ma)).length() > 0);
        assertFalse("an empty chart", one.get().findViewById(R.id.gV).isShown());
        // The first screen is destroyed before the day view is built, so the two reviews never run
        // at the same time.
        one.destroy();

        SleepReviewActivity.launchForDaysBack(host, 0);
        ActivityController<SleepReviewActivity> day = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        View nights = day.get().findViewById(R.id.gV);
        // The nights container gV exists from the start; its XG child appears only once the recent
        // nights have loaded.
        StandInUsers.waitFor(() -> nights.findViewById(R.id.XG) != null);
        assertTrue("no recent nights", nights.isShown() && nights.findViewById(R.id.XG).isShown());
        day.destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the logger's ground as drawn
    public void loggingSleepCaptionsItsGraphInWordsThatReadOnItsGround() {
        ActivityController<SleepActivity> logger = Robolectric.buildActivity(SleepActivity.class).setup(); // Home's + → Log sleep
        View screen = logger.get().getWindow().getDecorView();
        // The bitmap is the size of the decor view, whose origin is the window's, so
        // getLocationInWindow coordinates index straight into it.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn)); // the graph sets its caption as it draws
        TextView caption = logger.get().findViewById(R.id.wx);
        int[] at = new int[2];
        caption.getLocationInWindow(at);
        // Three quarters of the way across and halfway down the caption, which the code comment
        // places past the end of the words, so the sampled pixel is ground rather than text.
        int ground = drawn.getPixel(at[0] + caption.getWidth() * 3 / 4, at[1] + caption.getHeight() / 2); // past the words' end

        assertEquals(app.getString(R.string.mf), caption.getText().toString());
        assertTrue(caption.isShown() && ColorUtils.calculateContrast(caption.getCurrentTextColor(), ground) >= 4.5);
        logger.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loggingSleepShowsEachRowsArrowWholeOnItsGround() {
        // visible() attaches the window, which the scrolling and window positions below need.
        ActivityController<SleepActivity> logger = Robolectric.buildActivity(SleepActivity.class).setup().visible(); // Home's + → Log sleep
        View screen = logger.get().getWindow().getDecorView();
        for (int id : new int[]{R.id.sC, R.id.rT}) { // bedtime, wake time
            View arrow = logger.get().findViewById(id);
            // Scrolls the scroll view JS so that the row holding the arrow sits at its top, then
            // redraws so the bitmap matches the new scroll position.
            logger.get().findViewById(R.id.JS).scrollTo(0, ((View) arrow.getParent()).getTop()); // the user scrolls to the row
            Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(drawn));
            int[] at = new int[2];
            arrow.getLocationInWindow(at);
            // The arrow must have a width and lie wholly inside the window, both to the right and
            // at the bottom.
            assertTrue("off screen", arrow.getWidth() > 0 && at[0] + arrow.getWidth() <= screen.getWidth() && at[1] + arrow.getHeight() <= screen.getHeight());
            int x = at[0] + arrow.getWidth() / 2;
            // Compares the arrow's centre pixel with the pixel 2 px above its top edge, taken as
            // the row's ground, against the 3:1 ratio used for graphics.
            assertTrue(ColorUtils.calculateContrast(drawn.getPixel(x, at[1] + arrow.getHeight() / 2), drawn.getPixel(x, at[1] - 2)) >= 3);
        }
        logger.pause().stop().destroy();
    }

    @Test
    public void anEditedNightShowsItsNewWakeTimeWhenOpenedAgain() throws Exception {
        // Wake at 06:30 local time today; the night posted below starts 8 h 30 min earlier, at
        // 22:00 the previous evening.
        ZonedDateTime wake = LocalDate.now().atTime(6, 30).atZone(ZoneId.systemDefault());
        String xid = me.post("users/@me/sleeps", "time_created=" + wake.minusHours(8).minusMinutes(30).toEpochSecond() + "&time_completed=" + wake.toEpochSecond());
        Robolectric.buildService(UPService.class).create(); // the service the app starts
        SleepReviewActivity.launch(host, xid);
        ActivityController<SleepReviewActivity> night = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) night.get().findViewById(R.id.Ma)).length() > 0);
        night.get().onOptionsItemSelected(new RoboMenuItem(R.id.DZ)); // Edit
        // The edit screen is built from the intent the review started, so it edits this night.
        ActivityController<SleepActivity> edit = Robolectric.buildActivity(SleepActivity.class, shadowOf(night.get()).getNextStartedActivity()).setup();
        edit.get().findViewById(R.id.Tt).performClick(); // the wake time
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the wake time to 07:00, half an hour later than posted.
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(edit.get()).clickMenuItem(R.id.IJ); // Save
        StandInUsers.waitFor(() -> edit.get().isFinishing());
        // Waits until the saved row's sync_state in the local database reads 0, which the code
        // comment calls sent, so reopening loads the edited night and not a stale one.
        StandInUsers.waitFor(() -> SleepSession.builder.query(ArmstrongProvider.getDatabase(), xid).sync_state == 0); // sent
        // Both screens are torn down so the next launch builds a fresh review.
        night.pause().stop().destroy();
        edit.pause().stop().destroy();

        SleepReviewActivity.launch(host, xid);
        ActivityController<SleepReviewActivity> again = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) again.get().findViewById(R.id.Ma)).length() > 0);
        // The expected time is formatted with the app's own time format, so the check holds in
        // both 12-hour and 24-hour settings.
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(wake.plusMinutes(30).toInstant().toEpochMilli()),
                ((TextView) again.get().findViewById(R.id.jv)).getText().toString());
        // From 22:00 to the new wake time of 07:00 is 9 hours exactly.
        assertEquals("9 h 0 min", ((TextView) again.get().findViewById(R.id.Ma)).getText().toString());
        again.pause().stop().destroy();
    }

    @Test
    public void nightsWhatsThisShowsTheSleepTutorialsWordsAndItsVideo() throws Exception {
        String xid = me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600)
                + "&light=14400&sound=10800&awake=1800&awakenings=2");
        new WhatsNewRequest(app, null).run(); // the configuration the launch screen fetches
        SleepReviewActivity.launch(host, xid); // as the night's notification opens it
        ActivityController<SleepReviewActivity> night = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) night.get().findViewById(R.id.Ma)).length() > 0);

        assertTrue(night.get().findViewById(R.id.abY).isShown());
        night.get().findViewById(R.id.abY).performClick(); // "What's this?" by the sound sleep
        // The tutorial's whole view tree is reached through the root of one known view inside the
        // latest dialog.
        View tutorial = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.LX).getRootView();
        for (int words : new int[]{R.string.sleep_tutorial_title, R.string.sleep_tutorial_text}) {
            ArrayList<View> found = new ArrayList<>();
            tutorial.findViewsWithText(found, app.getString(words), View.FIND_VIEWS_WITH_TEXT);
            // Each string must appear exactly once and be visible, which catches both missing and
            // duplicated text.
            assertTrue(app.getString(words), found.size() == 1 && found.get(0).isShown());
        }
        tutorial.findViewById(R.id.abk).performClick(); // Watch video
        Intent video = shadowOf(night.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The port is concatenated as a number with the path, so the link must point at the same
        // port as the user's server and at /help/sleep_tutorial.
        assertEquals(me.server.port() + "/help/sleep_tutorial", video.getData().getPort() + video.getData().getPath()); // at the stand-in
        night.destroy();
    }

    @Test
    public void nightsMenuOffersNoNewDuel() throws Exception {
        String xid = me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600)
                + "&light=14400&sound=10800&awake=1800&awakenings=2");
        SleepReviewActivity.launch(host, xid); // as the night's notification opens it
        ActivityController<SleepReviewActivity> night = Robolectric.buildActivity(SleepReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        ArrayList<View> more = new ArrayList<>(), delete = new ArrayList<>(), duel = new ArrayList<>();
        StandInUsers.waitFor(() -> { // the owner's menu, once the night is in
            // The overflow button is found by its content description, polled until the night has
            // loaded, because the owner's menu only appears then.
            night.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return ((TextView) night.get().findViewById(R.id.Ma)).length() > 0 && !more.isEmpty();
        });

        more.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overflow menu opens as a popup window, which the application's shadow records.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewsWithText(delete, app.getString(R.string.menu_delete), View.FIND_VIEWS_WITH_TEXT);
        menu.findViewsWithText(duel, app.getString(R.string.menu_new_duel), View.FIND_VIEWS_WITH_TEXT);
        // Delete must be offered and new duel must not.
        assertTrue(!delete.isEmpty() && duel.isEmpty());
        night.destroy();
    }

    @Test
    public void weightEntryShowsWeightAndBodyFat() throws Exception {
        // post returns the entry's xid as a string here, and launchFromContext opens the review
        // for it.
        String xid = me.post("users/@me/body_events", "weight=72.5&body_fat=21");
        WeightEventReviewActivity.launchFromContext(host, xid);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(open(intent, R.id.WT).getText().toString().contains("72.5"));
    }

    @Test
    public void aTeammatesWeightEntryShowsTheirWeight() throws Exception {
        // A second user named Ann; signUp returns her credentials as a string array.
        String[] ann = me.signUp("Ann", false);
        // Passes this user's xid and token with Ann's credentials to team, which the test relies
        // on to let this user open her entries.
        me.team(new String[]{me.user.xid, me.user.token}, ann, true);
        // The post made as Ann returns a JSON node, so her entry's xid is read from its "xid"
        // field.
        WeightEventReviewActivity.launchFromContext(host, me.post(ann, "users/@me/body_events", "weight=90").path("xid").asText());

        String shown = open(shadowOf(host).getNextStartedActivity(), R.id.WT).getText().toString();
        // "90.0" expects one decimal place even for a whole weight.
        assertTrue(shown, shown.contains("90.0"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the message's ground as drawn
    public void aSingleWeightsMessageReadsOnTheGraph() throws Exception {
        WeightEventReviewActivity.launchFromContext(host, me.post("users/@me/body_events", "weight=72.5"));
        ActivityController<WeightEventReviewActivity> review = Robolectric.buildActivity(WeightEventReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ArrayList<View> found = new ArrayList<>();
        StandInUsers.waitFor(() -> {
            // Each poll advances simulated time by 200 ms, so the graph's fade progresses until
            // the message is found inside adb and shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the graph fades in
            review.get().findViewById(R.id.adb).findViewsWithText(found, app.getString(R.string.Gy), View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).isShown();
        });
        // One more second lets any remaining fade finish, so the drawn pixels are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView message = (TextView) found.get(0);
        View decor = review.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        int[] at = new int[2];
        message.getLocationInWindow(at);
        // Samples 2 px left of and 2 px below the message's top-left corner, just before the
        // words; the ratio is printed in the failure message.
        double contrast = ColorUtils.calculateContrast(message.getCurrentTextColor(), drawn.getPixel(at[0] - 2, at[1] + 2)); // just before the words
        assertTrue(message.getText() + " at " + contrast + ":1", contrast >= 4.5);
        review.pause().stop().destroy();
    }

    @Test
    public void loggingAWorkoutTakesTheTappedActivityType() {
        Activity setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup().get();
        setup.findViewById(R.id.aeh).performClick();
        View type = setup.findViewById(R.id.pR);
        long t = SystemClock.uptimeMillis();

        // A raw down and up 50 ms apart at (1, 1), in the tile's own coordinates, gives a tap on
        // the tile itself.
        type.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        type.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));

        String tapped = ((TextView) setup.findViewById(R.id.ws)).getText().toString();
        // The label of the tile tapped, ws, must become the chosen type, Xa.
        assertEquals(tapped, ((TextView) setup.findViewById(R.id.Xa)).getText().toString());
    }

    @Test
    public void aSwipeOnTheWorkoutTypeDrawerMarksItsSecondPage() {
        ActivityController<WorkoutSetupActivity> setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup().visible();
        // The drawer is looked up before the type row is clicked open.
        View drawer = setup.get().findViewById(R.id.aei);
        setup.get().findViewById(R.id.aeh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pager = drawer.findViewById(R.id.aej);
        long t = SystemClock.uptimeMillis();
        // A 260 px leftward drag, from x 300 to x 40 over 60 ms, turns the pager to its next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 40, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 40, 50, 0));
        // 10000 is past any content height; the scroll view clamps it, so this simply reaches the
        // bottom.
        setup.get().findViewById(R.id.JS).scrollTo(0, 10000);

        ImageView second = drawer.findViewById(R.id.gD);
        assertTrue("the marked dot is off screen", second.getGlobalVisibleRect(new Rect()));
        // The second dot must be the one drawn from resource dG, read through the drawable's
        // shadow.
        assertEquals(R.drawable.dG, shadowOf(second.getDrawable()).getCreatedFromResId());
        setup.destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void loggingAWorkoutScrollsPastTheOpenTypeDrawerToTheDuration() {
        ActivityController<WorkoutSetupActivity> setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup().visible();
        Activity screen = setup.get();
        screen.findViewById(R.id.aeh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On a screen only 400 dp tall, scrolling to the bottom must reach the duration even
        // though the type drawer is open above it.
        screen.findViewById(R.id.JS).scrollTo(0, 10000);

        assertTrue("no type drawer", screen.findViewById(R.id.aei).getHeight() > 0);
        assertTrue("duration out of reach", screen.findViewById(R.id.iw).getGlobalVisibleRect(new Rect()));
        // The loading bar must stay hidden until Save is pressed.
        assertFalse("loading bar before Save", screen.findViewById(R.id.bb).isShown());
        setup.destroy();
    }

    /** The picture's centre and the ground just left of it, as the view holding both draws them. */
    private static int[] drawnOn(View ground, View picture, int inset) {
        // The ground must already be laid out with a non-zero size, or createBitmap throws.
        Bitmap drawn = Bitmap.createBitmap(ground.getWidth(), ground.getHeight(), Bitmap.Config.ARGB_8888);
        ground.draw(new Canvas(drawn));
        int[] in = new int[2], at = new int[2];
        ground.getLocationInWindow(in);
        picture.getLocationInWindow(at);
        // Window positions are turned into positions inside the ground's own bitmap. For a picture
        // at window (50, 300) and 24 px square, and a ground at (0, 120), x = 50 and y = 192; the
        // method returns the pixels at (62, 192) and (48, 192) when inset is -2.
        int x = at[0] - in[0], y = at[1] - in[1] + picture.getHeight() / 2;
        return new int[]{drawn.getPixel(x + picture.getWidth() / 2, y), drawn.getPixel(x + inset, y)};
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loggingAWorkoutShowsItsRowArrowsAndTypePicturesOnTheirGrounds() {
        ActivityController<WorkoutSetupActivity> setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup().visible();
        Activity screen = setup.get();
        View rows = screen.findViewById(R.id.JS);
        // Each arrow's centre is compared with the ground 2 px left of it (inset -2), against the
        // 3:1 ratio used for graphics.
        for (int arrow : new int[]{R.id.ub, R.id.so, R.id.ty, R.id.sn}) { // type, intensity, start, duration
            int[] drawn = drawnOn(rows, screen.findViewById(arrow), -2);
            assertTrue(ColorUtils.calculateContrast(drawn[0], drawn[1]) >= 3);
        }
        // The type arrow's colour is recorded while the drawer is closed, so it can be compared
        // once the drawer opens.
        int closed = drawnOn(rows, screen.findViewById(R.id.ub), -2)[0];
        screen.findViewById(R.id.aeh).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int[] open = drawnOn(rows, screen.findViewById(R.id.ub), -2);
        // Opening the drawer must change the arrow's drawn colour and keep it at 3:1 against its
        // ground.
        assertTrue("open and closed look alike", open[0] != closed && ColorUtils.calculateContrast(open[0], open[1]) >= 3);
        ViewGroup drawer = screen.findViewById(R.id.aej);
        int[] at = new int[2];
        for (int page = 0; page < drawer.getChildCount(); page++) {
            drawer.getChildAt(page).getLocationOnScreen(at);
            // Only the page whose left edge is at screen x 0 is the one in view; pages off to the
            // side are skipped.
            if (at[0] != 0) continue; // the page in view
            for (int tile : new int[]{R.id.pQ, R.id.pR, R.id.pS, R.id.pT, R.id.pU, R.id.pV}) {
                // Inset 1 samples one pixel inside each tile's left edge, and the drawer aei is
                // drawn as the ground.
                int[] drawn = drawnOn(screen.findViewById(R.id.aei), drawer.getChildAt(page).findViewById(tile), 1);
                assertTrue(ColorUtils.calculateContrast(drawn[0], drawn[1]) >= 3);
            }
        }
        setup.destroy();
    }

    @Test
    public void loggingAWorkoutSavesItFromTheBar() {
        ActivityController<WorkoutSetupActivity> setup = Robolectric.buildActivity(WorkoutSetupActivity.class,
                new Intent(app, WorkoutSetupActivity.class).putExtra("extra_param_days_back", 0)).setup();
        ArrayList<View> save = new ArrayList<>();
        // The Save action is found by its text anywhere in the window; get(0) below throws if no
        // view carries that text.
        setup.get().getWindow().getDecorView().findViewsWithText(save, app.getString(R.string.menu_save_workout), View.FIND_VIEWS_WITH_TEXT);

        save.get(0).performClick();

        // The toast with text sd is what pressing Save shows in this state.
        assertEquals(app.getString(R.string.sd), ShadowToast.getTextOfLatestToast());
        setup.destroy();
    }
}
