package com.pridarix.up.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridarix.stubs.webapi.StoredEvents;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.bodyevent.BodyEventReviewActivity;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.MoodReviewActivity;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.wellness.WellnessReviewActivity;
import com.pridarix.up.wellnessgroupmove.WellnessGroupMoveReviewActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The single-event screens open on the detail frame with their own detail layout. */
@RunWith(RobolectricTestRunner.class)
public class EventReviewScreensTest {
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

    /** Opens what the host was asked to start and checks the detail frame plus one view of the detail layout. */
    private void assertOpens(Class<? extends Activity> type, int detailViewId) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.fJ));
        assertNotNull(activity.findViewById(detailViewId));
    }

    @Test
    public void achievementReviewOpens() {
        AchievementReviewActivity.startFromContext(host, "ach-1");
        assertOpens(AchievementReviewActivity.class, R.id.cr);
    }

    @Test
    public void achievementReviewShowsTheAchievementOnceItArrives() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"achievement\",\"sub_type\":1,\"title\":\"Seven days in a row\","
                + "\"body\":\"You met your step goal every day this week.\",\"count\":7,\"details\":{\"tz\":\"GMT\"}}");
        AchievementReviewActivity.startFromContextWithSubType(host, xid, 1);
        ActivityController<AchievementReviewActivity> review;
        synchronized (ReflectionHelpers.getField(me.server, "store")) { // the stand-in answers once the screen is up, as the service does
            review = Robolectric.buildActivity(AchievementReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        }
        try {
            TextView title = (TextView) review.get().findViewById(R.id.am);
            StandInUsers.waitFor(() -> title.length() > 0);

            assertEquals(View.GONE, review.get().findViewById(R.id.mO).getVisibility());
            assertEquals("Seven days in a row", title.getText().toString());
            assertEquals("You met your step goal every day this week.", ((TextView) review.get().findViewById(R.id.ak)).getText().toString());
        } finally {
            review.pause().stop().destroy();
            me.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void achievementBarsOverflowIsDarkOnTheLightScreen() throws Exception {
        StandInUsers me = StandInUsers.signUp(); // the owner's menu, once the achievement is in
        AchievementReviewActivity.startFromContextWithSubType(host, StoredEvents.put(me.server, me.user.xid,
                "{\"type\":\"achievement\",\"sub_type\":1,\"title\":\"Seven days in a row\",\"details\":{\"tz\":\"GMT\"}}"), 1);
        ActivityController<AchievementReviewActivity> review = Robolectric.buildActivity(AchievementReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ArrayList<View> more = new ArrayList<>();
        StandInUsers.waitFor(() -> {
            review.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !more.isEmpty();
        });
        assertTrue(overflowIsDark(review.get()));
        review.pause().stop().destroy();
        me.stop();
    }

    /** Whether the bar's overflow ("More options") is drawn dark. */
    private static boolean overflowIsDark(Activity screen) {
        ArrayList<View> more = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Drawable dots = ((ImageView) more.get(0)).getDrawable();
        Bitmap icon = Bitmap.createBitmap(dots.getIntrinsicWidth(), dots.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        dots.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        dots.draw(new Canvas(icon));

        int dot = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2); // the middle of the three dots
        return Color.alpha(dot) > 128 && Color.red(dot) < 128;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moodScreensBarAndWordsReadOnTheirGrounds() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        MoodReviewActivity.launchFromContext(host, me.post("users/@me/mood", "sub_type=7&title=Feeling+great"));
        ActivityController<MoodReviewActivity> review = Robolectric.buildActivity(MoodReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        View ground = review.get().findViewById(R.id.acG);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the words fade in, then the ground turns
            return ground.getBackground() instanceof ColorDrawable;
        });

        assertTrue(overflowIsDark(review.get()));
        for (int id : new int[]{R.id.Bg, R.id.NO}) {
            TextView words = review.get().findViewById(id);
            assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(),
                    ((ColorDrawable) ground.getBackground()).getColor()) >= 4.5);
        }
        review.pause().stop().destroy();
        me.stop();
    }

    @Test
    public void moodsMenuOffersNoShareItDoesNotHandle() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        MoodReviewActivity.launchFromContext(host, me.post("users/@me/mood", "sub_type=7&title=Feeling+great"));
        ActivityController<MoodReviewActivity> review = Robolectric.buildActivity(MoodReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ArrayList<View> more = new ArrayList<>(), delete = new ArrayList<>(), share = new ArrayList<>();
        StandInUsers.waitFor(() -> { // the owner's menu, once the mood is in
            review.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !more.isEmpty();
        });

        more.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewsWithText(delete, review.get().getString(R.string.menu_delete), View.FIND_VIEWS_WITH_TEXT);
        menu.findViewsWithText(share, review.get().getString(R.string.menu_share), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!delete.isEmpty() && share.isEmpty());
        review.pause().stop().destroy();
        me.stop();
    }

    /** Opens the screen the host started once its event is in, and checks its bar's title and overflow against the bar as drawn, and a touch on the overflow. */
    private void assertBarReads(Class<? extends Activity> type, boolean ownersMenu) {
        ActivityController<? extends Activity> review = Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> review.get().findViewById(R.id.mO).getVisibility() != View.VISIBLE);
        View decor = review.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        ArrayList<View> title = new ArrayList<>(), more = new ArrayList<>();
        decor.findViewsWithText(title, ((AppCompatActivity) review.get()).getSupportActionBar().getTitle(), View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        title.get(0).getLocationInWindow(at);
        int bar = drawn.getPixel(2, at[1] + title.get(0).getHeight() / 2); // the bar left of its title
        assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(((TextView) title.get(0)).getCurrentTextColor(), bar), bar) >= 4.5);

        decor.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(ownersMenu ? 1 : 0, more.size());
        if (ownersMenu) {
            more.get(0).getLocationInWindow(at);
            int x = at[0] + more.get(0).getWidth() / 2, y = at[1] + more.get(0).getHeight() / 2;
            double dots = 0; // the middle dot, the most distinct pixel about the button's middle
            for (int dy = -8; dy <= 8; dy++) for (int dx = -3; dx <= 3; dx++) dots = Math.max(dots, ColorUtils.calculateContrast(drawn.getPixel(x + dx, y + dy), bar));
            assertTrue("overflow at " + dots + ":1", dots >= 4.5);
            long now = SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ArrayList<View> delete = new ArrayList<>();
            menu.getContentView().findViewsWithText(delete, review.get().getString(R.string.menu_delete), View.FIND_VIEWS_WITH_TEXT);
            assertTrue(menu.isShowing() && !delete.isEmpty());
        }
        review.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar's picture as drawn
    public void heartReadingPartnerPostAndWellnessBarsReadAndTheirMenuOpensByTouch() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        try {
            CardiacReviewActivity.startFromContext(host, StoredEvents.put(me.server, me.user.xid,
                    "{\"type\":\"cardiac\",\"heart_rate\":62,\"details\":{\"tz\":\"UTC\"}}"));
            assertBarReads(CardiacReviewActivity.class, true);
            GenericEventReviewActivity.launch(host, StoredEvents.put(me.server, me.user.xid,
                    "{\"type\":\"generic\",\"title\":\"Ran 5 km\",\"details\":{\"tz\":\"UTC\"}}"));
            assertBarReads(GenericEventReviewActivity.class, true);
            WellnessReviewActivity.launch(host, StoredEvents.put(me.server, me.user.xid, "{\"type\":\"wellness_communication\",\"title\":\"Stretch at noon\","
                    + "\"program\":{\"xid\":\"fit\",\"name\":\"Fit at Work\"},\"sponsor\":{\"xid\":\"acme\",\"name\":\"Acme\"}}"));
            assertBarReads(WellnessReviewActivity.class, false); // a program's message: no owner's menu
        } finally {
            me.stop();
        }
    }

    @Test
    public void pledgeProgressOpens() {
        PledgeProgressActivity.start(host, "pl-1", "eat");
        assertOpens(PledgeProgressActivity.class, R.id.Ev);
    }

    @Test
    public void pledgeProgressShowsTheGoalOfTodaysPledge() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        try {
            JsonNode pledge = me.get("users/@me/pledges").path("items").get(0);
            PledgeProgressActivity.start(host, pledge.path("xid").asText(), pledge.path("category").asText());
            Activity progress = Robolectric.buildActivity(PledgeProgressActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            TextView goal = (TextView) progress.findViewById(R.id.Fy);
            StandInUsers.waitFor(() -> goal.length() > 0);

            assertEquals(progress.getString(R.string.Rg, pledge.path("goal").asInt()), goal.getText().toString());
        } finally {
            me.stop();
        }
    }

    @Test
    public void pledgeReviewOpens() {
        PledgeReviewActivity.start(host, "pl-1");
        assertOpens(PledgeReviewActivity.class, R.id.IB);
    }

    @Test
    public void conversationOpens() {
        ConversationActivity.startFromActivity(host, "act-1");
        assertOpens(ConversationActivity.class, R.id.kV);
    }

    @Test
    public void partnerAppPostOpens() {
        GenericEventReviewActivity.launch(host, "gen-1");
        assertOpens(GenericEventReviewActivity.class, R.id.bR);
    }

    @Test
    public void cardiacEntryOpens() {
        CardiacReviewActivity.startFromContext(host, "car-1");
        assertOpens(CardiacReviewActivity.class, R.id.eK);
    }

    @Test
    public void bodyEventOpens() {
        BodyEventReviewActivity.launchFromContext(host, "body-1");
        assertOpens(BodyEventReviewActivity.class, R.id.dA);
    }

    @Test
    public void wellnessMessageOpens() {
        WellnessReviewActivity.launch(host, "well-1");
        assertOpens(WellnessReviewActivity.class, R.id.adu);
    }

    @Test
    public void groupMoveOpens() {
        // WellnessGroupMoveReviewActivity.start(fragment, xid, code) builds this intent
        host.startActivity(new Intent(host, WellnessGroupMoveReviewActivity.class).putExtra("event_xid", "gm-1"));
        assertOpens(WellnessGroupMoveReviewActivity.class, R.id.hv);
    }
}
