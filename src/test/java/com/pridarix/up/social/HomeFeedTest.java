package com.pridarix.up.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridarix.stubs.webapi.StandInFeatures;
import com.pridarix.stubs.webapi.StoredEvents;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.UPService;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.ui.JBDonutChartView;
import com.pridarix.up.move.WorkoutReviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import com.pridarix.up.api.WhatsNewRequest;
import org.robolectric.RuntimeEnvironment;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** Home as sign-in opens it, on data of the web API stand-in: the feeds, the day's insight cards and the drawer's inbox, duels and team. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private StandInUsers standIn;
    /**
     * The arrays returned by signUp. Index 0 goes into user paths and stored events as the user's
     * xid, and bob's index 2 is sent as a workout image.
     */
    private String[] ann;
    private String[] bob;

    @Before
    public void twoUsers() throws Exception {
        // Neither user is signed in yet. Each test chooses whom to sign in, mostly ann through
        // openHome.
        standIn = new StandInUsers();
        ann = standIn.signUp("Ann", false);
        bob = standIn.signUp("Bob", false);
    }

    @After
    public void tearDown() {
        // started stays null in tests that build their own controller or never open Home; those
        // tests destroy their own activity. Pause, stop and destroy follow the lifecycle order the
        // controller expects.
        if (started != null) started.pause().stop().destroy();
        // Stopping the server and clearing the current user keep one test's data and sign-in from
        // reaching the next.
        standIn.server.stop();
        User.setCurrent(null);
    }

    /** Home as openHome() started it, destroyed after the test. */
    private ActivityController<HomeFragmentActivity> started;

    private HomeFragmentActivity openHome() {
        // The sign-in comes before the activity is built, the same order every test here keeps
        // when it starts Home by hand.
        standIn.signIn(ann, "Ann");
        // setup() takes the activity through create, start and resume and makes it visible. The
        // controller is kept in started so tearDown can destroy it.
        started = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        // Runs the fragment transactions and layouts posted during setup before the activity is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return started.get();
    }

    private static void drawerEntry(HomeFragmentActivity home, int id) {
        // The idle lets the screen opened by the entry attach its views before the caller looks
        // them up by id.
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // No photos here: ImageRequest sets a loaded picture from its worker thread, which stops later layouts.

    /** The feed page of the given type, shown in the pager and scrolled to its last row once it has events. */
    private static FeedFragment feed(HomeFragmentActivity home, int type) throws Exception {
        // Looks among the attached fragments for the feed page of the requested type; the first
        // match is used.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof FeedFragment && ((FeedFragment) f).getFeedType() == type) {
                FeedFragment feed = (FeedFragment) f;
                ((ViewPager) home.findViewById(R.id.acI)).setCurrentItem(type == FeedRecyclerView.TYPE_USER ? 0 : 1, false);
                // Blocks until the adapter holds data. A feed type that never receives events
                // stops the test here.
                StandInUsers.waitFor(() -> feed.getAdapter().getDataCount() > 0);
                // Scrolling to the last item lays out the oldest rows, which the coach-question
                // test relies on to find its card.
                feed.getRecyclerView().scrollToPosition(feed.getAdapter().getItemCount() - 1);
                shadowOf(Looper.getMainLooper()).idle();
                return feed;
            }
        }
        // Reached when no attached fragment is a feed of that type.
        throw new AssertionError("no feed of type " + type);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the analytics thread handed an event of that name to Answers. */
    private static boolean answersLogged(String event) {
        // ShadowLog keeps what the app logged under each tag, so the analytics thread's output can
        // be searched after the fact.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            // Matches the quoted name. For example, a message holding
            // eventName:"android.insights.action_tapped" matches only that exact event name.
            if (item.msg.contains("eventName:\"" + event + "\"")) return true;
        }
        return false;
    }

    @Test
    public void teammatesWorkoutShowsInTheSocialFeedWithReactionAndComment() throws Exception {
        // With true the two users are teammates, which the social feed needs. Tests that pass
        // false instead expect a pending request or invitation in the drawer.
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        // The workout spans 3600 − 600 = 3000 s, which is the 50 minutes asserted below. The share
        // flag puts it in ann's social feed, and the response's xid identifies its card.
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true&image=" + bob[2]).path("xid").asText();
        standIn.post(ann, "workouts/" + workout + "/emotions", "emotion=positive");
        standIn.post(ann, "workouts/" + workout + "/comments", "comment=Nice+run");

        FeedFragment social = feed(openHome(), FeedRecyclerView.TYPE_SOCIAL);

        // Ann's own feeds also hold the smart coach's open conversations, newer than the workout: find the workout's card.
        RecyclerView list = social.getRecyclerView();
        View card = null;
        // Only laid-out children are searched. getChildAdapterPosition returns −1 for a child with
        // no adapter position, and such a child is skipped rather than passed to getItem.
        for (int i = 0; i < list.getChildCount(); i++) {
            int at = list.getChildAdapterPosition(list.getChildAt(i));
            Object data = at < 0 ? null : social.getAdapter().getItem(at).getData();
            // The search continues after a match, so if two laid-out rows held the same event, the
            // lower one on screen would win.
            if (data instanceof Event && workout.equals(((Event) data).xid)) card = list.getChildAt(i).findViewById(R.id.CC);
        }
        assertNotNull("no card laid out for Bob's workout", card);
        // The assertion message is the header text itself, so a failure shows what was actually
        // displayed.
        assertTrue(text(card, R.id.kQ), text(card, R.id.kQ).contains("Bob"));
        assertEquals("50 min workout", text(card, R.id.kO));
        assertEquals("Nice run", text(card, R.id.jU));
        // At least one view in the reaction strip shows that the reaction posted above reached the
        // card.
        assertTrue(((ViewGroup) card.findViewById(R.id.kt)).getChildCount() > 0);
    }

    @Test
    public void ownSleepIsUnreadInTheUserFeedUntilMarkedRead() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The sleep spans 30000 − 3000 = 27000 s, which is 7.5 h and matches the "7h 30m" checked
        // below.
        String sleep = standIn.post(ann, "users/@me/sleeps", "time_created=" + (now - 30000) + "&time_completed=" + (now - 3000)).path("xid").asText();

        FeedFragment feed = feed(openHome(), FeedRecyclerView.TYPE_USER);
        FeedRecyclerView list = feed.getRecyclerView();

        // The read state is looked up by the event's xid, so it must be false right after the feed
        // first loads.
        assertFalse(list.isFeedRead(sleep));
        assertEquals(3, list.getUnreadFeedCount()); // the sleep and the smart coach's two open conversations
        // Marking one xid read lowers the unread count by exactly one, from 3 to 2.
        list.markFeedRead(sleep);
        assertTrue(list.isFeedRead(sleep));
        assertEquals(2, list.getUnreadFeedCount());
        assertEquals("7h 30m of sleep", text(shown(feed, sleep), R.id.kO)); // 7.5 h asleep, short of the 8 h goal
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cards' grounds as drawn
    public void moodAndSleepCardsWordsAndTimeReadOnTheirGrounds() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Both events are posted before Home opens, so a single feed load holds both cards.
        String mood = standIn.post(ann, "users/@me/mood", "sub_type=7&title=Feeling+great").path("xid").asText();
        String sleep = standIn.post(ann, "users/@me/sleeps", "time_created=" + (now - 30000) + "&time_completed=" + (now - 3000)).path("xid").asText();
        FeedFragment feed = feed(openHome(), FeedRecyclerView.TYPE_USER);

        for (String xid : new String[]{mood, sleep}) {
            View card = shown(feed, xid);
            // Native graphics mode is needed here: only with real drawing does the bitmap hold the
            // card's actual pixels.
            Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
            card.draw(new Canvas(drawn));
            int[] at = new int[2], in = new int[2];
            // The card's window position is subtracted from each text view's position to turn
            // window coordinates into bitmap coordinates.
            card.getLocationInWindow(in);
            for (int id : new int[]{R.id.kO, R.id.kN}) {
                TextView words = card.findViewById(id);
                words.getLocationInWindow(at);
                // Samples the top row of the text view's last column. For example, a view 200 px
                // wide placed 16 px into the card is read at bitmap x = 215.
                int ground = drawn.getPixel(at[0] - in[0] + words.getWidth() - 1, at[1] - in[1]); // past the words' end
                // ColorUtils gives the contrast ratio, from 1 for equal colours to 21 for black on
                // white. The 4.5 threshold is the one used throughout this class for body text.
                assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), ground) >= 4.5);
            }
        }
    }

    /** The day's insight pager, shown once its cards came, swiped to page i. */
    private static View insightPage(HomeFragmentActivity home, int i) throws Exception {
        // Position 1 of the user feed holds the insight pager, so scrolling there makes it lay
        // out.
        feed(home, FeedRecyclerView.TYPE_USER).getRecyclerView().scrollToPosition(1);
        // The pager is looked up inside the condition because it does not exist until the feed
        // binds it, and the check waits until it holds more than i pages.
        StandInUsers.waitFor(() -> home.findViewById(R.id.ra) != null && ((ViewPager) home.findViewById(R.id.ra)).getAdapter().getCount() > i);
        ViewPager pager = home.findViewById(R.id.ra);
        // Passing false jumps to page i with no scroll animation, so one idle is enough for it to
        // settle.
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildAt(0);
        // ViewPager keeps neighbouring pages as children in no set order. The child whose left
        // edge lies nearest the pager's scroll offset is the page in view.
        for (int c = 1; c < pager.getChildCount(); c++) { // the page in view
            // For example, with scrollX at 640 and children at left 0, 320 and 640, the child at
            // 640 is picked.
            if (Math.abs(pager.getChildAt(c).getLeft() - pager.getScrollX()) < Math.abs(page.getLeft() - pager.getScrollX())) page = pager.getChildAt(c);
        }
        return page;
    }

    @Test
    public void insightCardsHeadlinesAndLinksReadOnTheCard() throws Exception {
        long now = System.currentTimeMillis() / 1000; // a short night: "Short night", "Set a smart alarm"
        // The sleep runs from 9 h ago to 3 h ago. Its light and sound phases add up to 14400 +
        // 7200 = 21600 s, the full 6 h.
        standIn.post(ann, "users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3 * 3600) + "&light=14400&sound=7200&awake=0&awakenings=0");
        HomeFragmentActivity home = openHome();

        for (int i = 1; i < 4; i++) { // after the pledge offered: move, sleep and meal insights
            View page = insightPage(home, i);
            // These cards take their ground from the card's background colour list rather than
            // from drawn pixels, so this test needs no native graphics.
            int ground = ((android.support.v7.widget.CardView) page.findViewById(R.id.qL)).getCardBackgroundColor().getDefaultColor();
            // Both text views on each card are checked against the same card background.
            for (int id : new int[]{R.id.qN, R.id.qZ}) {
                TextView words = page.findViewById(id);
                assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), ground) >= 4.5);
            }
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words at their real width
    public void keepMovingCardsLinkShowsWhole() throws Exception {
        // The page and its link are taken together; the link must sit inside the card with nothing
        // cut off.
        View page = insightPage(openHome(), 1), link = page.findViewById(R.id.qZ);
        int[] in = new int[2], at = new int[2];
        page.findViewById(R.id.qL).getLocationInWindow(in);
        link.getLocationInWindow(at);
        // Passes only if the link's right edge does not pass the card's right edge and the first
        // line of its layout elides no characters. Both need the native text measurement enabled
        // above.
        assertTrue(at[0] + link.getWidth() <= in[0] + page.findViewById(R.id.qL).getWidth() && ((TextView) link).getLayout().getEllipsisCount(0) == 0);
    }

    @Test
    public void onlyACardWithALinkShowsActionWordsAndTheirTapOpensIt() throws Exception {
        HomeFragmentActivity home = openHome();
        // shownWords returns "" when the view or any ancestor is hidden, so an empty result means
        // no action words are visible on page 0.
        assertEquals("", shownWords(insightPage(home, 0).findViewById(R.id.qJ))); // the offered pledge's: no link
        View page = insightPage(home, 1);
        assertEquals("Change move goal", shownWords(page.findViewById(R.id.qJ)));
        // tap sends a real down/up pair at the middle of the words, which reaches whatever handles
        // touches on the page, not only the words' own click listener.
        tap(page, page.findViewById(R.id.qZ)); // its words
        // Any activity start counts; the test does not check which screen opened.
        assertNotNull(shadowOf(home).getNextStartedActivity());
    }

    /** The words shown in view and its children. */
    private static String shownWords(View view) {
        // isShown also looks at ancestors, so a hidden container hides all of its text.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        String words = "";
        // Collects the visible texts in child order, with no separator. For example, visible
        // children "Change" and " goal" give "Change goal". The loop ends at once for a view that
        // is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) words += shownWords(((ViewGroup) view).getChildAt(i));
        return words;
    }

    @Test
    public void keptPledgesCardNoLongerOffersIt() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The pledge is stored already accepted, for today's date and taken 600 s ago, so the card
        // shows a running pledge rather than an offer.
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true,\"time_accepted\":" + (now - 600) + "}");
        // The meal completes 60 s from now and logs 8 water items.
        standIn.post(ann, "users/@me/meals", "time_created=" + now + "&time_completed=" + (now + 60)
                + "&items=" + URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":8}]", "UTF-8")); // all 8 glasses
        View page = insightPage(openHome(), 0);
        // Fails if the headline still ends in a question or the body still opens with "Pledge to",
        // either of which would mean the card is still offering the pledge.
        assertFalse(text(page, R.id.qN), text(page, R.id.qN).endsWith("?") || text(page, R.id.qM).startsWith("Pledge to"));
        assertEquals(page.getContext().getString(R.string.ir), text(page, R.id.re)); // "Finished", as a finished meal pledge's
    }

    @Test
    public void runningWaterPledgesCardLinkNamesNoMeal() throws Exception {
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        View page = insightPage(openHome(), 0);
        // The stored pledge has no time_accepted, unlike the kept-pledge test above. The link must
        // be visible and must not contain the word "Meal".
        assertTrue(text(page, R.id.re), page.findViewById(R.id.re).isShown() && !text(page, R.id.re).contains("Meal")); // the link to its progress
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void insightCardsLikeAndDislikeShowOnTheCardAndTellTheirStates() throws Exception {
        // Page 1 is used because it carries like, dislike and share.
        View page = insightPage(openHome(), 1), like = page.findViewById(R.id.qY), dislike = page.findViewById(R.id.qX);
        // The colours drawn at the icons' middles are taken before any tap, as the baseline for
        // the changes checked below.
        int unliked = drawnAt(page, like), undisliked = drawnAt(page, dislike);
        assertTrue(showsOnTheCard(page, like) && showsOnTheCard(page, dislike) && showsOnTheCard(page, page.findViewById(R.id.qW))); // and share
        // The click's effect is drawn only after queued looper work runs, so the condition idles
        // 100 ms of looper time on each check until the pixel changes.
        dislike.performClick();
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return drawnAt(page, dislike) != undisliked;
        });
        // Any change at all ends the wait. apart then demands a clear change, not a shade or two.
        assertTrue("disliked", showsOnTheCard(page, dislike) && apart(drawnAt(page, dislike), undisliked));
        like.performClick();
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return drawnAt(page, like) != unliked;
        });
        assertTrue("liked", showsOnTheCard(page, like) && apart(drawnAt(page, like), unliked));
    }

    /** Whether two colours differ plainly: by 96 or more over their red, green and blue. */
    private static boolean apart(int a, int b) {
        // Adds the absolute differences of the three channels and ignores alpha. For example, red
        // 255 against 200 plus green 0 against 41 sums to 55 + 41 = 96, which counts as apart; 95
        // would not.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) >= 96;
    }

    /** The colour drawn at the middle of the icon. */
    private static int drawnAt(View root, View icon) {
        // The icon's middle in window coordinates is handed to the point overload, which redraws
        // root for this single pixel.
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        return drawnAt(root, at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
    }

    @Test
    public void friendsFeedShowsNoPageDotsWithoutInsightCards() throws Exception {
        // The social feed loads first, then is scrolled back to its top where the dots would sit.
        RecyclerView list = feed(openHome(), FeedRecyclerView.TYPE_SOCIAL).getRecyclerView();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The dots view must exist in the laid-out rows; the test checks that it is hidden, not
        // missing.
        View dots = list.findViewById(R.id.JO);
        assertNotNull(dots);
        // isShown is false if the view or any ancestor is not visible.
        assertFalse("page dots with no insight card", dots.isShown());
    }

    @Test
    public void offeredPledgesAcceptAndDeclineReadOnTheirButton() throws Exception {
        View page = insightPage(openHome(), 0);
        // The button row of the offered pledge on page 0 must be visible before its colours are
        // compared.
        View buttons = page.findViewById(R.id.rk);
        assertTrue(buttons.isShown());

        // The ground is the top-left pixel of the background bitmap, so the test expects a
        // BitmapDrawable there and assumes that corner matches the ground behind the words.
        int ground = ((android.graphics.drawable.BitmapDrawable) buttons.getBackground()).getBitmap().getPixel(0, 0);
        for (int id : new int[]{R.id.rm, R.id.ro}) {
            TextView words = page.findViewById(id);
            // Both choices' texts are measured against that one pixel.
            assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), ground) >= 4.5);
        }
    }

    /** The contrast of the words on the ground drawn just past their end, on root as drawn. */
    private static double readsOnDrawn(View root, TextView words) {
        // Draws root at its own size into a new bitmap on every call, so each result reflects the
        // views' current state.
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        int[] at = new int[2], in = new int[2];
        root.getLocationInWindow(in);
        words.getLocationInWindow(at);
        // The sample is the top row of the words' last column, in root's coordinates: the window
        // positions of root and the words are subtracted from each other.
        return ColorUtils.calculateContrast(words.getCurrentTextColor(), drawn.getPixel(at[0] - in[0] + words.getWidth() - 1, at[1] - in[1]));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the choices' ground as drawn
    public void offeredCaloriePledgesChoicesAndRepeatReadOnTheCard() throws Exception {
        // A pledge with no accepted field is stored, so the day's calorie pledge stays offered on
        // page 0.
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\"}"); // the day's pledge, offered until answered
        View page = insightPage(openHome(), 0);
        // Each choice must be visible and reach 4.5:1 against the pixel drawn just past its words.
        for (int id : new int[]{R.id.rl, R.id.rn}) { // Decline, Repeat
            TextView words = page.findViewById(id);
            assertTrue(words.getText() + " unreadable", words.isShown() && readsOnDrawn(page, words) >= 4.5);
        }

        // After Repeat is clicked and the looper idles, the card shows the text checked next,
        // which must be visible and readable on the same drawn card.
        page.findViewById(R.id.rn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView ready = page.findViewById(R.id.re);
        assertTrue(ready.getText() + " unreadable", ready.isShown() && readsOnDrawn(page, ready) >= 4.5);
    }

    @Test
    public void offeredCaloriePledgesLeftChoiceSaysItDeclines() throws Exception {
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\"}");
        TextView left = insightPage(openHome(), 0).findViewById(R.id.rl);
        // The left choice's text must equal the string resource ip exactly, so any wording other
        // than that resource fails.
        assertEquals(left.getContext().getString(R.string.ip), left.getText().toString()); // "Decline", as on its review: it declines
    }

    @Test
    public void foldedBarsTitleReadsOnTheFoldedBar() throws Exception {
        HomeFragmentActivity home = openHome();
        RecyclerView list = feed(home, FeedRecyclerView.TYPE_USER).getRecyclerView();
        // The list returns to its top before the measured scroll, so the 900 px below start from a
        // known position.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // scrollBy(0, 900) moves 900 px down the list.
        list.scrollBy(0, 900); // past the insight cards: the title tells the day
        ((android.support.design.widget.AppBarLayout) home.findViewById(R.id.bv)).setExpanded(false, false); // the feed scrolled up under it
        // The idle applies the scroll and the collapse before the title and bar are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = home.findViewById(R.id.RZ);
        android.graphics.drawable.ColorDrawable bar = (android.graphics.drawable.ColorDrawable) home.findViewById(R.id.RX).getBackground();
        // The bar's alpha must be 255, fully opaque, so its colour alone is the ground the title
        // sits on.
        assertEquals(255, bar.getAlpha());
        // A lower threshold of 3:1 is used here because the title is large text.
        assertTrue(title.getText() + " unreadable", ColorUtils.calculateContrast(title.getCurrentTextColor(), bar.getColor()) >= 3); // 20sp
    }

    /** The contrast of what is drawn at the middle of button on what is drawn at the point (fx, fy) of its size, on window as drawn. */
    private static double middleReads(View window, View button, double fx, double fy) {
        // The button's window position locates both sample points.
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The first colour is drawn at the button's middle. The second is at the fraction (fx, fy)
        // of its size from its top-left; for example, fx = fy = 0.05 on a 48 px button samples 2
        // px in from each edge. A negative fraction samples outside the button.
        return ColorUtils.calculateContrast(drawnAt(window, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2),
                drawnAt(window, at[0] + (int) (fx * button.getWidth()), at[1] + (int) (fy * button.getHeight())));
    }

    /** The bar's drawer button. */
    private static View drawerButton(android.support.v7.widget.Toolbar bar) {
        // The navigation button is the child ImageButton whose drawable is the same object as the
        // toolbar's navigation icon; identity, not equality, is compared.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof android.widget.ImageButton && ((android.widget.ImageButton) child).getDrawable() == bar.getNavigationIcon()) return child;
        }
        // Fails when the toolbar has no child showing its navigation icon.
        throw new AssertionError("no drawer button");
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bars as drawn
    public void drawerAndBandButtonsReadOnHomesBarOpenAndFoldedAndOnTeamsBar() throws Exception {
        HomeFragmentActivity home = openHome();
        View window = home.getWindow().getDecorView();
        android.support.v7.widget.Toolbar bar = home.findViewById(R.id.RX);
        // The bar is checked both expanded and collapsed, with no animation, and the looper idles
        // after each change.
        for (boolean open : new boolean[]{true, false}) {
            ((android.support.design.widget.AppBarLayout) home.findViewById(R.id.bv)).setExpanded(open, false);
            shadowOf(Looper.getMainLooper()).idle();
            // The drawer and band icons must each reach 3:1 between their middle and a point near
            // their top-left corner.
            assertTrue("drawer button unseen", middleReads(window, drawerButton(bar), 0.05, 0.05) >= 3);
            assertTrue("band button unseen", middleReads(window, bar.findViewById(R.id.Qh), 0.05, 0.05) >= 3);
        }

        drawerEntry(home, R.id.Mx);
        // The Team screen is found as an attached fragment, and its own toolbar's drawer button is
        // measured.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof com.pridarix.up.duel.TeamPagerFragment) {
                assertTrue("Team's drawer button unseen", middleReads(window, drawerButton(f.getView().findViewById(R.id.RX)), 0.05, 0.05) >= 3);
                // Returning here skips the failure below, which is reached only when no Team
                // fragment is attached.
                return;
            }
        }
        throw new AssertionError("no Team");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the button as drawn
    public void plusReadsOnItsButton() throws Exception {
        HomeFragmentActivity home = openHome();
        // The last child of the menu is the round plus button; the tests below that open the menu
        // click that same child.
        ViewGroup menu = home.findViewById(R.id.lD);
        // the plus at the middle of the round button; its ground inside the circle, off the plus's arms
        assertTrue("+ unseen", middleReads(home.getWindow().getDecorView(), menu.getChildAt(menu.getChildCount() - 1), 0.7, 0.3) >= 3);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the header as drawn
    public void headersHeartRateMarkAndNextDayChevronShowOnItWithAUp3() throws Exception {
        // The band library is initialised before Home starts, and the finally block always shuts
        // it down, even when an assertion fails.
        com.pridarix.ble.sparta.SpartaLibrary.init(RuntimeEnvironment.getApplication());
        try {
            standIn.signIn(ann, "Ann");
            // pairedUp3 pairs a band with the signed-in user. The band record is then fetched by
            // the user's bid and xid, and its version field is set and saved before Home is built.
            User user = StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
            com.pridarix.up.datamodel.Band band = com.pridarix.up.datamodel.Band.getBand(user.bid, user.xid);
            band.version = "1.3.2"; // heart rates measured
            band.save();
            // Home is built by hand here because the sign-in and band must be in place first. It
            // goes into started so tearDown destroys it.
            started = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            HomeFragmentActivity home = started.get();
            View window = home.getWindow().getDecorView();
            // fx = −0.1 samples a tenth of the mark's width to its left, on the row behind it. For
            // example, a 40 px mark is compared with the pixel 4 px left of its left edge.
            assertTrue("heart-rate mark unseen", middleReads(window, home.findViewById(R.id.di), -0.1, 0.5) >= 3); // beside it, the row

            // After the click moves the header to a past day, the chevron checked next must stand
            // out from its corner by 3:1.
            home.findViewById(R.id.FW).performClick(); // a past day: the next-day chevron is live
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("next-day chevron unseen", middleReads(window, home.findViewById(R.id.Cg), 0.05, 0.05) >= 3);
        } finally {
            com.pridarix.ble.sparta.SpartaLibrary.shutdown();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void feedsFirstRowsStartUnderTheTabs() throws Exception {
        HomeFragmentActivity home = openHome();
        View bar = home.findViewById(R.id.bv);
        int[] at = new int[2];

        // Both feeds get the same check, and each one is scrolled to its top first.
        for (int type : new int[]{FeedRecyclerView.TYPE_USER, FeedRecyclerView.TYPE_SOCIAL}) {
            RecyclerView list = feed(home, type).getRecyclerView();
            list.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            bar.getLocationInWindow(at);
            // Only the user feed adds a 35 dp margin, converted to pixels for the current density;
            // the social feed adds none.
            int margin = type == FeedRecyclerView.TYPE_USER ? (int) com.pridarix.up.utils.Utils.dpToPx(35, home) : 0; // the Me feed's own
            // the feed's first, blank row: its first card starts where the row ends
            assertEquals(at[1] + bar.getHeight() + margin, list.getChildAt(0).getHeight());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strip as drawn
    public void meAndFriendsTabTitlesReadOnTheirStrip() throws Exception {
        HomeFragmentActivity home = openHome();
        android.support.design.widget.TabLayout tabs = home.findViewById(R.id.Qn);

        // The loop covers every tab, the chosen one and the others, and measures each title
        // against the app bar as it is drawn.
        for (int i = 0; i < tabs.getTabCount(); i++) { // Me chosen, Friends not
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.Qq);
            assertTrue(title.getText() + " unreadable", readsOnDrawn(home.findViewById(R.id.bv), title) >= 4.5);
        }
    }

    private static int ground(ListView inbox, int row) {
        // A row's ground is read from its ColorDrawable background, so the row's view must use a
        // plain colour background.
        return ((android.graphics.drawable.ColorDrawable) inbox.getChildAt(row).findViewById(R.id.wY).getBackground()).getColor();
    }

    @Test
    public void inboxRowsTimesReadOnTheirRow() throws Exception {
        standIn.team(ann, bob, true);
        // bob's wall post to ann adds a second inbox row next to the team request.
        standIn.post(bob, "users/" + ann[0] + "/feed", "message=Hello");
        HomeFragmentActivity home = openHome();

        drawerEntry(home, R.id.Mm);
        ListView inbox = home.findViewById(R.id.qu);
        // Waits until a second row exists and has its time view.
        StandInUsers.waitFor(() -> inbox.getChildCount() > 1 && inbox.getChildAt(1).findViewById(R.id.Cx) != null);
        // Clicking the first row marks it read; the wait that follows holds until the two rows'
        // backgrounds differ.
        inbox.getChildAt(0).findViewById(R.id.wY).performClick(); // read: the other stays unread
        StandInUsers.waitFor(() -> ground(inbox, 0) != ground(inbox, 1));
        assertFalse("no row read", ground(inbox, 0) == ground(inbox, 1));
        for (int i = 0; i < 2; i++) {
            TextView time = inbox.getChildAt(i).findViewById(R.id.Cx);
            // Each row's time text is measured against that row's own background, read and unread.
            assertTrue(time.getText() + " unreadable", ColorUtils.calculateContrast(time.getCurrentTextColor(), ground(inbox, i)) >= 4.5);
        }
    }

    @Test
    public void insightCardLinkOpensItsScreenAndIsLogged() throws Exception {
        HomeFragmentActivity home = openHome();
        FeedFragment user = feed(home, FeedRecyclerView.TYPE_USER);
        user.getRecyclerView().scrollToPosition(1); // the day's insight cards, above the feed
        shadowOf(Looper.getMainLooper()).idle();
        StandInUsers.waitFor(() -> home.findViewById(R.id.qJ) != null);
        // up_enable_fabric is a served feature that must be on for the analytics event to be
        // logged at all, so it is checked before the tap.
        assertTrue("the served up_enable_fabric is on", AnalyticsEvent.logToFabricAnswers);

        // performClick calls the click listener directly, with no touch events.
        home.findViewById(R.id.qJ).performClick();

        assertNotNull(shadowOf(home).getNextStartedActivity());
        // The event is logged on another thread, so the log is polled until the entry appears.
        StandInUsers.waitFor(() -> answersLogged("android.insights.action_tapped"));
        assertTrue(answersLogged("android.insights.action_tapped"));
    }

    @Test
    public void homeClosesReleasingTheHealthMeter() {
        standIn.signIn(ann, "Ann");
        // The controller is kept local rather than in started, so tearDown does not destroy the
        // activity a second time.
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        home.pause().stop().destroy();

        // Passes as long as the pause, stop and destroy above complete without throwing.
        assertTrue(home.get().isDestroyed());
    }

    @Test
    public void drawerInboxListsTheTeamInvitation() throws Exception {
        // With false, bob's team request is left pending, and it appears in ann's inbox.
        standIn.team(ann, bob, false);
        HomeFragmentActivity home = openHome();

        drawerEntry(home, R.id.Mm);
        ListView inbox = home.findViewById(R.id.qu);
        StandInUsers.waitFor(() -> inbox.getChildCount() > 0 && inbox.getChildAt(0).findViewById(R.id.Cz) != null);

        // The first inbox row must show bob's display name exactly.
        assertEquals("Bob", text(inbox.getChildAt(0), R.id.Cz));
    }

    @Test
    public void drawerInboxRowOpensTheCommentedWorkout() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        // The workout lasts 9000 − 7200 = 1800 s. Both bob's wall post and his comment are posted
        // before Home opens.
        String workout = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 9000) + "&time_completed=" + (now - 7200)
                + "&title=Walk&share=true&steps=3000").path("xid").asText();
        standIn.post(bob, "users/" + ann[0] + "/feed", "message=Hello");
        standIn.post(bob, "workouts/" + workout + "/comments", "comment=Nice walk");
        HomeFragmentActivity home = openHome();

        drawerEntry(home, R.id.Mm);
        ListView inbox = home.findViewById(R.id.qu);
        // The wall post is made before the comment, and the checks below expect it second, with
        // the comment row first.
        StandInUsers.waitFor(() -> inbox.getChildCount() > 1 && inbox.getChildAt(1).findViewById(R.id.Cy) != null);
        assertEquals(home.getString(R.string.inbox_wall_post), text(inbox.getChildAt(1), R.id.Cy));
        assertEquals("commented on your workout: Nice walk", text(inbox.getChildAt(0), R.id.Cy));
        // Clicking the comment row must open the workout's review, with the workout's xid passed
        // in the intent.
        inbox.getChildAt(0).findViewById(R.id.wY).performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WorkoutReviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(workout, next.getStringExtra(WorkoutReviewActivity.EXTRA_EVENT_XID));
    }

    @Test
    public void drawerDuelsListTheDuelSent() throws Exception {
        standIn.team(ann, bob, true);
        // The duel pairs the two users for 1440 minutes, which is 24 h, and is public.
        standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + bob[0] + "&length_minutes=1440&privacy=public");
        HomeFragmentActivity home = openHome();

        drawerEntry(home, R.id.Mf);
        RecyclerView duels = home.findViewById(R.id.ii);
        StandInUsers.waitFor(() -> duels.findViewById(R.id.Rc) != null);

        // The duels list must show a row naming bob.
        assertTrue(text(duels, R.id.Rc).contains("Bob"));
    }

    @Test
    public void drawerTeamListsTheTeammateRequest() throws Exception {
        standIn.team(ann, bob, false);
        HomeFragmentActivity home = openHome();

        drawerEntry(home, R.id.Mx);
        ListView team = home.findViewById(R.id.QS);
        StandInUsers.waitFor(() -> team.findViewById(R.id.QH) != null);

        // The team list's name view must read exactly "Bob".
        assertEquals("Bob", text(team, R.id.QH));
    }

    @Test
    public void leaderboardsTopRowCanBeTapped() throws Exception {
        HomeFragmentActivity home = openHome();
        drawerEntry(home, R.id.Mx);
        ((TabHost) home.findViewById(R.id.Qz)).setCurrentTab(1); // Leaderboard
        shadowOf(Looper.getMainLooper()).idle();
        ListView board = home.findViewById(R.id.leader_board_list);
        StandInUsers.waitFor(() -> board.getChildCount() > 0); // Ann's own row

        // performItemClick passes the row, its position and its id to the list's item listener, as
        // a real tap would.
        board.performItemClick(board.getChildAt(0), 0, board.getItemIdAtPosition(0));

        // Passes if the tap leaves Home open and throws nothing.
        assertFalse(home.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bars as drawn
    public void inboxAndTeamOverflowReadOnTheirBar() throws Exception {
        standIn.team(ann, bob, true); // Bob's request fills the inbox, which then has its menu
        HomeFragmentActivity home = openHome();
        // The same check runs on the Notifications screen and then on the Team screen.
        for (int entry : new int[]{R.id.Mm, R.id.Mx}) { // Notifications, Team
            drawerEntry(home, entry);
            java.util.ArrayList<View> more = new java.util.ArrayList<>();
            StandInUsers.waitFor(() -> {
                more.clear();
                // The overflow button is found by its "More options" content description. The
                // search runs again on each check because the button appears only once the
                // screen's menu is built.
                home.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                return !more.isEmpty() && more.get(0).isShown();
            });
            View screen = home.getWindow().getDecorView();
            Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(drawn));
            int[] at = new int[2];
            more.get(0).getLocationInWindow(at);
            // The ground is taken one pixel below the button's top at its horizontal middle.
            int x = at[0] + more.get(0).getWidth() / 2, y = at[1] + more.get(0).getHeight() / 2, ground = drawn.getPixel(x, at[1] + 1);
            double dots = 0; // the middle dot, the most distinct pixel about the button's middle
            // The scan covers 7 columns by 17 rows around the button's middle, 119 pixels in all,
            // and keeps the highest contrast against the ground.
            for (int dy = -8; dy <= 8; dy++) for (int dx = -3; dx <= 3; dx++) dots = Math.max(dots, ColorUtils.calculateContrast(drawn.getPixel(x + dx, y + dy), ground));
            // The failure message includes the measured ratio.
            assertTrue("overflow at " + dots + ":1", dots >= 3);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tabs' picture as drawn
    public void drawerTeamTabTitlesReadOnTheirGround() throws Exception {
        HomeFragmentActivity home = openHome();
        drawerEntry(home, R.id.Mx);
        TabHost tabs = home.findViewById(R.id.Qz);

        // Each tab's title is measured against the top-left pixel of that tab's background bitmap.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View tab = tabs.getTabWidget().getChildAt(i);
            TextView title = tab.findViewById(android.R.id.title);
            int ground = ((BitmapDrawable) tab.getBackground()).getBitmap().getPixel(0, 0);
            // the chosen tab's black title as words, the other's given grey at least 3:1
            assertTrue(title.getText() + " unreadable", ColorUtils.calculateContrast(title.getCurrentTextColor(), ground) >= (i == tabs.getCurrentTab() ? 4.5 : 3));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows as drawn
    public void teammateWithoutAPhotoShowsTheDefaultPictureOnTheirRow() throws Exception {
        // bob's settings are changed before the team is formed, so his row in the team list is
        // bound with no photo on file.
        standIn.post(bob, "users/@me/settings", "image=null"); // no photo on file
        standIn.team(ann, bob, true);
        HomeFragmentActivity home = openHome();
        drawerEntry(home, R.id.Mx);
        ListView team = home.findViewById(R.id.QS);
        StandInUsers.waitFor(() -> team.findViewById(R.id.QH) != null);

        View window = home.getWindow().getDecorView(), picture = null;
        for (int i = 0; i < team.getChildCount(); i++) {
            // Every row whose name starts with "Bob" sets picture; if no row matches, picture
            // stays null.
            if (team.getChildAt(i).findViewById(R.id.QH) != null && text(team.getChildAt(i), R.id.QH).startsWith("Bob")) picture = team.getChildAt(i).findViewById(R.id.QK);
        }
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        // The picture's middle is compared with the pixel 2 px left of it at mid-height, on the
        // row's own ground.
        double contrast = ColorUtils.calculateContrast(drawnAt(window, picture), drawnAt(window, at[0] - 2, at[1] + picture.getHeight() / 2)); // the row beside it
        assertTrue("Bob's picture at " + contrast + ":1", contrast >= 3);
    }

    @Test
    public void acceptedTeammateRequestReadsAcceptingThenAccepted() throws Exception {
        standIn.team(ann, bob, false);
        HomeFragmentActivity home = openHome();
        drawerEntry(home, R.id.Mx);
        ListView team = home.findViewById(R.id.QS);
        StandInUsers.waitFor(() -> team.findViewById(R.id.ad) != null);

        // Right after the click, before any idle or answer, the status must read the in-progress
        // text.
        team.findViewById(R.id.ad).performClick();
        assertEquals("Accepting…", text(team, R.id.Wu)); // sent, no answer yet
        // Waits until the status changes from the in-progress text, then requires the final text.
        StandInUsers.waitFor(() -> !text(team, R.id.Wu).equals("Accepting…"));

        assertEquals("Accepted", text(team, R.id.Wu));
    }

    @Test
    public void dayWithoutStepsShowsNoBurst() throws Exception {
        standIn.signIn(ann, "Ann");
        // Running the request here, before Home opens, gives Home the served configuration that
        // tests after launch would have.
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run();

        HomeFragmentActivity home = openHome();
        // Thirty idles of 100 ms each move looper time forward by 3 s, long enough for the meter's
        // values and animations to settle before the burst is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the meter's values and animations
        }

        // The burst is looked up within the meter view, so a view with the same id elsewhere is
        // not picked up by mistake.
        assertFalse(home.findViewById(R.id.nY).findViewById(R.id.Px).isShown());
    }

    @Test
    public void dayPastTheStepGoalShowsTheHealthMetersBurst() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A workout of 12000 steps is posted before sign-in, so the day's total goes past the step
        // goal.
        standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=12000&image=");
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // the configuration the launch screen fetches

        HomeFragmentActivity home = openHome();
        View burst = home.findViewById(R.id.nY).findViewById(R.id.Px);
        // The burst starts at scale 1. The loop idles 100 ms per check until the scale changes, so
        // a burst that never animates stops the test here.
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the meter's values arrive after its animations
            return burst.getScaleX() != 1f;
        });

        assertEquals(View.VISIBLE, burst.getVisibility());
        // A scale above 0 means the animation left the burst visible rather than shrunk to
        // nothing.
        assertTrue(burst.getScaleX() > 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the value's text at its real height
    public void goalDaysBurstIsSeenBesideTheValueDrawnAtItsRealHeight() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=12000&image=");
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // its experiment hides the arrow

        View burst = openHome().findViewById(R.id.nY).findViewById(R.id.Px);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return burst.getScaleX() != 1f;
        });

        // The same setup as the test above, now with native drawing, so the values are laid out at
        // their real text height.
        assertTrue("burst scaled to " + burst.getScaleX(), burst.getScaleX() > 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the texts at their real height
    public void goalDaysWorkoutRowShowsWholeInTheMeter() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=12000&image=");
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // its experiment hides the arrow

        View workout = openHome().findViewById(R.id.nY).findViewById(R.id.wG);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The row must be visible and its text view aem must hold some text before its size is
            // checked.
            return workout.getVisibility() == View.VISIBLE && text(workout, R.id.aem).length() > 0;
        });

        android.graphics.Rect shown = new android.graphics.Rect();
        // The row must be at least as tall as its child aen, and its visible rectangle on screen
        // must be as tall as the row, so nothing of it is clipped.
        assertTrue(workout.getHeight() + " px high", workout.getHeight() >= workout.findViewById(R.id.aen).getHeight()
                && workout.getGlobalVisibleRect(shown) && shown.height() == workout.getHeight());
    }

    @Test
    public void meterCountsTheDaysStepsAndSleepAndAnEmptyDayReadsZero() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The workout adds 4000 steps. The sleep runs 9 h to 3 h ago, giving 6 h, which the string
        // eL receives as 6 hours and 0 minutes below.
        standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=4000&image=");
        standIn.post(ann, "users/@me/sleeps", "time_created=" + (now - 9 * 3600) + "&time_completed=" + (now - 3 * 3600) + "&light=14400&sound=7200&awake=0&awakenings=0");
        HomeFragmentActivity home = openHome();
        TextView steps = home.findViewById(R.id.nY).findViewById(R.id.gp), value = home.findViewById(R.id.nY).findViewById(R.id.gz);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the meter's values arrive after its animations
            // The wait ends when the meter's value text becomes "40" for the day's 4000 steps.
            // contentEquals compares the CharSequence without building a String.
            return "40".contentEquals(value.getText());
        });
        assertEquals(home.getString(R.string.fu, 4000), steps.getText().toString());
        assertEquals(home.getString(R.string.eL, 6, 0), text(home.findViewById(R.id.oa), R.id.gp));

        // The condition idles the looper on each check until the previous day's empty value reads
        // "0".
        home.findViewById(R.id.FW).performClick(); // the day before: nothing logged
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "0".contentEquals(value.getText());
        });
        assertEquals("0", value.getText().toString());
        home.findViewById(R.id.gY).performClick(); // the day's title leads back to today
        // The day's title must read the string eT in upper case again.
        assertEquals(home.getString(R.string.eT).toUpperCase(), text(home.getWindow().getDecorView(), R.id.gW));
    }

    @Test
    public void reactOpensTheReactionChoicesAndTheChoiceShows() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true&image=" + bob[2]).path("xid").asText();
        FeedFragment social = feed(openHome(), FeedRecyclerView.TYPE_SOCIAL);
        RecyclerView list = social.getRecyclerView();
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            int at = list.getChildAdapterPosition(list.getChildAt(i));
            Object data = at < 0 ? null : social.getAdapter().getItem(at).getData();
            if (data instanceof Event && workout.equals(((Event) data).xid)) card = list.getChildAt(i);
        }
        assertNotNull("no card laid out for Bob's workout", card);

        // React is clicked first; then the choices must be shown before one of them is picked.
        card.findViewById(R.id.hV).performClick();
        assertTrue(card.findViewById(R.id.ki).isShown());
        // Picking a choice adds a second view to the reaction strip, and the choices are hidden
        // again.
        card.findViewById(R.id.hZ).performClick();

        assertEquals(2, ((ViewGroup) card.findViewById(R.id.kt)).getChildCount());
        assertFalse(card.findViewById(R.id.ki).isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words at their real width
    public void reactionChoicesShowWriteACommentOnOneLineAndNoBandBeforeReact() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        standIn.post(ann, "workouts/" + workout + "/emotions", "emotion=positive"); // LIKE shows
        standIn.post(ann, "workouts/" + workout + "/comments", "comment=Nice+run"); // and COMMENT
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), workout);
        // The two views' heights are compared before React opens.
        assertEquals(card.findViewById(R.id.ks).getHeight(), card.findViewById(R.id.ke).getHeight());

        // The choices need an idle to lay out before the line count of the write text is read.
        card.findViewById(R.id.hV).performClick(); // React
        shadowOf(Looper.getMainLooper()).idle();

        TextView write = card.findViewById(R.id.hX);
        // The write text must be shown and fit on one line at this narrow width.
        assertTrue(write.isShown() && write.getLineCount() == 1);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void cardsCloseIconShowsInReactsPlaceOnlyOnceTheChoicesOpenAndClosesThem() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), workout);
        View react = card.findViewById(R.id.hV), close = card.findViewById(R.id.hW);
        int[] at = new int[2];
        react.getLocationInWindow(at);
        // Both colours are sampled at the same window point: React's middle, then the close icon's
        // middle.
        int reactColour = drawnAt(card, at[0] + react.getWidth() / 2, at[1] + react.getHeight() / 2);
        close.getLocationInWindow(at);
        // Before React is tapped, the close icon's middle must be drawn in the same colour as
        // React's.
        assertEquals("the close icon shows beside React", reactColour, drawnAt(card, at[0] + close.getWidth() / 2, at[1] + close.getHeight() / 2));

        react.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // at still holds the close icon's position from above; the pixel is drawn again after the
        // click.
        int shown = drawnAt(card, at[0] + close.getWidth() / 2, at[1] + close.getHeight() / 2);
        // It must differ both from React's colour and from opaque white, the value 0xFFFFFFFF.
        assertTrue("no close icon in React's place", shown != reactColour && shown != 0xFFFFFFFF);
        close.performClick();
        // No idle follows this click; the choices must be hidden straight away.
        assertFalse(card.findViewById(R.id.ki).isShown());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void cardsReactCloseAndNudgeShowOnTheCard() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        // bob shares a sleep rather than a workout, so the card offers Nudge as well as Cheer.
        String sleep = standIn.post(bob, "users/@me/sleeps", "share=true&time_created=" + (now - 30000) + "&time_completed=" + (now - 3000)).path("xid").asText();
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), sleep);
        assertTrue("React", showsOnTheCard(card, card.findViewById(R.id.hV)));

        card.findViewById(R.id.hV).performClick();
        // One second of looper time lets the choices' fade-in finish before their pixels are
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the choices faded in
        assertTrue("close", showsOnTheCard(card, card.findViewById(R.id.hW)));
        assertTrue("Nudge", showsOnTheCard(card, card.findViewById(R.id.hU)));
        assertTrue("Cheer", showsOnTheCard(card, card.findViewById(R.id.hZ)));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void likeShowsOnARunningPledgesCard() throws Exception {
        // The water pledge is dated one day back, so its card sits in the feed.
        String pledge = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(1) + "\",\"accepted\":true}");
        View card = shown(feed(openHome(), FeedRecyclerView.TYPE_USER), pledge);
        card.findViewById(R.id.hV).performClick(); // React
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the choices faded in
        assertTrue("Like", showsOnTheCard(card, card.findViewById(R.id.hZ)));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void ownAchievementsAndPledgesIconShowsOnItsCard() throws Exception {
        // Three achievements and one accepted calorie pledge are stored; each test card's icon
        // must reach 3:1 against the ground beside it.
        String streak = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"achievement\",\"sub_type\":1,\"reaction\":7}");
        String steps = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"achievement\",\"sub_type\":101,\"reaction\":20000}");
        String sleeps = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"achievement\",\"sub_type\":2,\"reaction\":7}");
        String meals = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(1) + "\",\"accepted\":true}");
        FeedFragment feed = feed(openHome(), FeedRecyclerView.TYPE_USER);
        for (String xid : new String[]{streak, steps, sleeps, meals}) {
            View card = shown(feed, xid);
            assertTrue(xid, showsOnTheCard(card, card.findViewById(R.id.jQ)));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icons as drawn
    public void ownWorkoutsIconShowsOnItsCard() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Two workouts with different sub_type values; the second also carries an image field.
        String crossTrain = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&sub_type=4").path("xid").asText(); // on the stand-in's picture
        String other = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 7200) + "&time_completed=" + (now - 4000)
                + "&sub_type=0&image=" + URLEncoder.encode("http://127.0.0.1:1/ver/static/workout.png", "UTF-8")).path("xid").asText(); // on its card colour
        FeedFragment feed = feed(openHome(), FeedRecyclerView.TYPE_USER);
        for (String xid : new String[]{crossTrain, other}) {
            View card = shown(feed, xid);
            // The loop message is the xid, so a failure names the card that failed.
            assertTrue(xid, showsOnTheCard(card, card.findViewById(R.id.jQ)));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reactions as drawn
    public void cheerAndNudgeShowApartOnTheCard() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String sleep = standIn.post(bob, "users/@me/sleeps", "share=true&time_created=" + (now - 30000) + "&time_completed=" + (now - 3000)).path("xid").asText();
        // The sleep card is used because it offers both Cheer and Nudge.
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), sleep);
        int[] shown = new int[2];
        // React is opened and a choice tapped twice in a row: Cheer the first time, Nudge the
        // second. Each step gets one second of looper time.
        for (int i = 0; i < 2; i++) {
            card.findViewById(R.id.hV).performClick(); // React
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            card.findViewById(i == 0 ? R.id.hZ : R.id.hU).performClick(); // Cheer, then Nudge
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View reaction = ((ViewGroup) card.findViewById(R.id.kt)).getChildAt(1); // after your avatar
            assertTrue(showsOnTheCard(card, reaction));
            int[] at = new int[2];
            reaction.getLocationInWindow(at);
            // The colour drawn at the middle of the strip's second view is saved for each
            // reaction.
            shown[i] = drawnAt(card, at[0] + reaction.getWidth() / 2, at[1] + reaction.getHeight() / 2);
        }
        // The two saved colours must differ by at least 96 summed over red, green and blue.
        assertTrue("Cheer and Nudge alike", apart(shown[0], shown[1]));
    }

    /** Whether the icon is shown and drawn at 3:1 or more against the card beside it. */
    private static boolean showsOnTheCard(View card, View icon) {
        // The icon's window position gives both sample points.
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        int drawn = drawnAt(card, at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
        // Compares the icon's middle with the pixel 2 px left of its left edge at mid-height; the
        // icon must also be shown.
        return icon.isShown() && ColorUtils.calculateContrast(drawn, drawnAt(card, at[0] - 2, at[1] + icon.getHeight() / 2)) >= 3;
    }

    /** The colour drawn at the window point x, y of the card. */
    private static int drawnAt(View card, int x, int y) {
        // The whole card is drawn into a new bitmap on every call.
        Bitmap drawn = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(drawn));
        int[] in = new int[2];
        card.getLocationInWindow(in);
        // Window coordinates become bitmap coordinates by subtracting the card's window position.
        // For example, with the card at (0, 200), the window point (40, 260) reads pixel (40, 60).
        // A point outside the card makes getPixel throw.
        return drawn.getPixel(x - in[0], y - in[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons as drawn
    public void openedPlusAndItsButtonsShowAboveTheDimmedScreen() throws Exception {
        HomeFragmentActivity home = openHome();
        View window = home.getWindow().getDecorView();
        ViewGroup menu = home.findViewById(R.id.lD);
        // The menu's last child is the plus button; clicking it opens the menu and the idle lays
        // out its items.
        menu.getChildAt(menu.getChildCount() - 1).performClick(); // +: workout, mood, food, weight, sleep
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // An item that is a ViewGroup holds a word first and its button second; the plus
            // button itself stands alone.
            View button = menu.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) menu.getChildAt(i)).getChildAt(1) : menu.getChildAt(i); // after its word
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // A point a fifth of the way across each button, at mid-height, must be drawn in
            // exactly the colour 0xFFBF360C.
            assertEquals("button " + i + " dimmed", 0xFFBF360C, drawnAt(window, at[0] + button.getWidth() / 5, at[1] + button.getHeight() / 2));
            // Each button's middle must then reach 3:1 against that same point.
            assertTrue("button " + i + " unseen", middleReads(window, button, 0.2, 0.5) >= 3); // its dot (the +) on its circle
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words as drawn
    public void openedPlusShowsEachButtonsWordBesideItOnTheDimmedScreen() throws Exception {
        HomeFragmentActivity home = openHome();
        View window = home.getWindow().getDecorView();
        ViewGroup menu = home.findViewById(R.id.lD);
        menu.getChildAt(menu.getChildCount() - 1).performClick(); // +
        shadowOf(Looper.getMainLooper()).idle();
        // Buttons and words are matched by index: the i-th button id goes with the i-th string.
        int[] buttons = {R.id.lH, R.id.lE, R.id.lC, R.id.lG, R.id.lF};
        int[] words = {R.string.fab_workout, R.string.fab_mood, R.string.fab_food, R.string.fab_weight, R.string.fab_sleep};
        for (int i = 0; i < buttons.length; i++) {
            java.util.ArrayList<View> shown = new java.util.ArrayList<>();
            // findViewsWithText matches case-insensitively on text that contains the string, so
            // hidden views are removed before exactly one match is required.
            window.findViewsWithText(shown, home.getString(words[i]), View.FIND_VIEWS_WITH_TEXT);
            shown.removeIf(v -> !v.isShown());
            assertEquals(home.getString(words[i]) + " unseen", 1, shown.size());
            TextView word = (TextView) shown.get(0);
            int[] at = new int[2], to = new int[2];
            word.getLocationInWindow(at);
            home.findViewById(buttons[i]).getLocationInWindow(to);
            int middle = at[1] + word.getHeight() / 2;
            // The word's right edge must not pass the button's left edge, and its vertical middle
            // must fall strictly inside the button's top and bottom.
            assertTrue(word.getText() + " not beside its button", at[0] + word.getWidth() <= to[0] && middle > to[1] && middle < to[1] + home.findViewById(buttons[i]).getHeight());
            // The pixel 1 px inside the word's top-left corner is the ground the word is read on.
            assertTrue(word.getText() + " unreadable", ColorUtils.calculateContrast(word.getCurrentTextColor(), drawnAt(window, at[0] + 1, at[1] + 1)) >= 4.5);
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void tappingAWordBesideAnOpenedPlusButtonDoesWhatItsButtonDoes() throws Exception {
        HomeFragmentActivity home = openHome();
        ViewGroup menu = home.findViewById(R.id.lD);
        menu.getChildAt(menu.getChildCount() - 1).performClick(); // +
        shadowOf(Looper.getMainLooper()).idle();

        // The first child of the food button's parent is its word. tap sends the touch to the
        // decor view at that word's middle.
        tap(home.getWindow().getDecorView(), ((ViewGroup) home.findViewById(R.id.lC).getParent()).getChildAt(0)); // a finger on "Log food"

        // The tap must start the light-weight food logging screen, the same screen as the food
        // button.
        assertEquals(com.pridarix.up.eat.LightWeightFoodLoggingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the field's ground as drawn
    public void commentFieldsHintReadsOnItsGround() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        HomeFragmentActivity home = openHome();
        View card = card(feed(home, FeedRecyclerView.TYPE_SOCIAL), workout);
        card.findViewById(R.id.hV).performClick(); // React
        // No idle runs between the two clicks, so the write text is clicked in the same frame
        // React opened.
        card.findViewById(R.id.hX).performClick(); // Write a comment
        // The review is built from the intent Home tried to start, so it receives the extras the
        // card sent.
        ActivityController<WorkoutReviewActivity> review = Robolectric.buildActivity(WorkoutReviewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        EditText comment = review.get().findViewById(R.id.fJ);
        int[] at = new int[2];
        comment.getLocationInWindow(at);
        // The sample is 2 px inside the field's top-right corner, beyond where the hint text ends.
        int ground = drawnAt(review.get().getWindow().getDecorView(), at[0] + comment.getWidth() - 2, at[1] + 2); // past the hint's end

        assertTrue(comment.getHint() + " unreadable", comment.length() == 0
                && ColorUtils.calculateContrast(comment.getCurrentHintTextColor(), ground) >= 4.5);
        // The review has its own controller, destroyed here, because tearDown destroys only Home.
        review.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the comment as drawn
    public void lastCommentersDefaultPictureShowsOnItsRow() throws Exception {
        standIn.post(bob, "users/@me/settings", "image=null"); // no photo on file
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        standIn.post(bob, "workouts/" + workout + "/comments", "comment=Nice+run");
        HomeFragmentActivity home = openHome();
        // In ann's own feed, a click on the card's kf view opens her workout's review.
        card(feed(home, FeedRecyclerView.TYPE_USER), workout).findViewById(R.id.kf).performClick();
        ActivityController<WorkoutReviewActivity> review = Robolectric.buildActivity(WorkoutReviewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> review.get().findViewById(R.id.jX) != null);

        View picture = review.get().findViewById(R.id.jX);
        // The picture's grandparent is taken as the row whose ground is measured.
        ViewGroup row = (ViewGroup) picture.getParent().getParent(); // the comment's row, its ground
        android.graphics.Rect at = new android.graphics.Rect();
        picture.getDrawingRect(at);
        // offsetDescendantRectToMyCoords turns the picture's drawing rectangle into row
        // coordinates, which are then used directly in the row's bitmap.
        row.offsetDescendantRectToMyCoords(picture, at);
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        // The picture's centre is compared with the pixel 2 px left of it at the same height.
        double contrast = ColorUtils.calculateContrast(drawn.getPixel(at.centerX(), at.centerY()), drawn.getPixel(at.left - 2, at.centerY())); // beside it
        // The review is destroyed before the assertion, so it is closed even when the check fails.
        review.pause().stop().destroy();
        assertTrue("Bob's picture at " + contrast + ":1", contrast >= 3);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void mentioningNoTeammateSaysSoOverTheComment() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        HomeFragmentActivity home = openHome();
        View card = card(feed(home, FeedRecyclerView.TYPE_SOCIAL), workout);
        card.findViewById(R.id.hV).performClick(); // React
        card.findViewById(R.id.hX).performClick(); // Write a comment
        ActivityController<WorkoutReviewActivity> review = Robolectric.buildActivity(WorkoutReviewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        EditText comment = review.get().findViewById(R.id.fJ);

        // Each character is inserted at the cursor one at a time, so any text watcher sees the
        // text grow "@", "@z", "@zz" as if typed.
        for (char typed : "@zz".toCharArray()) comment.getText().insert(comment.getSelectionStart(), String.valueOf(typed));

        TextView none = review.get().findViewById(R.id.YU);
        // The message view must be shown and hold some text.
        assertTrue(none.isShown() && none.length() > 0);
        review.pause().stop().destroy();
    }

    /** The laid-out card of the event in the feed, or null. */
    private static View card(FeedFragment feed, String xid) {
        RecyclerView list = feed.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without an adapter position return −1 and are skipped.
            int at = list.getChildAdapterPosition(list.getChildAt(i));
            Object data = at < 0 ? null : feed.getAdapter().getItem(at).getData();
            // Returns the first laid-out row that matches; rows that are scrolled out and not laid
            // out are never found.
            if (data instanceof Event && xid.equals(((Event) data).xid)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void ownWorkoutWithoutPhotoShowsInTheUserFeed() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run").path("xid").asText();

        // The workout has no image field but must still get a card with its 3000 s duration.
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_USER), workout);

        assertNotNull("no card laid out for Ann's workout", card);
        assertEquals("50 min workout", text(card, R.id.kO));
    }

    @Test
    public void tappingACardsBodyOpensItsEvent() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run").path("xid").asText();
        HomeFragmentActivity home = openHome();
        View card = card(feed(home, FeedRecyclerView.TYPE_USER), workout);
        assertNotNull("no card laid out for Ann's workout", card);

        View words = card.findViewById(R.id.kO); // a finger on the card's words
        int[] at = new int[2], in = new int[2];
        words.getLocationInWindow(at);
        card.getLocationInWindow(in);
        // The tap point is the middle of the words, given relative to the card.
        float x = at[0] - in[0] + words.getWidth() / 2f, y = at[1] - in[1] + words.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down then an up 50 ms later at the same point make a tap rather than a long press or a
        // scroll.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The card must start the workout review with the event's xid.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(WorkoutReviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(workout, next.getStringExtra(WorkoutReviewActivity.EXTRA_EVENT_XID));
    }

    @Test
    public void reactionIsPostedChangedAndWithdrawn() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), workout);
        assertNotNull("no card laid out for Bob's workout", card);

        // Each row gives the expected server state and the choice to tap. Tapping Nudge a second
        // time sends the withdrawal, so the reactions string becomes empty.
        for (String[] tap : new String[][]{{"positive", "hZ"}, {"negative", "hU"}, {"", "hU"}}) {
            card.findViewById(R.id.hV).performClick();
            card.findViewById(tap[1].equals("hZ") ? R.id.hZ : R.id.hU).performClick();
            // Three things must hold before checking: the server state matches, no local emotion
            // rows remain, and the card's avatar holds the xid a withdrawal needs.
            StandInUsers.waitFor(() -> reactions(workout).equals(tap[0]) && pendingReactions() == 0 && cardHoldsAnswer(card, workout)); // the app drops its row once answered
            assertEquals(tap[0], reactions(workout));
        }
    }

    @Test
    public void reactionOverOneNotYetSentIsPostedAsChosen() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String workout = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Run&share=true").path("xid").asText();
        View card = card(feed(openHome(), FeedRecyclerView.TYPE_SOCIAL), workout);
        assertNotNull("no card laid out for Bob's workout", card);
        // A local emotion row is written by hand with bob's workout as its activity and the given
        // sync_state.
        Emotion unsent = new Emotion(); // a nudge whose post did not get through
        unsent.user_xid = User.getCurrent().xid;
        unsent.activity_xid = workout;
        unsent.emotion = "negative";
        unsent.sync_state = 36;
        Emotion.builder.insert(ArmstrongProvider.getDatabase(), unsent);

        card.findViewById(R.id.hV).performClick(); // React
        card.findViewById(R.id.hZ).performClick(); // Cheer
        // Once the server holds a reaction and the local table is empty, only "positive" may be
        // there.
        StandInUsers.waitFor(() -> !reactions(workout).isEmpty() && pendingReactions() == 0);
        assertEquals("positive", reactions(workout));
    }

    @Test
    public void reactionsLeftPendingAreEachSentByTheServiceSync() throws Exception {
        standIn.team(ann, bob, true);
        long now = System.currentTimeMillis() / 1000;
        String run = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 7200) + "&time_completed=" + (now - 5400)
                + "&title=Run&share=true").path("xid").asText();
        String walk = standIn.post(bob, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600)
                + "&title=Walk&share=true").path("xid").asText();
        // ann is signed in without Home, so the stored rows belong to her current user.
        standIn.signIn(ann, "Ann");
        // One pending row is written per workout, positive for the run and negative for the walk.
        for (String[] reaction : new String[][]{{run, "positive"}, {walk, "negative"}}) { // as two posts that did not get through leave them
            Emotion pending = new Emotion();
            pending.user_xid = User.getCurrent().xid;
            pending.activity_xid = reaction[0];
            pending.emotion = reaction[1];
            pending.sync_state = 36;
            Emotion.builder.insert(ArmstrongProvider.getDatabase(), pending);
        }

        // The service is created before requestSync so there is a running service to take the
        // request.
        Robolectric.buildService(UPService.class).create();
        UPService.requestSync();
        // Both reactions must reach the server through the sync, with no screen open.
        StandInUsers.waitFor(() -> reactions(run).equals("positive") && reactions(walk).equals("negative"));
        assertEquals("positive", reactions(run));
        assertEquals("negative", reactions(walk));
    }

    private static int pendingReactions() {
        // Counts every row in the emotions table. The try-with-resources closes the cursor even
        // when getCount throws.
        try (Cursor c = ArmstrongProvider.getDatabase().rawQuery("SELECT xid FROM emotions", null)) {
            return c.getCount();
        }
    }

    /** Whether the card's own avatar holds the xid of Ann's reaction that the stand-in keeps, which a withdrawal sends. */
    private boolean cardHoldsAnswer(View card, String xid) {
        ViewGroup strip = card.findViewById(R.id.kt);
        // With an empty strip there is no avatar to hold an xid, so the condition counts as met.
        if (strip.getChildCount() == 0) return true;
        try {
            // The first emotion's xid, as bob reads the workout, must equal the tag qg on the
            // avatar view kj of the strip's first child.
            return standIn.get(bob, "workouts/" + xid).path("emotions").path("items").path(0).path("xid").asText()
                    .equals(strip.getChildAt(0).findViewById(R.id.kj).getTag(R.id.qg));
        } catch (Exception e) {
            // A failed request becomes an AssertionError so the check can be used from a lambda,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The emotions the stand-in keeps on Bob's event, as Bob reads them. */
    private String reactions(String xid) {
        StringBuilder out = new StringBuilder();
        try {
            // The emotion strings are joined with no separator. For example, one positive reaction
            // gives "positive" and none gives "".
            for (JsonNode e : standIn.get(bob, "workouts/" + xid).path("emotions").path("items")) out.append(e.path("emotion").asText());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out.toString();
    }

    @Test
    public void wallMessageInTheFriendsFeedShowsWhenItWasPosted() throws Exception {
        standIn.team(ann, bob, true);
        String message = standIn.post(bob, "users/" + ann[0] + "/feed", "message=Walk+at+noon%3F").path("xid").asText();
        FeedFragment social = feed(openHome(), FeedRecyclerView.TYPE_SOCIAL);
        for (int i = 0; i < social.getAdapter().getItemCount(); i++) {
            Object data = social.getAdapter().getItem(i).getData();
            // Scrolls to the row holding the message so the card search below can find it laid
            // out.
            if (data instanceof Event && message.equals(((Event) data).xid)) social.getRecyclerView().scrollToPosition(i);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View card = card(social, message);
        assertNotNull("no card laid out for Bob's message", card);
        // The card's kN text must equal the string resource Gv.
        assertEquals(card.getContext().getString(R.string.Gv), text(card, R.id.kN)); // "Just now"
    }

    @Test
    public void coachQuestionInTheFeedIsTakenUpAndAnsweredByTappingItsWords() throws Exception {
        standIn.signIn(ann, "Ann");
        // This test keeps its own controller and destroys it at the end, since started stays null.
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        FeedFragment user = feed(home.get(), FeedRecyclerView.TYPE_USER); // the coach's open conversations, the oldest rows
        // The first MI view found in the feed's laid-out rows is taken as the coach's card.
        View card = user.getRecyclerView().findViewById(R.id.MI);
        TextView accept = card.findViewById(R.id.scq_positive_selection);
        assertTrue(accept.isShown() && accept.length() > 0);

        // Each tap advances looper time by 100 ms, so the card updates before the second answer is
        // tapped.
        tap(card, accept);
        tap(card, card.findViewById(R.id.scq_question2)); // the second answer's words

        // answers() joins every answer above 0, so "2" means exactly one question was answered,
        // with 2.
        StandInUsers.waitFor(() -> answers().equals("2"));
        assertEquals("2", answers());
        home.pause().stop().destroy();
    }

    /** A finger's tap on the middle of the view, as the card holding it gets it. */
    private static void tap(View card, View at) {
        int[] c = new int[2], v = new int[2];
        card.getLocationInWindow(c);
        at.getLocationInWindow(v);
        // The view's middle is given in the card's coordinates: window positions are subtracted,
        // then half the size added. For example, a 40 × 20 view 10 px right and 30 px below the
        // card's corner is tapped at (30, 40).
        float x = v[0] - c[0] + at.getWidth() / 2f, y = v[1] - c[1] + at.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 100 ms of looper time lets the click and any short animation run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The answers the stand-in keeps to Ann's coach questions, the unanswered left out. */
    private String answers() {
        StringBuilder out = new StringBuilder();
        try {
            for (JsonNode c : standIn.get(ann, "users/@me/questions").path("items")) {
                // Only the first question of each conversation is read. A missing or zero answer
                // reads as 0 and is left out.
                int answer = c.path("questions").path(0).path("answer").asInt();
                if (answer > 0) out.append(answer);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out.toString();
    }

    /** The laid-out card of the event, scrolled to. */
    private static View shown(FeedFragment feed, String xid) {
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            Object data = feed.getAdapter().getItem(i).getData();
            // If the event appears at several positions, the last one is scrolled to.
            if (data instanceof Event && xid.equals(((Event) data).xid)) feed.getRecyclerView().scrollToPosition(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle lays out the rows, the laid-out card is returned, or null if it still is
        // not on screen.
        return card(feed, xid);
    }

    @Test
    public void partnerPostShowsInTheFeedAndOpens() throws Exception {
        String post = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"generic\",\"title\":\"Ran 5 km\",\"app_verb\":\"ran with Trailpal\"}");
        HomeFragmentActivity home = openHome();

        View card = shown(feed(home, FeedRecyclerView.TYPE_USER), post);
        assertNotNull("no card laid out for the partner post", card);
        // The header must read "You" followed by the stored app verb.
        assertEquals("You ran with Trailpal", text(card, R.id.kQ));
        card.findViewById(R.id.kf).performClick();

        ActivityController<GenericEventReviewActivity> review = Robolectric.buildActivity(GenericEventReviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // The review's title view is polled until it holds text, then must equal the stored title.
        StandInUsers.waitFor(() -> text(review.get().getWindow().getDecorView(), R.id.aaA).length() > 0);
        assertEquals("Ran 5 km", text(review.get().getWindow().getDecorView(), R.id.aaA));
        review.pause().stop().destroy();
    }

    @Test
    public void wellnessAndGroupMoveRowsReadTheirSenderAndSteps() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A 3500-step workout gives the week-so-far total that the group-move row divides.
        standIn.post(ann, "users/@me/workouts", "time_created=" + (now - 3600) + "&time_completed=" + (now - 600) + "&steps=3500");
        String wellness = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"wellness_communication\",\"title\":\"Stretch at noon\","
                + "\"program\":{\"xid\":\"fit\",\"name\":\"Fit at Work\"},\"sponsor\":{\"xid\":\"acme\",\"name\":\"Acme\"}}");
        String groupMove = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"wellness_group_move\"}");
        FeedFragment feed = feed(openHome(), FeedRecyclerView.TYPE_USER);
        // ISO days of the week run from Monday = 1 to Sunday = 7, in UTC.
        int days = LocalDate.now(ZoneOffset.UTC).getDayOfWeek().getValue(); // of the week so far, as its review averages

        View row = shown(feed, wellness);
        assertEquals("From Fit at Work", text(row, R.id.kQ));
        assertTrue(text(row, R.id.kN), text(row, R.id.kN).endsWith("via Acme"));
        // Integer division, as the expected text uses. For example, on a Wednesday days = 3 and
        // 3500 / 3 gives "1166 steps together".
        assertEquals((3500 / days) + " steps together", text(shown(feed, groupMove), R.id.kO));
    }

    @Test
    public void mealPledgeRowCountsTheMealsItsScreenCounts() throws Exception {
        String pledge = StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_calorie\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        for (String meal : new String[] {"Breakfast", "Lunch"}) {
            // Two meals, each with one 240-calorie item, are logged on the day of the accepted
            // calorie pledge.
            standIn.post(ann, "users/@me/meals", "note=" + meal + "&items=" + URLEncoder.encode("[{\"name\":\"Soup\",\"type\":\"food\",\"calories\":240}]", "UTF-8"));
        }

        View row = shown(feed(openHome(), FeedRecyclerView.TYPE_USER), pledge);

        assertEquals("Meals to go: 1", text(row, R.id.kO)); // its screen: 2 of 3 meals, 1 meal to go
    }

    @Test
    public void acceptedPledgesFeedCardTellsWhenItWasTaken() throws Exception {
        String offer = standIn.get(ann, "users/@me/pledges").path("items").path(0).path("xid").asText(); // the day's, as the stand-in offers it
        standIn.post(ann, "pledges/" + offer + "/accept", "");

        View row = shown(feed(openHome(), FeedRecyclerView.TYPE_USER), offer);

        assertEquals(row.getContext().getString(R.string.Gv), text(row, R.id.kN)); // "Just now"
    }

    @Test
    public void waterPledgeCardShowsItsGlassButtonAndLogsAGlass() throws Exception {
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // its experiments pick the card's variant
        // The water-pledge view nZ is looked up on Home itself rather than in a feed, with its
        // glass button.
        View card = openHome().findViewById(R.id.nZ), glass = card.findViewById(R.id.uS);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The card's Fs view shows only once the card is filled in, so the looper idles 100 ms
            // per check until then.
            return card.findViewById(R.id.Fs).isShown();
        });

        assertTrue("glass button " + glass.getHeight() + " px high", glass.isShown() && glass.getHeight() > 0);
        glass.performClick();
        // One glass out of 8 leaves 7 to go, so the wait ends when the count text starts with "7".
        StandInUsers.waitFor(() -> text(card, R.id.Yf).startsWith("7"));
        assertEquals(1, standIn.get(ann, "users/@me/pledges").path("items").path(0).path("value").asInt()); // of 8 glasses

        tap(card, card.findViewById(R.id.Fk)); // its close button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its fade
        // After the close tap and a second of looper time, Fs must be hidden.
        assertFalse(card.findViewById(R.id.Fs).isShown());
    }

    @Test
    public void waterPledgeCardCountsOneGlassToGo() throws Exception {
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        // Seven glasses logged out of 8 leave exactly one to go.
        standIn.post(ann, "users/@me/meals", "items=" + URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":7}]", "UTF-8")); // 7 of 8
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run();
        View card = openHome().findViewById(R.id.nZ);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return card.findViewById(R.id.Fs).isShown();
        });

        assertEquals("1 Glass To Go!", text(card, R.id.Yf));
    }

    @Test
    public void withoutAWaterPledgeHomeShowsNoGlassButton() throws Exception {
        // The day's offer is read but not accepted, so no water pledge is running.
        String offer = standIn.get(ann, "users/@me/pledges").path("items").path(0).path("xid").asText(); // the day's, not taken
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run();
        View card = openHome().findViewById(R.id.nZ);
        // Waits until the local Pledge record for the offer exists, showing the card has fetched
        // its data.
        StandInUsers.waitFor(() -> Pledge.getPledge(offer) != null); // the card fetched it

        assertFalse(card.findViewById(R.id.uS).isShown());
        // A height of 0 means the card takes no room on Home.
        assertEquals(0, card.getHeight());
    }

    @Test
    public void donutVariantOfTheWaterPledgeCardShowsItsDonut() throws Exception {
        StoredEvents.put(standIn.server, ann[0], "{\"type\":\"pledge\",\"pledge_type\":\"pledge_water\",\"date\":\""
                + UserEventsSync.getDatefordaysback(0) + "\",\"accepted\":true}");
        // The two served experiments are set to opposite values, so only the donut variant is
        // enabled before the configuration is fetched.
        StandInFeatures.set(standIn.server, "up_experiment_water_tiw_droplet_fill", false); // the other side of the switch
        StandInFeatures.set(standIn.server, "up_experiment_water_tiw_donut_fill", true);
        standIn.signIn(ann, "Ann");
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run();
        View card = openHome().findViewById(R.id.nZ), donut = card.findViewById(R.id.Fq);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return card.findViewById(R.id.Fs).isShown();
        });

        assertTrue("donut " + donut.getWidth() + "x" + donut.getHeight() + " px", donut.isShown() && donut.getWidth() > 0 && donut.getHeight() > 0);
        // The donut variant shows uT in place of the glass button uS.
        assertTrue(card.findViewById(R.id.uT).isShown());
        assertFalse(card.findViewById(R.id.uS).isShown());
    }

    @Test
    public void donutLaidOutToWrapItsContentTakesTheRoomItIsGiven() {
        // The chart is built without a layout, to measure it alone.
        JBDonutChartView donut = new JBDonutChartView(RuntimeEnvironment.getApplication(), null);
        // An AT_MOST spec of 64 px both ways is what a wrap_content parent passes with 64 px of
        // room.
        int room = View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST); // wrap_content in 64 px

        donut.measure(room, room);

        assertEquals(64, donut.getMeasuredWidth());
        // The chart takes the full 64 × 64 rather than a smaller size of its own.
        assertEquals(64, donut.getMeasuredHeight());
    }
}
