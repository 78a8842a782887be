/*
 * Robolectric tests that drive the heart-rate screens against data posted for a freshly signed-up
 * user. A user is created with StandInUsers.signUp, and readings() posts one on-demand reading
 * plus a band upload, so each screen can be checked against known numbers. Most screens are opened
 * the way the app opens them: a plain host Activity calls HeartHealthActivity.launch or
 * launchSingleDay, the intent it started is taken back from the host's shadow, and that intent
 * builds the activity under test. Loading is asynchronous, so tests poll with StandInUsers.waitFor
 * before asserting. The field me holds the user for the current test and is stopped after each
 * one.
 */
package com.pridarix.up.heartrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.api.HeartRatesRequest;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.ui.recordingviews.BackgroundHeartRateRecordingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/**
 * The heart-health day and trend, opened as the Me card's heart-rate control opens them, and Home's Me card show the heart
 * rates; the on-demand reading replaces the estimating line.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartScreensTest {
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    /** An on-demand reading 20 minutes ago, as the app posts it, and the band's background readings of the last hour, as its upload sends them. */
    private void readings() throws Exception {
        // Times are Unix seconds. The on-demand reading of 64 bpm is stamped now - 1200, twenty
        // minutes back, and it must succeed before the band data is posted.
        long now = System.currentTimeMillis() / 1000;
        HeartRatesRequest.PostOnDemandHeartRateRequest reading = new HeartRatesRequest.PostOnDemandHeartRateRequest(
                RuntimeEnvironment.getApplication(), "band-1", 64, now - 1200, 13, "1.0", null, null);
        reading.run();
        assertTrue(reading.isSuccessful());
        // Builds the ticks JSON by hand: six entries starting at now - 3600 in 600-second steps,
        // so the last one is at now - 600. Their hr values run from 60 to 65, which makes the
        // newest background reading 65. The comma is skipped only before the first entry.
        StringBuilder ticks = new StringBuilder("[");
        for (int i = 0; i < 6; i++) {
            ticks.append(i == 0 ? "" : ",").append("{\"time\":").append(now - 3600 + i * 600).append(",\"steps\":10,\"hr\":").append(60 + i).append("}");
        }
        // The array is URL-encoded because it travels as a form field in the post body.
        me.post("users/@me/band", "ticks=" + URLEncoder.encode(ticks + "]", "UTF-8"));
    }

    /**
     * Once the band's readings have loaded, the view oc must be shown and Cm must not be.
     */
    @Test
    public void dayGraphShowsTheBandsReadings() throws Exception {
        me = StandInUsers.signUp();
        readings();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        // launch only asks the host to start an intent. getNextStartedActivity hands that intent
        // back, so the screen is built with exactly the extras the app would send.
        HeartHealthActivity.launch(card, 0, false);

        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        // The null check covers polls that run before the content is inflated. isShown also
        // requires every ancestor to be visible.
        StandInUsers.waitFor(() -> screen.findViewById(R.id.oc) != null && screen.findViewById(R.id.oc).isShown());

        assertTrue(screen.findViewById(R.id.oc).isShown());
        assertFalse(screen.findViewById(R.id.Cm).isShown());
    }

    @Test
    public void touchedReadingOfTheDayGraphShowsAsTheDaysValue() throws Exception {
        me = StandInUsers.signUp();
        readings();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, false);
        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> screen.findViewById(R.id.oc) != null && screen.findViewById(R.id.oc).isShown());
        // The graph is reached by child index: oc's first child, that view's first child, and then
        // its second child. A layout change that moves the graph breaks this cast.
        BackgroundHeartRateRecordingView graph = (BackgroundHeartRateRecordingView)
                ((ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.oc)).getChildAt(0)).getChildAt(0)).getChildAt(1);

        // A down event at x = width - 1, y = 1 touches the graph's rightmost pixel column. The
        // day's value text must then read exactly what the graph reports as selected.
        graph.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, graph.getWidth() - 1, 1, 0));

        assertEquals(graph.getSelectedValue(), ((TextView) screen.findViewById(R.id.dg)).getText().toString());
    }

    @Test
    public void scrolledDayGraphKeepsTheHeartRateOnItsScrubber() throws Exception {
        me = StandInUsers.signUp();
        readings();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, false);
        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> screen.findViewById(R.id.oc) != null && screen.findViewById(R.id.oc).isShown());
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.oc)).getChildAt(0);
        BackgroundHeartRateRecordingView graph = (BackgroundHeartRateRecordingView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
        graph.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, graph.getWidth() - 1, 1, 0));

        scroll.scrollTo(1, 0); // the user's swipe along the day, after picking its last reading (65)

        // Scrolling by one pixel must leave the scrubber's label unchanged: it still shows 65, the
        // sixth tick's hr (60 + 5 in readings()).
        assertEquals("65", ((TextView) screen.findViewById(R.id.oc).findViewById(R.id.nH)).getText().toString());
    }

    /**
     * No readings are posted, because this test only needs the day fragment attached. That
     * fragment is found by type among the activity's fragments.
     */
    @Test
    public void progressAskedTwiceFromAnotherThreadLeavesOneShowing() throws Exception {
        me = StandInUsers.signUp();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, false);
        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> screen.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HeartHealthDayFragment));
        HeartHealthDayFragment day = (HeartHealthDayFragment) screen.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HeartHealthDayFragment).findFirst().get();

        // Two back-to-back showProgress calls run on a worker thread. join makes sure both have
        // run, and idling the main looper then runs anything they queued there. The count
        // therefore reflects the final state, which must be exactly one ProgressView showing.
        Thread loader = new Thread(() -> { day.showProgress(); day.showProgress(); });
        loader.start();
        loader.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressView && d.isShowing()).count());
    }

    @Test
    public void annotationTapOpensTheSleepReviewOnce() throws Exception {
        me = StandInUsers.signUp();
        Activity graph = Robolectric.buildActivity(Activity.class).setup().get();
        // The annotation view is hosted directly in a blank activity, so the sleep review it
        // starts lands in that activity's shadow.
        HeartRatesAnnotationView annotation = new HeartRatesAnnotationView(graph);
        graph.setContentView(annotation);
        annotation.setDayInfo("sleep-1", 2);
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // A down and an up at (0, 0), 50 ms apart, form a single tap. The looper is idled
        // afterwards so that any handling queued on the main thread runs before the check.
        annotation.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        annotation.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SleepReviewActivity.class.getName(), shadowOf(graph).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns. A second call returning null
        // therefore proves the tap started exactly one activity.
        assertNull(shadowOf(graph).getNextStartedActivity());
    }

    @Test
    public void dayArrowsShowAndStepToYesterdayAndBack() throws Exception {
        me = StandInUsers.signUp();
        readings();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launch(card, 0, false);
        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> screen.findViewById(R.id.oc) != null && screen.findViewById(R.id.oc).isShown());
        View back = screen.findViewById(R.id.BS), next = screen.findViewById(R.id.BR);
        TextView day = screen.findViewById(R.id.oG);

        // The failure message prints both heights, so an arrow with zero height is visible in the
        // report. After that, back must move the day label to eU and next must bring it back to
        // eT.
        assertTrue("arrows " + back.getHeight() + ", " + next.getHeight() + " px high", back.getHeight() > 0 && next.getHeight() > 0);
        back.performClick();
        assertEquals(screen.getString(R.string.eU), day.getText().toString());
        next.performClick();
        assertEquals(screen.getString(R.string.eT), day.getText().toString());
    }

    @Test
    public void heartRowsSingleDayScreenReadsItsTitleOnItsWhiteBar() throws Exception {
        me = StandInUsers.signUp();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launchSingleDay(card, 0); // Home's heart row before any reading
        ActivityController<HeartHealthActivity> controller = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup();
        HeartHealthActivity screen = controller.get();
        // No readings are posted, so this is the single-day entry before any data exists. The
        // title is awaited through the support action bar.
        StandInUsers.waitFor(() -> "Heart Health".contentEquals(screen.getSupportActionBar().getTitle()));

        java.util.ArrayList<View> title = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(title, "Heart Health", View.FIND_VIEWS_WITH_TEXT);
        int white = Color.WHITE; // the bar the screen paints
        // compositeColors lays the title's colour over white first, so a translucent text colour
        // is judged by how it looks on the bar. 4.5:1 is the usual contrast minimum for
        // normal-size text.
        assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(((TextView) title.get(0)).getCurrentTextColor(), white), white) >= 4.5);
        controller.pause().stop().destroy();
    }

    @Test
    public void finalReadingHidesTheEstimatingLine() throws Exception {
        me = StandInUsers.signUp();
        // No readings are needed here. The estimating state is forced by making acv and CK visible
        // by hand.
        ActivityController<OnDemandHeartRateActivity> controller = Robolectric.buildActivity(OnDemandHeartRateActivity.class).setup();
        OnDemandHeartRateActivity screen = controller.get();
        // the estimating state, its estimates rolling in the ring
        screen.findViewById(R.id.acv).setVisibility(View.VISIBLE);
        screen.findViewById(R.id.CK).setVisibility(View.VISIBLE);
        assertTrue(screen.findViewById(R.id.CK).isShown());

        screen.showHeartRate(72, true); // the reading the web API kept

        // After showHeartRate(72, true), Dn must be shown and CK hidden; CK is one of the views
        // forced visible above.
        assertTrue(screen.findViewById(R.id.Dn).isShown());
        assertFalse(screen.findViewById(R.id.CK).isShown());
        controller.pause().stop().destroy();
    }

    /**
     * NATIVE graphics make draw() produce real pixels for the contrast check to sample. The intent
     * carries the extras the measure button sends, with the start time in seconds.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void onDemandReadingsCloseReadsOnItsBarAndClosesIt() throws Exception {
        me = StandInUsers.signUp();
        Intent measure = new Intent(RuntimeEnvironment.getApplication(), OnDemandHeartRateActivity.class) // as the day's measure button opens it
                .putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_EXISTS, true).putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_START_TS, System.currentTimeMillis() / 1000);
        ActivityController<OnDemandHeartRateActivity> controller = Robolectric.buildActivity(OnDemandHeartRateActivity.class, measure).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = controller.get().getWindow().getDecorView();
        java.util.ArrayList<View> close = new java.util.ArrayList<>();
        screen.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);

        assertFalse("no Close on the bar", close.isEmpty());
        // The whole window is drawn into a bitmap and sampled one pixel in from the Close view's
        // top-left corner, in window coordinates, which gives the colour behind the label.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        close.get(0).getLocationInWindow(at);
        double reads = ColorUtils.calculateContrast(((TextView) close.get(0)).getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1));
        assertTrue("Close at " + reads + ":1", reads >= 4.5);
        close.get(0).performClick();
        // Clicking Close must finish the activity, and isFinishing reports that before destroy
        // runs.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Home must show 64 bpm, the on-demand value from readings(). The background ticks span 60 to
     * 65 and average 62.5, so neither their average nor their newest value (65) gives this figure.
     */
    @Test
    public void homeShowsTheDaysRestingRate() throws Exception {
        me = StandInUsers.signUp();
        readings();

        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup().get();
        // The activity is built with an empty Intent. de fills in asynchronously, so its length is
        // polled before the exact text is compared.
        StandInUsers.waitFor(() -> ((TextView) home.findViewById(R.id.de)).length() > 0);

        assertEquals("64 bpm", ((TextView) home.findViewById(R.id.de)).getText().toString());
        assertTrue(home.findViewById(R.id.de).isShown());
    }

    @Test
    public void trendShowsTheRestingRateAndItsAverages() throws Exception {
        me = StandInUsers.signUp();
        readings();
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        // The third launch argument is true here, while the day tests pass false.
        HeartHealthActivity.launch(card, 0, true);

        Activity screen = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        TextView week = screen.findViewById(R.id.xk), month = screen.findViewById(R.id.Is);
        // Week and month are checked with startsWith, so text after the 64 is allowed. Id must
        // equal 64 exactly.
        StandInUsers.waitFor(() -> week.getText().toString().startsWith("64"));

        assertEquals("64", ((TextView) screen.findViewById(R.id.Id)).getText().toString());
        assertTrue(week.getText().toString(), week.getText().toString().startsWith("64") && week.isShown());
        assertTrue(month.getText().toString(), month.getText().toString().startsWith("64"));
    }

    @Test
    public void heartInsightEndingInItsRateShowsTheRate() throws Exception {
        me = StandInUsers.signUp();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launchSingleDay(home, 0);
        ActivityController<HeartHealthActivity> controller = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Score.InsightItem insight = new Score.InsightItem();
        insight.category = "heartrate";
        insight.text = "Your resting heart rate is 58bpm";
        // The insight view is created with the heart activity as its context. The heartrate
        // category and the text ending in 58bpm must both come through, with 58bpm intact in qM.
        InsightItemView card = new InsightItemView(controller.get()); // the heart screens' insight card

        card.setInsight(insight, false);

        assertTrue(((TextView) card.findViewById(R.id.qM)).getText().toString().contains("58bpm"));
        controller.pause().stop().destroy();
    }

    @Test
    public void cardReusedAfterASponsoredInsightShowsTheNextAsPlain() throws Exception {
        me = StandInUsers.signUp();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        HeartHealthActivity.launchSingleDay(home, 0);
        ActivityController<HeartHealthActivity> controller = Robolectric.buildActivity(HeartHealthActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Score.InsightItem sponsored = new Score.InsightItem(), plain = new Score.InsightItem();
        sponsored.text = plain.text = "Walk more";
        sponsored.sponsor_name = "Acme";
        sponsored.sponsor_icon_url = "http://127.0.0.1/acme.png";
        InsightItemView card = new InsightItemView(controller.get());
        card.setInsight(sponsored, false);

        // The same view is bound first to a sponsored insight and then to a plain one. The second
        // bind must hide Nz again and show qT and Hv, so nothing from the sponsored state is left
        // on the reused card.
        card.setInsight(plain, false); // the same card, rebound as a list reuses it

        assertEquals(View.GONE, card.findViewById(R.id.Nz).getVisibility());
        assertTrue(card.findViewById(R.id.qT).getVisibility() == View.VISIBLE && card.findViewById(R.id.Hv).getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
    }
}
