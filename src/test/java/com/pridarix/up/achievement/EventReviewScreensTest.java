package com.pridarix.up.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridarix.stubs.webapi.StoredEvents;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.bodyevent.BodyEventReviewActivity;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.main.MoodReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.wellness.WellnessReviewActivity;
import com.pridarix.up.wellnessgroupmove.WellnessGroupMoveReviewActivity;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The single-event screens open on the detail frame with their own detail layout. */
@RunWith(RobolectricTestRunner.class)
public class EventReviewScreensTest {
    /**
     * The screens' static start helpers are called with this bare activity, and the intent each
     * one started is read back through its shadow's getNextStartedActivity.
     */
    private Activity host;

    @Before
    public void signIn() {
        User user = SignedIn.user();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        // Clears the cached current user so the next test loads its own.
        User.setCurrent(null);
    }

    /** Opens what the host was asked to start and checks the detail frame plus one view of the detail layout. */
    private void assertOpens(Class<? extends Activity> type, int detailViewId) {
        // A null intent means the helper started nothing from the host.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling lets the work a screen posted during setup run before its views are looked up.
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
        // setup() runs inside the block, so an answer that needs this lock can't arrive until the
        // screen's views exist.
        synchronized (ReflectionHelpers.getField(me.server, "store")) { // the stand-in answers once the screen is up, as the service does
            review = Robolectric.buildActivity(AchievementReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        }
        try {
            TextView title = (TextView) review.get().findViewById(R.id.am);
            StandInUsers.waitFor(() -> title.length() > 0);

            // The view with id mO must be gone once the achievement has loaded.
            assertEquals(View.GONE, review.get().findViewById(R.id.mO).getVisibility());
            assertEquals("Seven days in a row", title.getText().toString());
            assertEquals("You met your step goal every day this week.", ((TextView) review.get().findViewById(R.id.ak)).getText().toString());
        } finally {
            review.pause().stop().destroy();
            me.stop();
        }
    }

    @Test
    public void achievementWithNoStepsYetShowsItsBars() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        // Both buckets, a week apart, hold a value of 0 against a goal of 10000, so the chart has
        // to draw bars even with no steps logged.
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"achievement\",\"sub_type\":1,\"title\":\"Seven days in a row\",\"count\":0,"
                + "\"buckets\":[{\"date\":20261201,\"goal\":10000,\"value\":0},{\"date\":20261207,\"goal\":10000,\"value\":0}],\"details\":{\"tz\":\"GMT\"}}");
        AchievementReviewActivity.startFromContextWithSubType(host, xid, 1);
        ActivityController<AchievementReviewActivity> review;
        synchronized (ReflectionHelpers.getField(me.server, "store")) { // the stand-in answers once the screen is up, as the service does
            review = Robolectric.buildActivity(AchievementReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        }
        try {
            ViewGroup chart = review.get().findViewById(R.id.ao);
            // The chart gets its children only after the answer arrives. Waiting for a first child
            // covers that, and the assertion also requires the chart to be shown.
            StandInUsers.waitFor(() -> chart.getChildCount() > 0);

            assertTrue(chart.isShown() && chart.getChildCount() > 0);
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
        // Unlike the tests above, this screen is set up without holding the store lock, so the
        // answer may arrive during setup.
        ActivityController<AchievementReviewActivity> review = Robolectric.buildActivity(AchievementReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ArrayList<View> more = new ArrayList<>();
        // The overflow button exists only once the owner's menu is built. The window's views are
        // searched by the overflow's content description until one turns up.
        StandInUsers.waitFor(() -> {
            review.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !more.isEmpty();
        });
        assertTrue(overflowIsDark(review.get()));
        review.pause().stop().destroy();
        me.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void achievementsWordsReadOnItsGround() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"achievement\",\"sub_type\":1,\"title\":\"Seven days in a row\","
                + "\"body\":\"You met your step goal every day this week.\",\"count\":7,"
                + "\"buckets\":[{\"date\":20261201,\"goal\":10000,\"value\":11000},{\"date\":20261207,\"goal\":10000,\"value\":12000}],\"details\":{\"tz\":\"GMT\"}}");
        AchievementReviewActivity.startFromContextWithSubType(host, xid, 1);
        ActivityController<AchievementReviewActivity> review;
        synchronized (ReflectionHelpers.getField(me.server, "store")) { // the stand-in answers once the screen is up, as the service does
            review = Robolectric.buildActivity(AchievementReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        }
        try {
            TextView time = review.get().findViewById(R.id.RK);
            StandInUsers.waitFor(() -> time.length() > 0);
            // Advancing the looper clock one second lets the fade-in finish, so the words are
            // measured at their full colour rather than partly faded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its fade in
            View decor = review.get().getWindow().getDecorView();
            ScrollView scroll = review.get().findViewById(R.id.IB);
            for (int id : new int[]{R.id.RN, R.id.RL, R.id.NO, R.id.jv, R.id.ak, R.id.RK}) { // "Achievement unlocked", "×7", the dates, the body, its time
                TextView words = review.get().findViewById(id);
                Rect in = new Rect();
                words.getDrawingRect(in);
                // The words' drawing rectangle is moved into the scroll view's coordinates.
                // Scrolling by its top minus 100 px puts it 100 px below the scroll view's top,
                // clear of the bar.
                scroll.offsetDescendantRectToMyCoords(words, in);
                scroll.scrollTo(0, scroll.getScrollY() + in.top - 100); // scrolled into view, as a user would
                shadowOf(Looper.getMainLooper()).idle();
                // The window is drawn again for each text view, because every one scrolls the
                // content to a new place.
                Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(drawn));
                int[] at = new int[2];
                words.getLocationInWindow(at);
                int ground = drawn.getPixel(at[0], at[1]); // the words' top left corner, above the letters
                // calculateContrast gives a ratio between 1, for equal luminance, and 21, for
                // black on white.
                double contrast = ColorUtils.calculateContrast(words.getCurrentTextColor(), ground);
                // The length check keeps an empty view from passing on contrast alone.
                assertTrue(words.getText() + " at " + contrast + ":1", words.length() > 0 && contrast >= 4.5);
            }
        } finally {
            review.pause().stop().destroy();
            me.stop();
        }
    }

    /** Whether the bar's overflow ("More options") is drawn dark. */
    private static boolean overflowIsDark(Activity screen) {
        ArrayList<View> more = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The first view found is taken as an ImageView. Its drawable is drawn alone, at its
        // intrinsic size, so only the icon's own colour is sampled and not the bar behind it.
        Drawable dots = ((ImageView) more.get(0)).getDrawable();
        Bitmap icon = Bitmap.createBitmap(dots.getIntrinsicWidth(), dots.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        dots.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        dots.draw(new Canvas(icon));

        int dot = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2); // the middle of the three dots
        // A pixel counts as dark when it is more than half opaque and its red channel is under
        // 128. For example, opaque black (alpha 255, red 0) passes, and opaque white (red 255)
        // fails.
        return Color.alpha(dot) > 128 && Color.red(dot) < 128;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moodScreensBarAndWordsReadOnTheirGrounds() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        // post returns the xid of the new mood, read from the response's data, and the screen is
        // launched with it.
        MoodReviewActivity.launchFromContext(host, me.post("users/@me/mood", "sub_type=7&title=Feeling+great"));
        ActivityController<MoodReviewActivity> review = Robolectric.buildActivity(MoodReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        View ground = review.get().findViewById(R.id.acG);
        // Each round moves the clock on 100 ms so that the fade and the ground's colour change can
        // run. The wait ends once the ground's background is a plain ColorDrawable, whose colour
        // the words are then measured against.
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the words fade in, then the ground turns
            return ground.getBackground() instanceof ColorDrawable;
        });

        assertTrue(overflowIsDark(review.get()));
        // The words are checked against the background drawable's colour rather than a drawn
        // pixel, so no bitmap is drawn for this part.
        for (int id : new int[]{R.id.Bg, R.id.NO}) {
            TextView words = review.get().findViewById(id);
            assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(),
                    ((ColorDrawable) ground.getBackground()).getColor()) >= 4.5);
        }
        review.pause().stop().destroy();
        me.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reactions as drawn
    public void sleepAndWorkoutReviewsHoorayAndBooReadAndDiffer() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        // The signed-up user's xid and token are wrapped in the same {xid, token} array that
        // signUp(first, withPhoto) returns. This lets the teammate calls take either user.
        String[] ada = {me.user.xid, me.user.token}, bob = me.signUp("Bob", false);
        // The second user invites the first, who accepts, so the two are teammates.
        me.team(ada, bob, true);
        // Times are in seconds. The sleep runs from nine hours to one hour ago and the workout
        // from one hour to ten minutes ago, all within today under the run's afternoon time zone.
        long now = System.currentTimeMillis() / 1000;
        String sleep = me.post("users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3600) + "&light=14400&sound=10800");
        String workout = me.post("users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=4000");
        // The signed-in user reacts positively and the teammate negatively to each event, so each
        // review gets a Hooray row and a Boo row.
        for (String event : new String[]{"sleeps/" + sleep, "workouts/" + workout}) {
            me.post(event + "/emotions", "emotion=positive");
            me.post(bob, event + "/emotions", "emotion=negative");
        }
        try {
            for (Class<? extends Activity> type : new Class[]{SleepReviewActivity.class, WorkoutReviewActivity.class}) {
                if (type == SleepReviewActivity.class) SleepReviewActivity.launch(host, sleep); // as their feed cards open them
                else WorkoutReviewActivity.start(host, workout);
                ActivityController<? extends Activity> review = Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup();
                // Each round moves the clock 200 ms. The wait ends when the BW row exists and
                // holds more than one child.
                StandInUsers.waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the details fade in, then the ground turns
                    return review.get().findViewById(R.id.BW) != null && ((ViewGroup) review.get().findViewById(R.id.BW)).getChildCount() > 1;
                });
                // A further second lets the remaining fades finish before drawing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // hooray holds the previous row's two samples. Null means the row being checked is
                // the first, which the message labels Hooray.
                int[] hooray = null; // the sleep's Boo picture is the sleep's own
                // For the sleep only the FS row is checked. The workout checks FS and then BW, and
                // on that second pass its lower corner is compared with FS's.
                for (int row : type == SleepReviewActivity.class ? new int[]{R.id.FS} : new int[]{R.id.FS, R.id.BW}) {
                    ViewGroup icons = review.get().findViewById(row);
                    View icon = icons.getChildAt(icons.getChildCount() - 1).findViewById(R.id.hz); // the row's big picture, last
                    View scroll = icon;
                    while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
                    Rect in = new Rect();
                    icon.getDrawingRect(in);
                    ((ScrollView) scroll).offsetDescendantRectToMyCoords(icon, in);
                    // Here the scroll is set to the icon's top minus 100 px, an absolute position,
                    // rather than offset from the current scroll.
                    scroll.scrollTo(0, in.top - 100); // scrolled into view, as a user would
                    View decor = review.get().getWindow().getDecorView();
                    Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    decor.draw(new Canvas(drawn));
                    int[] at = new int[2], by = new int[2];
                    icon.getLocationInWindow(at);
                    ((View) icons.getParent()).getLocationInWindow(by);
                    // The ground is sampled two pixels in from the top left of the row's parent,
                    // inside its padding.
                    int ground = drawn.getPixel(by[0] + 2, by[1] + 2); // the row's padding
                    // Two samples are taken: the centre, for contrast with the ground, and a point
                    // one eighth in from the left and bottom edges. A square picture covers that
                    // point, but other shapes may leave ground there. For example, a 64 px icon is
                    // sampled at offsets (32, 32) and (8, 56).
                    int[] picture = {drawn.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2), drawn.getPixel(at[0] + icon.getWidth() / 8, at[1] + icon.getHeight() * 7 / 8)};
                    double contrast = ColorUtils.calculateContrast(picture[0], ground);
                    assertTrue(type.getSimpleName() + (hooray == null ? " Hooray" : " Boo") + " at " + contrast + ":1", contrast >= 3);
                    // The two rows' lower-corner samples must differ by 3:1, so Hooray and Boo
                    // can't share a shape there.
                    if (hooray != null) assertTrue("Hooray and Boo alike", ColorUtils.calculateContrast(hooray[1], picture[1]) >= 3); // at the lower corner
                    hooray = picture;
                }
                review.pause().stop().destroy();
            }
        } finally {
            me.stop();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reactions as drawn
    public void moodAndHeartReadingReactionsWordsAndBooRead() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        String[] bob = me.signUp("Bob", false);
        // The second user invites the first, who accepts, so both can react to the first user's
        // events.
        me.team(new String[]{me.user.xid, me.user.token}, bob, true);
        String mood = me.post("users/@me/mood", "sub_type=7&title=Feeling+great");
        String heart = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"cardiac\",\"heart_rate\":62,\"details\":{\"tz\":\"UTC\"}}");
        // The reactions go to the mood and cardiac_events paths, a positive one from the owner and
        // a negative one from the teammate.
        for (String event : new String[]{"mood/" + mood, "cardiac_events/" + heart}) {
            me.post(event + "/emotions", "emotion=positive");
            me.post(bob, event + "/emotions", "emotion=negative");
        }
        try {
            for (Class<? extends Activity> type : new Class[]{MoodReviewActivity.class, CardiacReviewActivity.class}) {
                if (type == MoodReviewActivity.class) MoodReviewActivity.launchFromContext(host, mood); // a dark ground and a light one
                else CardiacReviewActivity.startFromContext(host, heart);
                ActivityController<? extends Activity> review = Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup();
                StandInUsers.waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    return review.get().findViewById(R.id.BW) != null && ((ViewGroup) review.get().findViewById(R.id.BW)).getChildCount() > 1;
                });
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                ViewGroup boos = review.get().findViewById(R.id.BW);
                View boo = boos.getChildAt(boos.getChildCount() - 1).findViewById(R.id.hz);
                // The rectangle starts 100 px above the icon, so its ancestors scroll until the
                // icon and the 100 px above it are in view.
                boo.requestRectangleOnScreen(new Rect(0, -100, boo.getWidth(), boo.getHeight()), true); // scrolled into view, as a user would
                View decor = review.get().getWindow().getDecorView();
                Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(drawn));
                int[] at = new int[2], in = new int[2];
                // Each of the kv and ku rows is sampled two pixels inside its top left. After the
                // loop, in still holds ku's location, which the Boo checks below reuse as their
                // ground.
                for (int row : new int[]{R.id.kv, R.id.ku}) {
                    ViewGroup words = review.get().findViewById(row);
                    words.getLocationInWindow(in);
                    double contrast = ColorUtils.calculateContrast(((TextView) words.getChildAt(0)).getCurrentTextColor(), drawn.getPixel(in[0] + 2, in[1] + 2));
                    assertTrue(type.getSimpleName() + " " + ((TextView) words.getChildAt(0)).getText() + " at " + contrast + ":1", contrast >= 4.5);
                }
                boo.getLocationInWindow(at);
                // The Boo picture's centre must reach 3:1 against the ku row's ground.
                double contrast = ColorUtils.calculateContrast(drawn.getPixel(at[0] + boo.getWidth() / 2, at[1] + boo.getHeight() / 2), drawn.getPixel(in[0] + 2, in[1] + 2));
                assertTrue(type.getSimpleName() + " Boo at " + contrast + ":1", contrast >= 3);
                assertTrue("Boo a square like Hooray's", drawn.getPixel(at[0] + boo.getWidth() / 8, at[1] + boo.getHeight() * 7 / 8) == drawn.getPixel(in[0] + 2, in[1] + 2)); // a triangle leaves its lower corner to the ground; Hooray's square fills it
                review.pause().stop().destroy();
            }
        } finally {
            me.stop();
        }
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

        // The overflow is clicked directly, and the menu it opens is read back as the
        // application's latest popup window.
        more.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewsWithText(delete, review.get().getString(R.string.menu_delete), View.FIND_VIEWS_WITH_TEXT);
        menu.findViewsWithText(share, review.get().getString(R.string.menu_share), View.FIND_VIEWS_WITH_TEXT);
        // Delete must be offered and Share must not appear at all.
        assertTrue(!delete.isEmpty() && share.isEmpty());
        review.pause().stop().destroy();
        me.stop();
    }

    /** Opens the screen the host started once its event is in, and checks its bar's title and overflow against the bar as drawn, and a touch on the overflow. */
    private void assertBarReads(Class<? extends Activity> type, boolean ownersMenu) {
        // The shared check for the cardiac, partner-post and wellness screens takes a flag for
        // whether the owner's menu is expected. It draws the whole window once and uses that one
        // bitmap for the title, the overflow and the touch.
        ActivityController<? extends Activity> review = Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup();
        // mO no longer being visible is taken as the sign that the event has loaded.
        StandInUsers.waitFor(() -> review.get().findViewById(R.id.mO).getVisibility() != View.VISIBLE);
        View decor = review.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        ArrayList<View> title = new ArrayList<>(), more = new ArrayList<>();
        // The title view is found by matching the action bar's title text among the window's
        // views.
        decor.findViewsWithText(title, ((AppCompatActivity) review.get()).getSupportActionBar().getTitle(), View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        title.get(0).getLocationInWindow(at);
        // The bar is sampled at x = 2, at the title's vertical middle, left of any text or icon.
        int bar = drawn.getPixel(2, at[1] + title.get(0).getHeight() / 2); // the bar left of its title
        // compositeColors lays a possibly translucent title colour over the bar first, so the
        // contrast is that of the blend actually drawn.
        assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(((TextView) title.get(0)).getCurrentTextColor(), bar), bar) >= 4.5);

        decor.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one overflow button is expected with the owner's menu, and none without it.
        assertEquals(ownersMenu ? 1 : 0, more.size());
        if (ownersMenu) {
            more.get(0).getLocationInWindow(at);
            int x = at[0] + more.get(0).getWidth() / 2, y = at[1] + more.get(0).getHeight() / 2;
            double dots = 0; // the middle dot, the most distinct pixel about the button's middle
            // Searches a 7 by 17 px box about the button's centre (dx from −3 to 3, dy from −8 to
            // 8) for the pixel most unlike the bar. That best contrast must reach 4.5.
            for (int dy = -8; dy <= 8; dy++) for (int dx = -3; dx <= 3; dx++) dots = Math.max(dots, ColorUtils.calculateContrast(drawn.getPixel(x + dx, y + dy), bar));
            assertTrue("overflow at " + dots + ":1", dots >= 4.5);
            long now = SystemClock.uptimeMillis();
            // A real down and up pair at the button's centre is dispatched through the window, so
            // the touch reaches the button by the window's own hit testing and not by
            // performClick.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ArrayList<View> delete = new ArrayList<>();
            menu.getContentView().findViewsWithText(delete, review.get().getString(R.string.menu_delete), View.FIND_VIEWS_WITH_TEXT);
            // The popup must be showing and must offer Delete.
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
            // The wellness message is checked with no owner's menu, so its bar must show no
            // overflow button.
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

            // The expected text is the Rg string formatted with that pledge's goal.
            assertEquals(progress.getString(R.string.Rg, pledge.path("goal").asInt()), goal.getText().toString());
        } finally {
            me.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mealPledgesOverflowAndUpReadOnItsGreenBar() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        // A calorie pledge dated today, taken from getDatefordaysback(0), and already accepted.
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        new PledgeRequest.GetPledgeRequest(host, xid, null).run(); // as its notification fetches it before opening it
        PledgeProgressActivity.start(host, xid, "eat");
        ActivityController<PledgeProgressActivity> progress = Robolectric.buildActivity(PledgeProgressActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        try {
            ArrayList<View> more = new ArrayList<>();
            View decor = progress.get().getWindow().getDecorView();
            StandInUsers.waitFor(() -> {
                decor.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                return !more.isEmpty();
            });
            Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(drawn));
            int[] at = new int[2];
            more.get(0).getLocationInWindow(at);
            int x = at[0] + more.get(0).getWidth() / 2, y = at[1] + more.get(0).getHeight() / 2;
            int bar = drawn.getPixel(2, y); // the bar left of its back button
            // The bar must be drawn exactly in colour fn, with no blend or shade.
            assertEquals(progress.get().getResources().getColor(R.color.fn), bar);
            double dots = 0; // the middle dot, the most distinct pixel about the button's middle
            for (int dy = -8; dy <= 8; dy++) for (int dx = -3; dx <= 3; dx++) dots = Math.max(dots, ColorUtils.calculateContrast(drawn.getPixel(x + dx, y + dy), bar));
            // The overflow here needs only 3:1 against the green, unlike the 4.5 asked of other
            // bars' overflows.
            assertTrue("overflow at " + dots + ":1", dots >= 3);
            ArrayList<View> up = new ArrayList<>();
            decor.findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            up.get(0).getLocationInWindow(at);
            // The up button's centre pixel is measured against the same bar sample.
            double back = ColorUtils.calculateContrast(drawn.getPixel(at[0] + up.get(0).getWidth() / 2, at[1] + up.get(0).getHeight() / 2), bar);
            assertTrue("up at " + back + ":1", back >= 3);
        } finally {
            progress.pause().stop().destroy();
            me.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the shared picture as drawn
    public void reachedPledgesSharedPictureReads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where the picture is written
        StandInUsers me = StandInUsers.signUp();
        try {
            for (String kind : new String[]{"pledge_water", "pledge_stepgoal"}) { // the water (and meal) pledge's picture, and the step pledge's
                // Each kind gets a new pledge, a logged entry meeting it, and a fresh review
                // screen.
                ActivityController<PledgeReviewActivity> review = reachedPledgesReview(me, kind);
                ArrayList<View> more = new ArrayList<>(), share = new ArrayList<>();
                StandInUsers.waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idle();
                    review.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    // Waits until the overflow exists and mO has stopped being visible. The extra
                    // idle lets work posted between rounds run.
                    return !more.isEmpty() && review.get().findViewById(R.id.mO).getVisibility() != View.VISIBLE;
                });
                more.get(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                        .findViewsWithText(share, review.get().getString(R.string.menu_share), View.FIND_VIEWS_WITH_TEXT);
                View row = share.get(0);
                while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
                ListView list = (ListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position)); // Share
                shadowOf(Looper.getMainLooper()).idle();

                // The screen starts a chooser, and its EXTRA_INTENT is the send intent, whose
                // EXTRA_STREAM is the file path of the PNG written for sharing.
                Intent send = shadowOf(review.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                byte[] png = Files.readAllBytes(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
                Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
                // The bottom-right pixel is taken as the picture's ground.
                int ground = picture.getPixel(picture.getWidth() - 1, picture.getHeight() - 1), lines = 0;
                double least = 21;
                // Scans rows from the top. A row counts as inked when any pixel in the left
                // quarter reaches 1.2:1 against the ground, and a run of inked rows is one line
                // whose strongest contrast is kept. For example, rows 10 to 24 inked and row 25
                // blank make one line, and the scan resumes at row 26.
                for (int y = 0; y < picture.getHeight(); ) { // each line of words, at the picture's left where the words start
                    double line = 1;
                    for (; y < picture.getHeight(); y++) {
                        double ink = 1;
                        // Alpha is forced to full so that each pixel is compared by its colour
                        // alone.
                        for (int x = 0; x < picture.getWidth() / 4; x++) ink = Math.max(ink, ColorUtils.calculateContrast(picture.getPixel(x, y) | 0xFF000000, ground));
                        if (ink < 1.2) break;
                        line = Math.max(line, ink);
                    }
                    if (line > 1) {
                        lines++;
                        least = Math.min(least, line);
                    }
                    // Steps past the blank row that ended the line; a run of blank rows each gives
                    // a line of 1, which is not counted.
                    y++;
                }
                // Both pictures must show exactly seven lines of words, the faintest at 4.5:1 or
                // more.
                assertTrue(kind + ": " + lines + " lines, the faintest at " + least + ":1", lines == 7 && least >= 4.5);
                review.pause().stop().destroy();
            }
        } finally {
            me.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tiles' ground as drawn
    public void mealPledgesTilesWordsAndPicturesReadOnItsGround() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        // One logged meal of soup at 240 calories gives the tiles a logged entry besides the one
        // to log.
        me.post("users/@me/meals", "note=Lunch&items=" + URLEncoder.encode("[{\"name\":\"Soup\",\"type\":\"food\",\"calories\":240}]", "UTF-8"));
        new PledgeRequest.GetPledgeRequest(host, xid, null).run(); // as its notification fetches it before opening it
        PledgeProgressActivity.start(host, xid, "eat");
        ActivityController<PledgeProgressActivity> progress = Robolectric.buildActivity(PledgeProgressActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        try {
            // The meals row and the detail layout are read from the screen's private fields.
            ViewGroup meals = ReflectionHelpers.getField(progress.get(), "mealsLoggedScrollView");
            StandInUsers.waitFor(() -> meals.getChildCount() > 0 && ((ViewGroup) meals.getChildAt(0)).getChildCount() == 2); // "Log a meal" and the meal's time
            View ground = ReflectionHelpers.getField(progress.get(), "pledgeDetailLayout");
            // Only the detail layout is drawn, so window positions are turned into bitmap
            // positions by subtracting its own window location.
            Bitmap drawn = Bitmap.createBitmap(ground.getWidth(), ground.getHeight(), Bitmap.Config.ARGB_8888);
            ground.draw(new Canvas(drawn));
            int[] in = new int[2], at = new int[2], picture = new int[2];
            ground.getLocationInWindow(in);
            for (int i = 0; i < 2; i++) {
                TextView words = ((ViewGroup) meals.getChildAt(0)).getChildAt(i).findViewById(R.id.zP);
                words.getLocationInWindow(at);
                // The words are measured against the pixel at their top-left corner.
                int under = drawn.getPixel(at[0] - in[0], at[1] - in[1]);
                double contrast = ColorUtils.calculateContrast(words.getCurrentTextColor(), under);
                assertTrue(words.getText() + " at " + contrast + ":1", words.length() > 0 && contrast >= 4.5);
                View tile = ((ViewGroup) meals.getChildAt(0)).getChildAt(i).findViewById(R.id.zz); // its picture: to log, logged
                tile.getLocationInWindow(at);
                picture[i] = drawn.getPixel(at[0] - in[0] + tile.getWidth() / 2, at[1] - in[1] + tile.getHeight() / 2);
                contrast = ColorUtils.calculateContrast(picture[i], under);
                // Each tile's picture centre must reach 3:1 against the same ground.
                assertTrue(words.getText() + "'s picture at " + contrast + ":1", contrast >= 3);
            }
            // The two tiles' picture centres must not be the same colour.
            assertTrue("to log and logged look alike", picture[0] != picture[1]);
        } finally {
            progress.pause().stop().destroy();
            me.stop();
        }
    }

    /** A reached pledge of that kind, taken ten minutes ago, and its review as the host opened it. */
    private ActivityController<PledgeReviewActivity> reachedPledgesReview(StandInUsers me, String kind) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The pledge is stamped as accepted 600 s before now.
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"pledge\",\"pledge_type\":\"" + kind + "\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true,\"time_accepted\":" + (now - 600) + "}");
        // A water pledge is met by a meal holding one water item of amount 8. A step pledge is met
        // by a 20000-step workout. Both start now and end a minute later.
        me.post(kind.equals("pledge_water") ? "users/@me/meals" : "users/@me/workouts", "time_created=" + now + "&time_completed=" + (now + 60)
                + (kind.equals("pledge_water") ? "&items=" + URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":8}]", "UTF-8") : "&steps=20000"));
        PledgeReviewActivity.start(host, xid);
        return Robolectric.buildActivity(PledgeReviewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the choices' ground as drawn
    public void reachedPledgesRepeatAndDeclineReadOnTheReview() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        try {
            for (String kind : new String[]{"pledge_water", "pledge_stepgoal"}) { // the water (and meal) pledge's colour, and the step pledge's
                ActivityController<PledgeReviewActivity> review = reachedPledgesReview(me, kind);
                View choices = review.get().findViewById(R.id.Cj);
                // Waits until the Cj choices are shown.
                StandInUsers.waitFor(choices::isShown);
                // The first child of IB, the scrolling column, is drawn on its own, so sample
                // positions are taken in its coordinates.
                View column = ((ViewGroup) review.get().findViewById(R.id.IB)).getChildAt(0);
                Bitmap drawn = Bitmap.createBitmap(column.getWidth(), column.getHeight(), Bitmap.Config.ARGB_8888);
                column.draw(new Canvas(drawn));
                for (int id : new int[]{R.id.ZS, R.id.Zd}) { // Repeat, Decline
                    TextView words = review.get().findViewById(id);
                    Rect in = new Rect();
                    words.getDrawingRect(in);
                    ((ViewGroup) column).offsetDescendantRectToMyCoords(words, in);
                    double contrast = ColorUtils.calculateContrast(words.getCurrentTextColor(), drawn.getPixel(in.right - 1, in.top)); // past the word's end
                    assertTrue(kind + ": " + words.getText() + " at " + contrast + ":1", contrast >= 4.5);
                }
                review.pause().stop().destroy();
            }
        } finally {
            me.stop();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the line's ground as drawn
    public void pledgeReviewsTimeLineShowsItsCountProgressAndMarkerOnItsGround() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        long now = System.currentTimeMillis() / 1000;
        String xid = StoredEvents.put(me.server, me.user.xid, "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true,\"time_accepted\":" + (now - 600) + "}");
        // One water item of amount 2, logged five minutes ago, which the count must show as "2".
        me.post("users/@me/meals", "time_created=" + (now - 300) + "&items=" + URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":2}]", "UTF-8"));
        PledgeReviewActivity.start(host, xid);
        ActivityController<PledgeReviewActivity> review = Robolectric.buildActivity(PledgeReviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        try {
            ViewGroup line = review.get().findViewById(R.id.RI);
            StandInUsers.waitFor(() -> line.getChildCount() == 3); // the count, the progress picture and its marker
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap drawn = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
            line.draw(new Canvas(drawn));
            // The line's top-right pixel is taken as its ground.
            int ground = drawn.getPixel(line.getWidth() - 1, 0);
            TextView count = (TextView) line.getChildAt(0);
            View progress = line.getChildAt(1), marker = line.getChildAt(2);

            assertEquals("2", count.getText().toString());
            // Three sample points are taken. The first is the centre of the count's right compound
            // drawable, at its right edge less half the drawable's width and at mid height. The
            // second is the progress picture's centre. The third is the marker's left edge at mid
            // height.
            int[][] parts = {{count.getRight() - count.getCompoundDrawables()[2].getIntrinsicWidth() / 2, (count.getTop() + count.getBottom()) / 2}, // its picture
                    {(progress.getLeft() + progress.getRight()) / 2, (progress.getTop() + progress.getBottom()) / 2}, {marker.getLeft(), (marker.getTop() + marker.getBottom()) / 2}};
            for (int[] part : parts) {
                // Each point must fall inside the drawn line before its pixel is read, so a part
                // laid out off the line fails with its position.
                assertTrue("part at " + part[0] + "," + part[1] + " outside the " + line.getWidth() + "x" + line.getHeight() + " line",
                        part[0] >= 0 && part[0] < line.getWidth() && part[1] >= 0 && part[1] < line.getHeight());
                double contrast = ColorUtils.calculateContrast(drawn.getPixel(part[0], part[1]), ground);
                assertTrue("part at " + part[0] + "," + part[1] + " at " + contrast + ":1", contrast >= 3);
            }
            // The count's text colour must reach 4.5:1 against the same ground.
            assertTrue("count unreadable", ColorUtils.calculateContrast(count.getCurrentTextColor(), ground) >= 4.5);
        } finally {
            review.pause().stop().destroy();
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
