/*
 * Drives the food-logging screens under Robolectric. Each test builds an activity from an explicit
 * intent, acts on its views, and waits with StandInUsers.waitFor for the server's asynchronous
 * answers. It then checks the screen, the local meals table, the cached Score, or what the server
 * returns through `me`. Several tests draw the window into a bitmap under NATIVE graphics and
 * compare colours with ColorUtils.calculateContrast, using 4.5:1 for text and 3:1 for pictures and
 * controls, the WCAG AA thresholds. The helpers firstFood, storedMealXid, tapBelowTheWords,
 * waterReview and openWaterReview are shared by several tests, and tests that hold an
 * ActivityController tear it down with pause().stop().destroy().
 */
package com.pridarix.up.eat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserEventsSync;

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

import java.net.URLEncoder;
import java.util.ArrayList;
import android.view.ViewGroup;
import org.robolectric.fakes.RoboMenuItem;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Food search, opened by the meal widget's "type" link, logging what is picked there, a meal's review and its edit, and
 * the day's water review, on the stand-in's foods and meals; the first-visit tutorials of the food reviews and the mood screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingScreensTest {
    /**
     * The signed-up user every test talks to: its get and post reach the server's API, and its
     * server and user token are read directly by openWaterReview and the learn-more test. It is
     * replaced before each test and stopped after it.
     */
    private StandInUsers me;

    /**
     * Runs before every test, so each test starts with a newly signed-up user and never sees
     * server-side meals that another test posted for its own user.
     */
    @Before
    public void signUp() throws Exception {
        me = StandInUsers.signUp();
    }

    @After
    public void stop() {
        me.stop();
    }

    /**
     * Checks that a typed search fills the result list and that the SearchView's typed text
     * reaches 4.5:1 contrast against the view's background colour.
     */
    @Test
    public void typedSearchListsTheStandInsFoods() {
        // The meal deep link with id=TYPE is paired with setClass, so the intent targets
        // EatFragmentActivity explicitly and Robolectric builds that activity without resolving
        // the URI. The same intent is built the same way in the other search tests.
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are attached
        // and laid out before the wait below.
        Activity eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup().get();
        // The search view may be added after setup returns, so the test polls until findViewById
        // finds it rather than reading it at once.
        StandInUsers.waitFor(() -> eat.findViewById(R.id.Ka) != null);

        SearchView search = (SearchView) eat.findViewById(R.id.Ka);
        search.setQuery("apple", true);
        ListView results = (ListView) eat.findViewById(R.id.JZ);
        // The adapter can be null before the first answer arrives, so both conditions are polled
        // together; the null check comes first so getCount is never called on null.
        StandInUsers.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);

        assertTrue(results.getAdapter().getCount() > 0);
        assertTrue(results.isShown());
        // The SearchView's inner text field carries a framework id, so it is looked up by name in
        // the system resources under the "android" package rather than through the app's R class.
        TextView typed = (TextView) search.findViewById(android.content.res.Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
        // The assertion needs the SearchView's own background to be a ColorDrawable, because only
        // that type exposes a single colour to compare against. Any other drawable, or a null
        // background, fails it with the same message.
        assertTrue("typed words unreadable", search.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && android.support.v4.graphics.ColorUtils.calculateContrast(typed.getCurrentTextColor(),
                ((android.graphics.drawable.ColorDrawable) search.getBackground()).getColor()) >= 4.5);
    }

    /**
     * Checks that reaching the last row of a long result list appends a second page rather than
     * replacing the first.
     */
    @Test
    public void scrollingToTheEndOfASearchLoadsItsNextPage() {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        // The controller is kept so the activity can be torn down at the end of the test.
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        ((SearchView) eat.get().findViewById(R.id.Ka)).setQuery("a", true); // more foods than one page of 20
        ListView results = (ListView) eat.get().findViewById(R.id.JZ);
        // Waiting for more than 20 rows makes sure the full first page has arrived before its size
        // is recorded. With pages of 20 and the status row added, firstPage would typically read
        // 21 or more.
        StandInUsers.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 20);
        int firstPage = results.getAdapter().getCount();

        // Selecting the last position scrolls the list to its end, and idling the main looper runs
        // the scroll callbacks the list posts, which is where the next page is requested.
        results.setSelection(firstPage - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StandInUsers.waitFor(() -> results.getAdapter().getCount() > firstPage);

        assertTrue(results.getAdapter().getCount() > firstPage);
        eat.pause().stop().destroy();
    }

    /**
     * Covers a race: a new query's answer is still queued on the main looper when the end-of-list
     * callback asks for the next page of the old query. The first page must still head the list
     * afterwards.
     */
    @Test
    public void searchReplacedByTheNextPageBeforeItsAnswerIsShownKeepsTheList() throws Exception {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        SearchView search = (SearchView) eat.get().findViewById(R.id.Ka);
        search.setQuery("a", true); // more foods than one page of 20
        ListView results = (ListView) eat.get().findViewById(R.id.JZ);
        StandInUsers.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 20);
        int firstPage = results.getAdapter().getCount();
        // The first row's name is kept so the end can tell whether the list was replaced or
        // extended.
        String first = firstFood(results);

        search.setQuery("banana", true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Sleeps in 50 ms steps, up to 100 times (5 seconds), only while the main looper has
        // nothing queued. It stops as soon as banana's answer is posted, and it does not idle the
        // looper, so that answer stays unshown while the scroll below fires.
        for (int i = 0; i < 100 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50); // banana's answer waits to be shown
        // The scroll listener is called directly, with first visible item firstPage - 1, one
        // visible item and firstPage in total, so first + visible equals total. For example, 20 +
        // 1 = 21 of 21 counts as the end of the list.
        shadowOf(results).getOnScrollListener().onScroll(results, firstPage - 1, 1, firstPage); // the end of the list: its next page replaces the banana search
        StandInUsers.waitFor(() -> results.getAdapter().getCount() > firstPage);

        // If the banana answer had replaced the list, its first food would differ from the one
        // recorded from the first page.
        assertEquals(first, firstFood(results)); // the first page stays, with the next one under it
        eat.pause().stop().destroy();
    }

    /**
     * Checks that after an empty search no page of the earlier long search is appended later. Each
     * wait confirms that one query's answer has been shown before the next query is typed.
     */
    @Test
    public void searchWithoutFoodsGetsNoNextPageOfTheSearchBefore() {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        SearchView search = (SearchView) eat.get().findViewById(R.id.Ka);
        ListView results = (ListView) eat.get().findViewById(R.id.JZ);
        search.setQuery("fruit", true); // six foods, all in sight
        // A search with a known first result, "Apple", proves the list has shown this query's
        // answer before the longer query replaces it.
        StandInUsers.waitFor(() -> firstFood(results).equals("Apple"));
        search.setQuery("a", true); // more foods than one page of 20
        StandInUsers.waitFor(() -> results.getAdapter().getCount() > 20);
        search.setQuery("qqqq", true); // no food holds it
        // firstFood returns "" when no food sits past the headers, which is how the empty answer
        // is recognised.
        StandInUsers.waitFor(() -> firstFood(results).isEmpty());

        // 2_000_000_000 ns is two seconds. The wait ends early only if a food appears, so on a
        // pass it always runs the full two seconds, and a late page of the "a" search would show
        // up as a non-empty first row.
        long end = System.nanoTime() + 2_000_000_000L; // time enough for a next page to come
        StandInUsers.waitFor(() -> !firstFood(results).isEmpty() || System.nanoTime() > end);

        assertEquals("", firstFood(results));
        eat.pause().stop().destroy();
    }

    /**
     * Checks that paging still works for a second query after the first query has already loaded
     * its second page.
     */
    @Test
    public void newSearchAfterPagingStillLoadsItsNextPage() {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        SearchView search = (SearchView) eat.get().findViewById(R.id.Ka);
        ListView results = (ListView) eat.get().findViewById(R.id.JZ);
        search.setQuery("a", true); // more foods than one page of 20
        StandInUsers.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 20);
        int firstPage = results.getAdapter().getCount();
        // Unlike the other paging test, this one does not idle the looper by hand; the polling
        // wait is relied on to let the scroll callbacks run.
        results.setSelection(firstPage - 1);
        StandInUsers.waitFor(() -> results.getAdapter().getCount() > firstPage);
        search.setQuery("e", true); // more foods than one page of 20 too
        // Equality with firstPage marks the moment the new query's first page has replaced the two
        // pages of the old query. This holds only if both queries' first pages have the same row
        // count.
        StandInUsers.waitFor(() -> results.getAdapter().getCount() == firstPage);

        results.setSelection(firstPage - 1);
        StandInUsers.waitFor(() -> results.getAdapter().getCount() > firstPage);

        assertTrue(results.getAdapter().getCount() > firstPage);
        eat.pause().stop().destroy();
    }

    /**
     * Checks that the java.util.Timer thread started by a submitted search ends once the activity
     * is destroyed.
     */
    @Test
    public void searchTypedAsTheScreenClosesLeavesNoTimerRunning() throws Exception {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        // The set of live threads is captured before typing, so the filter below picks out only a
        // thread that setQuery started.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        ((SearchView) eat.get().findViewById(R.id.Ka)).setQuery("apple", true);
        // java.util.Timer runs its tasks on a thread of class java.util.TimerThread, so the class
        // name identifies the search's timer. findFirst().get() throws NoSuchElementException if
        // no such new thread exists, which fails the test at this line.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getName().equals("java.util.TimerThread")).findFirst().get();

        eat.pause().stop().destroy();
        // join waits at most 2000 ms for the thread to end, so a timer that keeps running makes
        // the assertion below fail after two seconds instead of hanging the test.
        timer.join(2000);

        assertFalse("the search's timer still runs with the screen gone", timer.isAlive());
    }

    /**
     * Checks that text typed and then cleared before the search's delay runs out sends no search
     * at all.
     */
    @Test
    public void searchTextClearedWithinTheDelaySearchesNothing() throws Exception {
        new com.pridarix.up.api.WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // search as you type is on
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup();
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.Ka) != null);
        SearchView search = (SearchView) eat.get().findViewById(R.id.Ka);
        ListView results = (ListView) eat.get().findViewById(R.id.JZ);
        // submit=false changes the text without submitting it, so only the search-as-you-type
        // path, switched on by the request above, can start a search.
        search.setQuery("banana", false);
        search.setQuery("", false); // cleared before the search's delay is up

        // Two seconds in nanoseconds: long enough for the delayed search to be sent and answered,
        // had the cleared text not cancelled it.
        long end = System.nanoTime() + 2_000_000_000L; // time enough for the search to be sent and answered
        StandInUsers.waitFor(() -> !firstFood(results).isEmpty() || System.nanoTime() > end);

        assertEquals("", firstFood(results));
        eat.pause().stop().destroy();
    }

    /** The food in the first row under the header, "" while the list shows only its status row. */
    private static String firstFood(ListView results) {
        // Reads the item just past the header rows; with one header, that is position 1. An
        // IndexOutOfBoundsException from that position is turned into "", which the waits and
        // assertions in the search tests test with isEmpty or equals.
        try {
            return ((CategoryFoodItem) results.getItemAtPosition(results.getHeaderViewsCount())).name;
        } catch (IndexOutOfBoundsException statusRowOnly) {
            return "";
        }
    }

    /**
     * Checks that two foods picked from search are posted as one meal holding both, and that
     * today's cached score counts two more foods.
     */
    @Test
    public void twoFoodsPickedFromSearchAreSavedAsOneMeal() throws Exception {
        // Today's Score may already hold foods logged by earlier tests, so the count is taken as a
        // baseline. A null Score counts as zero.
        Score today = Score.getScore(UserEventsSync.getDatefordaysback(0)); // cached across tests: foods logged before count
        int logged = today == null ? 0 : today.meals.num_foods;
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        Activity eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup().get();
        StandInUsers.waitFor(() -> eat.findViewById(R.id.Ka) != null);
        // Each pass searches for one food, picks its first result and waits until the view whose
        // text lists the picks contains that food's name. This ensures the second search starts
        // only after the first pick is recorded.
        for (String food : new String[]{"apple", "banana"}) {
            ((SearchView) eat.findViewById(R.id.Ka)).setQuery(food, true);
            ListView results = (ListView) eat.findViewById(R.id.JZ);
            // The query is lower case but result names are capitalised, for example "apple"
            // against "Apple", hence the case-insensitive match.
            StandInUsers.waitFor(() -> firstFood(results).equalsIgnoreCase(food));
            String name = firstFood(results);
            // The click is sent with a null view and id 0; only the position, the first row after
            // the headers, picks the food.
            results.performItemClick(null, results.getHeaderViewsCount(), 0);
            StandInUsers.waitFor(() -> ((TextView) eat.findViewById(R.id.Ko)).getText().toString().contains(name));
        }
        // The two menu clicks must come in this order, and the wait for R.id.mH between them keeps
        // the second click from firing before the first one's view exists.
        shadowOf(eat).clickMenuItem(R.id.Ce);
        StandInUsers.waitFor(() -> eat.findViewById(R.id.mH) != null);

        shadowOf(eat).clickMenuItem(R.id.IK);
        // isFinishing turning true marks that the screen has closed after logging, before the
        // server is queried.
        StandInUsers.waitFor(eat::isFinishing);

        // The meals are fetched for today's date from the same helper the Score cache is keyed by,
        // so both checks look at the same day.
        JsonNode meals = me.get("users/@me/meals?date=" + UserEventsSync.getDatefordaysback(0)).path("items");
        assertEquals(1, meals.size());
        assertEquals(2, meals.get(0).path("details").path("num_foods").asInt());
        // logged + 2: with three foods logged earlier today, the cached score must now count five.
        assertEquals(logged + 2, Score.getScore(UserEventsSync.getDatefordaysback(0)).meals.num_foods);
    }

    /**
     * Checks that a search result whose food_xid is null can still be picked, with its name shown
     * among the meal's picks.
     */
    @Test
    public void searchedFoodWithoutAFoodXidIsPickedFromItsOwnFields() {
        Intent type = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=TYPE"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        Activity eat = Robolectric.buildActivity(EatFragmentActivity.class, type).setup().get();
        StandInUsers.waitFor(() -> eat.findViewById(R.id.Ka) != null);
        ((SearchView) eat.findViewById(R.id.Ka)).setQuery("apple", true);
        ListView results = (ListView) eat.findViewById(R.id.JZ);
        StandInUsers.waitFor(() -> firstFood(results).equalsIgnoreCase("apple"));
        CategoryFoodItem food = (CategoryFoodItem) results.getItemAtPosition(results.getHeaderViewsCount());
        // The result object returned by getItemAtPosition is changed in place before the click, so
        // the click handles a result that lacks food_xid.
        food.food_xid = null; // a result the search answered without its food_xid

        results.performItemClick(null, results.getHeaderViewsCount(), 0);

        assertTrue(((TextView) eat.findViewById(R.id.Ko)).getText().toString().contains(food.name));
    }

    @Test
    public void mealPortionSectionShowsThePortionsWithoutTheBandsSupportButton() {
        // Built without an intent, the quick-log activity opens in its default state.
        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        // The click and the looper idle must happen before the portion views are read, because the
        // portion section is shown only after the posted work runs.
        logger.findViewById(R.id.zT).performClick(); // lunch: its portions are asked
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View portions = logger.findViewById(R.id.zO);
        assertTrue(portions.findViewById(R.id.zJ).isShown());
        assertFalse(portions.findViewById(R.id.kc).isShown());
    }

    /**
     * Checks that the quick log's choice labels read on the ground drawn behind them, and that the
     * pictures of picked and unpicked choices differ in colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screen's ground as drawn
    public void quickLogsChoicesReadAndTheirPicturesShowWhichArePicked() {
        ActivityController<LightWeightFoodLoggingActivity> logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup();
        logger.get().findViewById(R.id.zT).performClick(); // lunch
        logger.get().findViewById(R.id.zJ).performClick(); // medium
        logger.get().findViewById(R.id.Ab).performClick(); // some vegetables
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = logger.get().getWindow().getDecorView();
        // An ARGB_8888 bitmap the size of the decor view receives the whole window as drawn, so
        // pixels can be read at any view's window coordinates.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(drawn));
        int[] at = new int[2];
        for (int id : new int[]{R.id.YI, R.id.YG, R.id.YP, R.id.YO}) { // small, large, none, most
            TextView words = logger.get().findViewById(id);
            words.getLocationInWindow(at);
            // The sample point is the label's top-right pixel, taken as ground rather than glyph.
            // A label 200 px wide at x 10 is sampled at x 209.
            int ground = drawn.getPixel(at[0] + words.getWidth() - 1, at[1]); // past the words' end
            assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), ground) >= 4.5);
        }
        java.util.Set<Integer> picked = new java.util.HashSet<>(), notPicked = new java.util.HashSet<>();
        int[] pictures = {R.id.pM, R.id.zK, R.id.Ac, R.id.pK, R.id.pL, R.id.pN, R.id.pO, R.id.zM, R.id.zI, R.id.Aa, R.id.zY}; // lunch, medium, some; the others
        // Each picture is sampled at its centre and compared with the pixel one step to the left
        // of its bounds, and it must reach 3:1 against that neighbour. The first three ids are the
        // picked choices and the rest are unpicked, per the comment on the array.
        for (int i = 0; i < pictures.length; i++) {
            View picture = logger.get().findViewById(pictures[i]);
            picture.getLocationInWindow(at);
            int colour = drawn.getPixel(at[0] + picture.getWidth() / 2, at[1] + picture.getHeight() / 2);
            double contrast = ColorUtils.calculateContrast(colour, drawn.getPixel(at[0] - 1, at[1] + picture.getHeight() / 2));
            assertTrue(logger.get().getResources().getResourceEntryName(pictures[i]) + "'s picture at " + contrast + ":1", contrast >= 3);
            (i < 3 ? picked : notPicked).add(colour);
        }
        // retainAll leaves only the centre colours shared by both groups, so an empty set means no
        // picked picture has the same centre colour as any unpicked one.
        picked.retainAll(notPicked);
        assertTrue("picked and not picked look alike", picked.isEmpty());
        logger.pause().stop().destroy();
    }

    /**
     * Checks that a quick-logged water meal, posted with no title, opens in the meal review with
     * its food's name "Water" in the view with id R.id.zQ.
     */
    @Test
    public void loggedMealOpensInItsReviewNamedByItsFoods() {
        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        logger.findViewById(R.id.zW).performClick(); // water
        logger.findViewById(R.id.Ah).performClick(); // one glass
        logger.findViewById(R.id.xW).performClick(); // log: the meal is posted with its note and foods, no title
        // A one-element array lets the lambda store the xid it reads, since a local captured by a
        // lambda must be effectively final.
        String[] xid = new String[1];
        // Waits until the meals table has a row whose xid lacks the "uplocal:" prefix, and keeps
        // that xid to open the review for it.
        StandInUsers.waitFor(() -> (xid[0] = storedMealXid()) != null && !xid[0].startsWith("uplocal:"));

        FoodReviewActivity.start(logger, xid[0]);
        // FoodReviewActivity.start only records an intent on the logger's shadow; the review is
        // then built from that recorded intent.
        Activity review = Robolectric.buildActivity(FoodReviewActivity.class,
                org.robolectric.Shadows.shadowOf(logger).getNextStartedActivity()).setup().get();
        ArrayList<View> titled = new ArrayList<>();
        // The list is cleared on each poll, because findViewsWithText appends and would otherwise
        // keep matches from earlier polls.
        StandInUsers.waitFor(() -> {
            titled.clear();
            review.getWindow().getDecorView().findViewsWithText(titled, "Water", View.FIND_VIEWS_WITH_TEXT);
            return titled.stream().anyMatch(v -> v.getId() == R.id.zQ);
        });

        assertTrue("no title", titled.stream().anyMatch(v -> v.getId() == R.id.zQ));
    }

    /**
     * Checks that a quick-logged meal appears first in the user's own library grid, and that
     * picking it adds it to a meal named "Water".
     */
    @Test
    public void libraryListsTheQuickLoggedMealAsTheUsersOwn() {
        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        logger.findViewById(R.id.zW).performClick(); // water
        logger.findViewById(R.id.Ah).performClick(); // one glass
        logger.findViewById(R.id.xW).performClick(); // log
        // storedMealXid is called twice per poll; a null first result short-circuits before
        // startsWith is called on it.
        StandInUsers.waitFor(() -> storedMealXid() != null && !storedMealXid().startsWith("uplocal:"));

        Intent library = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix-upx://navigate/meal?id=MEAL_GENERAL"))
                .setClass(RuntimeEnvironment.getApplication(), EatFragmentActivity.class);
        // resumed but not made visible: the grids get their entries but lay no rows out
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, library).create().start().postCreate(null).resume();
        GridView mine = (GridView) eat.get().findViewById(R.id.my_library_grid);
        // Without visible() the grid lays out no children, so the wait counts adapter entries
        // instead of child views.
        StandInUsers.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > 0);

        assertNotNull("nothing listed as the user's own", mine.getAdapter());
        assertEquals("Water", ((CategoryFoodItem) mine.getAdapter().getItem(0)).name);
        // With no child views laid out, the click passes a null view and position 0, matching the
        // adapter's first entry checked above.
        mine.performItemClick(null, 0, 0); // picked again: it joins the meal
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);
        assertEquals("Water", ((TextView) eat.get().findViewById(R.id.TX)).getText().toString());
        eat.pause().stop().destroy();
    }

    /**
     * Checks that a photo attached to a quick meal that was never logged does not carry over to
     * the next quick meal logged.
     */
    @Test
    public void photoOfAQuickMealLeftUnloggedIsNotLoggedWithTheNextOne() throws Exception {
        ActivityController<LightWeightFoodLoggingActivity> left = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup();
        left.get().findViewById(R.id.zT).performClick(); // lunch
        left.get().findViewById(R.id.zJ).performClick(); // medium
        left.get().findViewById(R.id.Ab).performClick(); // some vegetables
        left.get().findViewById(R.id.zp).performClick(); // add a photo
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.zu)).getChildAt(0).performClick();
        // An empty temporary file suffices: only its path travels back through the
        // "picker_filename" extra.
        java.io.File photo = java.io.File.createTempFile("meal", ".jpg");
        // Answering with the intent from getNextStartedActivityForResult delivers the result under
        // the request code the activity used when it started the picker.
        shadowOf(left.get()).receiveResult(shadowOf(left.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("picker_filename", photo.getPath()));
        left.pause().stop().destroy(); // left without logging

        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        logger.findViewById(R.id.zT).performClick(); // lunch, no photo
        logger.findViewById(R.id.xW).performClick(); // log

        // The meal stored after logging is loaded by its xid, and its image field must be null.
        assertEquals(null, com.pridarix.up.datamodel.Food.FoodFromXid(storedMealXid()).image);
    }

    /**
     * Returns the xid of the first row the meals table yields, or null while the table is empty.
     * try-with-resources closes the cursor on both paths.
     */
    private static String storedMealXid() {
        try (Cursor c = ArmstrongProvider.getDatabase().rawQuery("SELECT xid FROM meals", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Checks that a meal posted with a title and a food score of 6.5 opens in its review showing
     * "Lunch" and "6.5".
     */
    @Test
    public void mealReviewShowsTitleAndFoodScore() throws Exception {
        // The items array is JSON, URL-encoded as UTF-8 so it travels as one form field in the
        // post body below. post returns the new meal's xid.
        String items = URLEncoder.encode("[{\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8");
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&food_score=6.5&items=" + items);
        // A bare Activity serves only as the context that FoodReviewActivity.start records its
        // intent on.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);

        Activity review = Robolectric.buildActivity(FoodReviewActivity.class,
                org.robolectric.Shadows.shadowOf(feed).getNextStartedActivity()).setup().get();
        // The score view turning non-empty marks that the meal has loaded, so the other views are
        // read only after that.
        StandInUsers.waitFor(() -> ((TextView) review.findViewById(R.id.Yb)).length() > 0);

        assertEquals("Lunch", ((TextView) review.findViewById(R.id.zQ)).getText().toString());
        assertEquals("6.5", ((TextView) review.findViewById(R.id.Yb)).getText().toString());
        assertTrue(review.findViewById(R.id.mx).isShown());
    }

    /**
     * Checks that the Save control on the meal-goals screen shows its word at 4.5:1 contrast once
     * a goal has been changed but not saved.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void mealGoalsSaveShowsItsWordOnTheBar() throws Exception {
        String items = URLEncoder.encode("[{\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8");
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&food_score=6.5&items=" + items);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) review.get().findViewById(R.id.Yb)).length() > 0);
        review.get().findViewById(R.id.mc).performClick(); // the review's goals link
        ActivityController<MealGoalFragmentActivity> goals = Robolectric.buildActivity(MealGoalFragmentActivity.class, shadowOf(review.get()).getNextStartedActivity()).setup();
        ((com.pridarix.up.ui.GoalSliderView) goals.get().findViewById(R.id.la)).setProgressValue(30); // an unsaved fiber goal
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = goals.get().getWindow().getDecorView();
        ArrayList<View> save = new ArrayList<>();
        // findViewsWithText matches case-insensitively by substring, so any view whose text
        // contains "save" counts; the first match is the one measured.
        screen.findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        assertFalse("Save has no word", save.isEmpty());
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        save.get(0).getLocationInWindow(at);
        // The pixel one step inside the view's top-left corner is taken as the ground behind the
        // word, and the text colour must reach 4.5:1 against it.
        double reads = ColorUtils.calculateContrast(((TextView) save.get(0)).getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1));
        assertTrue("Save at " + reads + ":1", reads >= 4.5);
        goals.pause().stop().destroy();
        review.pause().stop().destroy();
    }

    @Test
    public void mealReviewOffersNoDaySummaryButton() throws Exception {
        String items = URLEncoder.encode("[{\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8");
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&food_score=6.5&items=" + items);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> ((TextView) review.get().findViewById(R.id.Yb)).length() > 0);

        // isShown is false if the view or any of its ancestors is not visible.
        assertFalse(review.get().findViewById(R.id.lR).isShown()); // only the day's review hooks it
        review.pause().stop().destroy();
    }

    /** A tap low on the dialog's screen, away from its words and buttons, as a finger gives it. */
    private static void tapBelowTheWords(android.app.Dialog dialog) {
        View screen = dialog.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, screen.getWidth() / 2f, screen.getHeight() * 0.9f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the meal review's first-visit dialog shows its text and closes on a tap away
     * from its controls.
     */
    @Test
    public void mealReviewsFirstVisitTutorialHasWordsAndATapClosesIt() throws Exception {
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&food_score=6.5");
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup();
        // The dialog is taken right after setup, before idling, so the one captured is the one the
        // review shows on its first visit.
        android.app.Dialog tutorial = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(tutorial.findViewById(R.id.Ye).isShown() && ((TextView) tutorial.findViewById(R.id.Ye)).length() > 0);
        assertTrue(tutorial.findViewById(R.id.abk).isShown());
        tapBelowTheWords(tutorial);
        assertFalse(tutorial.isShowing());
        review.pause().stop().destroy();
    }

    /**
     * Checks that the food-score tutorial's learn-more link opens the help page on the test server
     * and that the page answers 200.
     */
    @Test
    public void foodScoreTutorialsLearnMoreOpensTheStandInsPage() throws Exception {
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&food_score=6.5");
        new com.pridarix.up.api.WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // the configuration Home fetches
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.abk).performClick(); // LEARN MORE
        Intent page = shadowOf(review.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Port and path are concatenated on both sides. With port 8080, the expected string is
        // "8080/help/food_score"; the host is not compared.
        assertEquals(me.server.port() + "/help/food_score", page.getData().getPort() + page.getData().getPath()); // at the stand-in
        // Opening the URL proves the server actually serves that path, not just that the link
        // points at it.
        assertEquals(200, ((HttpURLConnection) new URL(page.getDataString()).openConnection()).getResponseCode());
        review.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the ground's picture as drawn
    public void daysFoodWordsReadOnItsGround() {
        // Opened with "extra_param_date", the review covers a whole day rather than one meal.
        // Today's date comes from the same helper the other tests use.
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FoodReviewActivity.class).putExtra("extra_param_date", UserEventsSync.getDatefordaysback(0))).setup();
        Drawable ground = review.get().findViewById(R.id.acG).getBackground();
        TextView count = review.get().findViewById(R.id.Ss); // the foods and drinks
        // The ground must be a BitmapDrawable, and only its top-left pixel (0, 0) is used as the
        // colour the count text is compared with.
        assertTrue(ground instanceof BitmapDrawable && ColorUtils.calculateContrast(count.getCurrentTextColor(),
                ((BitmapDrawable) ground).getBitmap().getPixel(0, 0)) >= 4.5);
        review.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the ground's picture as drawn
    public void daysFoodItemNamesReadOnItsGround() throws Exception {
        // The water item carries sub_type 1, an amount and no calories, so the review lists it by
        // name, per the comment below.
        String items = URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":3}]", "UTF-8");
        me.post("users/@me/meals", "title=Lunch&num_foods=1&items=" + items); // no nutrition: listed by name
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FoodReviewActivity.class).putExtra("extra_param_date", UserEventsSync.getDatefordaysback(0))).setup();
        StandInUsers.waitFor(() -> review.get().findViewById(R.id.lY) != null);

        TextView name = review.get().findViewById(R.id.lY);
        int ground = ((BitmapDrawable) review.get().findViewById(R.id.acG).getBackground()).getBitmap().getPixel(0, 0);
        assertEquals("Water", name.getText().toString());
        assertTrue(ColorUtils.calculateContrast(name.getCurrentTextColor(), ground) >= 4.5);
        review.pause().stop().destroy();
    }

    /**
     * Checks that the day review's tutorial shows its text, closes on a tap, and reopens from the
     * score view with the day's score rounded to one decimal.
     */
    @Test
    public void daysFoodTutorialHasWordsAndTheDaysScoreAndATapClosesIt() throws Exception {
        me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1");
        String today = UserEventsSync.getDatefordaysback(0);
        ActivityController<FoodReviewActivity> review = Robolectric.buildActivity(FoodReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoodReviewActivity.class).putExtra("extra_param_date", today)).setup();
        StandInUsers.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog first = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(first.findViewById(R.id.Ye).isShown() && ((TextView) first.findViewById(R.id.Ye)).length() > 0);
        tapBelowTheWords(first);
        assertFalse(first.isShowing());

        // The Score object cached for today is changed in place, so the click below reads 6.87. It
        // is reset to 0 straight after the click, so later tests that read the cached Score do not
        // see this value.
        Score day = Score.getScore(today); // cached across tests, its food score set back below
        day.meals.food_score = 6.87; // the stand-in scores no food
        review.get().findViewById(R.id.lR).performClick(); // the score opens the tutorial again
        day.meals.food_score = 0;
        android.app.Dialog again = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 6.87 shown with one decimal rounds to "6.9".
        assertEquals("6.9", ((TextView) again.findViewById(R.id.aaD)).getText().toString());
        assertEquals(((TextView) again.findViewById(R.id.Yd)).getText(), ((TextView) review.get().findViewById(R.id.lR)).getText()); // its word names what it opens
        review.pause().stop().destroy();
    }

    /**
     * Checks that editing a posted one-food meal opens the meal editor listing exactly that food,
     * "Apple".
     */
    @Test
    public void editedMealListsItsFoodsInTheMeal() throws Exception {
        String items = URLEncoder.encode("[{\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8");
        String xid = me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&items=" + items);
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        FoodReviewActivity.start(feed, xid);
        Activity review = Robolectric.buildActivity(FoodReviewActivity.class,
                org.robolectric.Shadows.shadowOf(feed).getNextStartedActivity()).setup().get();
        StandInUsers.waitFor(() -> ((TextView) review.findViewById(R.id.Yb)).length() > 0);

        // The options item is invoked directly with a RoboMenuItem carrying the id, so no real
        // menu is needed.
        review.onOptionsItemSelected(new RoboMenuItem(R.id.DZ));
        ActivityController<EatFragmentActivity> editing = Robolectric.buildActivity(EatFragmentActivity.class,
                org.robolectric.Shadows.shadowOf(review).getNextStartedActivity()).setup();
        Activity eat = editing.get();
        StandInUsers.waitFor(() -> eat.findViewById(R.id.mH) != null);

        ViewGroup foods = (ViewGroup) eat.findViewById(R.id.mH);
        assertEquals(1, foods.getChildCount());
        assertEquals("Apple", ((TextView) foods.getChildAt(0).findViewById(R.id.TX)).getText().toString());
        editing.pause().stop().destroy(); // left: its picked foods are let go
    }

    @Test
    public void waterReviewShowsTheDaysGlasses() throws Exception {
        Activity review = waterReview(3).get();

        assertEquals("3 glasses of water", ((TextView) review.findViewById(R.id.Fn)).getText().toString());
    }

    /** The review of the day's water, as its feed card opens it, once it shows the glasses drunk at once. */
    private ActivityController<WaterReviewActivity> waterReview(int glasses) throws Exception {
        String items = URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":" + glasses + "}]", "UTF-8");
        me.post("users/@me/meals", "title=Lunch&num_foods=1&items=" + items);
        return openWaterReview();
    }

    /** The review of the day's water, as its feed card opens it. */
    private ActivityController<WaterReviewActivity> openWaterReview() throws Exception {
        // Asks the server's waters endpoint directly, sending the user's token in the
        // x-nudge-token header, and takes the xid of the first item under data.items.
        HttpURLConnection waters = (HttpURLConnection) new URL(me.server.apiRoot() + "users/@me/waters").openConnection();
        waters.setRequestProperty("x-nudge-token", me.user.token);
        // Jackson's path never returns null: a missing node reads as an empty string, so a
        // response with no water still yields a string here.
        String water = new com.fasterxml.jackson.databind.ObjectMapper().readTree(waters.getInputStream())
                .path("data").path("items").path(0).path("xid").asText();

        ActivityController<WaterReviewActivity> review = Robolectric.buildActivity(WaterReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaterReviewActivity.class).putExtra("event_xid", water)).setup();
        // The glasses text turning non-empty marks that the review has loaded its water event.
        StandInUsers.waitFor(() -> ((TextView) review.get().findViewById(R.id.Fn)).length() > 0);
        return review;
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the line's ground as drawn
    public void waterReviewsTimeLineShowsTheGlassesAndTheirMarkerOnItsGround() throws Exception {
        ActivityController<WaterReviewActivity> review = waterReview(5);
        ViewGroup line = review.get().findViewById(R.id.RI);
        TextView count = (TextView) line.getChildAt(0);
        View marker = line.getChildAt(1);
        Bitmap drawn = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(drawn));
        // The ground is sampled at the line's horizontal middle, one pixel from the top, where
        // only one label exists.
        int ground = drawn.getPixel(line.getWidth() / 2, 1); // beside the only label

        assertEquals("5", count.getText().toString());
        // The label must not start above the line's top, and the marker must end within the line's
        // height with a non-zero height.
        assertTrue("label or marker outside the line", count.getTop() >= 0 && marker.getBottom() <= line.getHeight() && marker.getHeight() > 0);
        assertTrue("count unreadable", ColorUtils.calculateContrast(count.getCurrentTextColor(), ground) >= 4.5);
        assertTrue("marker unseen", ColorUtils.calculateContrast(((ColorDrawable) marker.getBackground()).getColor(), ground) >= 4.5);
        review.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "xxxhdpi", fontScale = 2f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the label measured in its font
    public void waterReviewsTimeLineShowsTheGlassesInLargeTextOnADenseScreen() throws Exception {
        // Large text on a dense screen makes the label far wider than on the default screen; a
        // non-zero width shows it was still laid out.
        ActivityController<WaterReviewActivity> review = waterReview(5); // its label is well over 100 px wide here
        ViewGroup line = review.get().findViewById(R.id.RI);

        assertEquals("5", ((TextView) line.getChildAt(0)).getText().toString());
        assertTrue("label not laid out", line.getChildAt(0).getWidth() > 0);
        review.pause().stop().destroy();
    }

    @Test
    public void waterReviewRunsFromTheFirstGlassToTheOneJustLogged() throws Exception {
        // Seconds since the epoch, less 3 × 3600 = 10800 s, so three hours ago. It is multiplied
        // by 1000 below because DateFormat expects milliseconds.
        long morning = System.currentTimeMillis() / 1000 - 3 * 3600;
        String items = URLEncoder.encode("[{\"name\":\"Water\",\"sub_type\":1,\"amount\":1}]", "UTF-8");
        me.post("users/@me/meals", "title=Water&time_created=" + morning + "&num_foods=1&items=" + items); // a glass this morning
        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        logger.findViewById(R.id.zW).performClick(); // water
        logger.findViewById(R.id.Ah).performClick(); // one glass now
        logger.findViewById(R.id.xW).performClick(); // log
        StandInUsers.waitFor(() -> storedMealXid() != null && !storedMealXid().startsWith("uplocal:"));
        long now;
        // The quick-logged meal's time_created is read in seconds from the local table; it reads 0
        // if the table has no row.
        try (Cursor c = ArmstrongProvider.getDatabase().rawQuery("SELECT time_created FROM meals", null)) {
            now = c.moveToFirst() ? c.getLong(0) : 0;
        }

        ActivityController<WaterReviewActivity> review = openWaterReview();
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(review.get());
        // The time views are compared with the device's time format, so the test does not depend
        // on 12- or 24-hour settings.
        assertEquals(time.format(morning * 1000), ((TextView) review.get().findViewById(R.id.NO)).getText().toString());
        assertEquals(time.format(now * 1000), ((TextView) review.get().findViewById(R.id.jv)).getText().toString());
        review.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words measured in their font
    public void quickLogsMealWordsEachFitOnOneLine() {
        // Runs at 320 by 470 dp with real text measurement, so a line count of 1 means each label
        // fits that narrow width without wrapping.
        ActivityController<LightWeightFoodLoggingActivity> logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup();
        for (int id : new int[]{R.id.YJ, R.id.YL, R.id.YK, R.id.YM, R.id.YN}) { // breakfast, lunch, dinner, snack, water
            TextView word = logger.get().findViewById(id);
            assertEquals(word.getText() + " broken", 1, word.getLineCount());
        }
        logger.pause().stop().destroy();
    }

    /**
     * Checks that the mood screen's first-visit intro shows its words once and closes on a tap
     * away from them.
     */
    @Test
    public void moodScreensFirstVisitIntroHasWordsAndATapClosesIt() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        com.pridarix.up.main.MoodActivity.launchFromActivity(home, 0, 0, null);
        ActivityController<com.pridarix.up.main.MoodActivity> mood = Robolectric.buildActivity(com.pridarix.up.main.MoodActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        android.app.Dialog intro = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ArrayList<View> words = new ArrayList<>();
        intro.getWindow().getDecorView().findViewsWithText(words, "how you feel", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one matching view is required, and it must be shown.
        assertTrue(words.size() == 1 && words.get(0).isShown());
        tapBelowTheWords(intro);
        assertFalse(intro.isShowing());
        mood.pause().stop().destroy();
    }

    /**
     * Checks that a food posted with a food_xid shows, with name and calories, in the library
     * opened from the detailed log, and that no save progress bar is shown there.
     */
    @Test
    public void loggedFoodsListInTheLibraryOpenedFromLogInDetail() throws Exception {
        String items = URLEncoder.encode("[{\"food_xid\":\"food001\",\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8");
        me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&items=" + items);
        LightWeightFoodLoggingActivity logger = Robolectric.buildActivity(LightWeightFoodLoggingActivity.class).setup().get();
        // The click shows an AlertDialog; its positive button is what starts the library activity
        // read below.
        logger.findViewById(R.id.xY).performClick(); // Log in detail
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class,
                shadowOf(logger).getNextStartedActivity()).setup();
        // Here the grid's child views are counted, since setup() makes the activity visible and
        // the grid lays its rows out.
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.my_library_grid) != null
                && ((ViewGroup) eat.get().findViewById(R.id.my_library_grid)).getChildCount() > 0);

        View food = ((ViewGroup) eat.get().findViewById(R.id.my_library_grid)).getChildAt(0);
        assertEquals("Apple", ((TextView) food.findViewById(R.id.nM)).getText().toString());
        assertEquals("95", ((TextView) food.findViewById(R.id.TL)).getText().toString());
        assertFalse(eat.get().findViewById(R.id.eat_progress_bar).isShown()); // no meal is being saved
        eat.pause().stop().destroy();
    }

    /**
     * Checks that a food picked from the popular grid and logged is listed first under the user's
     * own foods when the library is opened again.
     */
    @Test
    public void foodLoggedInDetailIsUnderMyFoodsNextVisit() {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 0);
        // The first laid-out child view is passed together with position 0, so the click carries
        // both the view and the position it stands for.
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);
        shadowOf(eat.get()).clickMenuItem(R.id.IK); // Log
        StandInUsers.waitFor(eat.get()::isFinishing);
        eat.pause().stop().destroy();

        // A new activity is built after the first is destroyed, so the grid below is filled from a
        // fresh load.
        ActivityController<EatFragmentActivity> again = Robolectric.buildActivity(EatFragmentActivity.class).setup();
        GridView mine = (GridView) again.get().findViewById(R.id.my_library_grid);
        StandInUsers.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > 0);

        assertNotNull("nothing under My foods", mine.getAdapter());
        assertEquals("Apple", ((CategoryFoodItem) mine.getAdapter().getItem(0)).name);
        again.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the title measured in its font
    public void libraryPhotosCropPageShowsItsWholeTitleBesideSave() throws Exception {
        // Checks that the crop page opened from the library's gallery item shows its title on one
        // unellipsised line at 320 by 470 dp.
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        shadowOf(eat.get()).clickMenuItem(R.id.action_gallery); // Pick a photo
        ActivityController<com.pridarix.up.profile.ImagePickerActivity> picker = Robolectric.buildActivity(
                com.pridarix.up.profile.ImagePickerActivity.class, shadowOf(eat.get()).getNextStartedActivity()).setup();
        // A real 400 by 300 PNG is written, so the picker has an image it can decode and crop.
        java.io.File photo = java.io.File.createTempFile("meal", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result answers the picker's own started activity and carries the photo's file Uri as
        // its data.
        shadowOf(picker.get()).receiveResult(shadowOf(picker.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ArrayList<View> title = new ArrayList<>();
        picker.get().getWindow().getDecorView().findViewsWithText(title, picker.get().getString(R.string.eat_picker_title_library), View.FIND_VIEWS_WITH_TEXT);
        // getEllipsisCount(0) is the number of characters cut from the first line, so 0 means the
        // title is shown whole.
        assertEquals(picker.get().getString(R.string.eat_picker_title_library) + " cut", 0, ((TextView) title.get(0)).getLayout().getEllipsisCount(0));
        picker.pause().stop().destroy();
        eat.pause().stop().destroy();
    }

    /**
     * Checks that the crop page reached from a meal's photo control shows its title whole, at the
     * same narrow size as the library test.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the title measured in its font
    public void mealsCropPageShowsItsWholeTitleBesideSave() throws Exception {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 0);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple: its meal
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.ev) != null);
        eat.get().findViewById(R.id.ev).performClick(); // no camera here: the gallery
        ActivityController<com.pridarix.up.profile.ImagePickerActivity> picker = Robolectric.buildActivity(
                com.pridarix.up.profile.ImagePickerActivity.class, shadowOf(eat.get()).getNextStartedActivity()).setup();
        java.io.File photo = java.io.File.createTempFile("meal", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker.get()).receiveResult(shadowOf(picker.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ArrayList<View> title = new ArrayList<>();
        picker.get().getWindow().getDecorView().findViewsWithText(title, picker.get().getString(R.string.eat_picker_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(picker.get().getString(R.string.eat_picker_title) + " cut", 0, ((TextView) title.get(0)).getLayout().getEllipsisCount(0));
        picker.pause().stop().destroy();
        eat.pause().stop().destroy();
    }

    /**
     * Checks that a second food picked through the add-another link joins the first food in the
     * same meal, and that the bar is titled "Meal".
     */
    @Test
    public void foodAddedFromTheMealReviewIsListedInIt() {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 1);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);
        eat.get().findViewById(R.id.lL).performClick(); // + Add another food
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.popular_grid) != null
                && ((GridView) eat.get().findViewById(R.id.popular_grid)).getChildCount() > 1);
        GridView more = (GridView) eat.get().findViewById(R.id.popular_grid);
        // The second grid entry is picked, so the meal gains a food different from the Apple
        // picked from the first entry.
        more.performItemClick(more.getChildAt(1), 1, 0);
        StandInUsers.waitFor(() -> ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 1);

        assertEquals(2, ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount());
        assertEquals("Meal", eat.get().getSupportActionBar().getTitle().toString());
        eat.pause().stop().destroy();
    }

    /**
     * Checks that after the app pauses and resumes on the place screen, back returns to the meal
     * screen rather than leaving it behind.
     */
    @Test
    public void backLeavesTheMealsPlaceScreenAfterTheAppCameBackToIt() {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 0);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple: its meal
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null);
        eat.get().findViewById(R.id.Tm).performClick(); // where it is eaten
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pausing then resuming mimics the screen turning off and on, which is the condition under
        // which back must still work.
        eat.pause().resume(); // the screen turned off and on

        eat.get().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull("still on the place screen", eat.get().findViewById(R.id.mH));
        eat.pause().stop().destroy();
    }

    /**
     * Checks that the meal's camera control reads at 3:1 on the photo behind it and that its word
     * is shown once at 4.5:1 on its ground.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the control as drawn on the photo
    public void mealsCameraControlShowsItsWordAndReadsOnThePhotoPicked() throws Exception {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 0);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);
        eat.get().findViewById(R.id.ev).performClick(); // no camera here: the gallery
        // The photo goes to the cache directory under a fixed name, and its path returns through
        // the "picker_filename" extra.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "meal.jpg");
        Bitmap slate = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        slate.eraseColor(0xFF607A86); // a plate in the shade
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            slate.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(eat.get()).receiveResult(shadowOf(eat.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("picker_filename", photo.getPath()));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View window = eat.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        android.widget.ImageView camera = eat.get().findViewById(R.id.ev);
        // The drawable's bounds are mapped through the ImageView's image matrix, then shifted by
        // the view's window position and padding, giving where the icon sits in the window bitmap.
        android.graphics.RectF dot = new android.graphics.RectF(camera.getDrawable().getBounds());
        camera.getImageMatrix().mapRect(dot);
        int[] at = new int[2];
        camera.getLocationInWindow(at);
        dot.offset(at[0] + camera.getPaddingLeft(), at[1] + camera.getPaddingTop());
        // The icon's centre pixel is compared with the pixel two steps left of its drawn edge,
        // which lies on the photo behind it.
        double dotReads = ColorUtils.calculateContrast(drawn.getPixel((int) dot.centerX(), (int) dot.centerY()), drawn.getPixel((int) dot.left - 2, (int) dot.centerY()));
        ArrayList<View> words = new ArrayList<>();
        window.findViewsWithText(words, eat.get().getString(R.string.GT), View.FIND_VIEWS_WITH_TEXT);
        // Only shown views are kept, so hidden views carrying the same word do not count toward
        // the single match required below.
        words.removeIf(v -> !v.isShown());
        // The view with id R.id.ml must carry the picked file's path as its tag.
        assertTrue("the picked photo unshown", photo.getPath().equals(eat.get().findViewById(R.id.ml).getTag()));
        assertTrue("camera at " + dotReads + ":1", dotReads >= 3);
        assertEquals("the camera's word unseen", 1, words.size());
        TextView word = (TextView) words.get(0);
        word.getLocationInWindow(at);
        assertTrue(word.getText() + " unreadable", ColorUtils.calculateContrast(word.getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1)) >= 4.5);
        eat.pause().stop().destroy();
    }

    /**
     * Checks that the food-details screen, opened with a stashed food as a meal review's item row
     * would, shows the camera word once at 4.5:1.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the word as drawn
    public void foodDetailsCameraShowsItsWord() {
        com.pridarix.up.datamodel.FoodScanData soup = new com.pridarix.up.datamodel.FoodScanData();
        soup.name = "Soup";
        // The stash must be filled before the activity is built, so the activity finds the food
        // when it starts on the details flow.
        com.pridarix.up.ArmstrongApplication.getInstance().stashValue("UPDATE_FOOD_SCAN_DATA", soup); // as the meal review's item row does
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EatFragmentActivity.class).putExtra("GO_TO_EAT_DETAILS_COLLECTION", true)).setup();
        View window = eat.get().getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        ArrayList<View> words = new ArrayList<>();
        window.findViewsWithText(words, eat.get().getString(R.string.GT), View.FIND_VIEWS_WITH_TEXT);
        words.removeIf(v -> !v.isShown());
        assertEquals("the camera's word unseen", 1, words.size());
        TextView word = (TextView) words.get(0);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        assertTrue(word.getText() + " unreadable", ColorUtils.calculateContrast(word.getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1)) >= 4.5);
        eat.pause().stop().destroy();
    }

    /**
     * Checks that choosing the second serving in a food's drawer logs that serving, 100 g, and its
     * calories, 52.2 within 0.01.
     */
    @Test
    public void servingPickedInTheFoodsDrawerIsLogged() throws Exception {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 0);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);

        View apple = ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildAt(0);
        apple.findViewById(R.id.hK).performClick(); // open its drawer
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.support.v4.view.ViewPager) apple.findViewById(R.id.acy)).setCurrentItem(1, false); // the second serving, 100 g
        apple.findViewById(R.id.hK).performClick(); // close it
        shadowOf(eat.get()).clickMenuItem(R.id.IK);
        StandInUsers.waitFor(eat.get()::isFinishing);

        JsonNode meal = me.get("users/@me/meals?date=" + UserEventsSync.getDatefordaysback(0)).path("items").path(0);
        assertEquals("100 g", meal.path("items").path("items").path(0).path("measurement").asText());
        // Calories are compared as a double with a tolerance of 0.01, so 52.2 matches any value
        // from 52.19 to 52.21.
        assertEquals(52.2, meal.path("details").path("calories").asDouble(), 0.01);
    }

    /**
     * Checks that a serving chosen in one food's drawer survives adding a second food and
     * reopening that drawer without a change.
     */
    @Test
    public void servingPickedStaysLoggedWhenItsDrawerIsOpenedAgainAfterAnotherFood() throws Exception {
        ActivityController<EatFragmentActivity> eat = Robolectric.buildActivity(EatFragmentActivity.class).setup(); // the food library
        GridView popular = (GridView) eat.get().findViewById(R.id.popular_grid);
        StandInUsers.waitFor(() -> popular.getChildCount() > 1);
        popular.performItemClick(popular.getChildAt(0), 0, 0); // Apple
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.mH) != null && ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 0);
        View apple = ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildAt(0);
        apple.findViewById(R.id.hK).performClick(); // open its drawer
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.support.v4.view.ViewPager) apple.findViewById(R.id.acy)).setCurrentItem(1, false); // the second serving, 100 g
        apple.findViewById(R.id.hK).performClick(); // close it
        eat.get().findViewById(R.id.lL).performClick(); // + Add another food
        StandInUsers.waitFor(() -> eat.get().findViewById(R.id.popular_grid) != null
                && ((GridView) eat.get().findViewById(R.id.popular_grid)).getChildCount() > 1);
        GridView more = (GridView) eat.get().findViewById(R.id.popular_grid);
        more.performItemClick(more.getChildAt(1), 1, 0);
        StandInUsers.waitFor(() -> ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildCount() > 1);

        // The first food's row is looked up again, since adding the second food may have rebuilt
        // the list's children.
        apple = ((ViewGroup) eat.get().findViewById(R.id.mH)).getChildAt(0);
        apple.findViewById(R.id.hK).performClick(); // open its drawer again
        shadowOf(android.os.Looper.getMainLooper()).idle();
        apple.findViewById(R.id.hK).performClick(); // and close it, nothing changed
        shadowOf(eat.get()).clickMenuItem(R.id.IK);
        StandInUsers.waitFor(eat.get()::isFinishing);

        JsonNode meal = me.get("users/@me/meals?date=" + UserEventsSync.getDatefordaysback(0)).path("items").path(0);
        assertEquals("100 g", meal.path("items").path("items").path(0).path("measurement").asText());
        eat.pause().stop().destroy();
    }

    /**
     * Checks that a serving chosen for a searched food returns to the meal's item row through the
     * application's stash, keyed "UpdatedFoodScanData", with its measurement and calories.
     */
    @Test
    public void servingPickedForAFoodWithoutNutritionGoesBackToItsMeal() throws Exception {
        new com.pridarix.up.api.WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // the features: search is on
        com.pridarix.up.datamodel.FoodScanData soup = new com.pridarix.up.datamodel.FoodScanData();
        soup.name = "Soup";
        com.pridarix.up.ArmstrongApplication.getInstance().stashValue("UPDATE_FOOD_SCAN_DATA", soup); // as the meal review's item row does
        Activity eat = Robolectric.buildActivity(EatFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EatFragmentActivity.class).putExtra("GO_TO_EAT_DETAILS_COLLECTION", true)).setup().get();
        eat.findViewById(R.id.tm).performClick(); // search foods
        StandInUsers.waitFor(() -> eat.findViewById(R.id.Ka) != null);
        ((SearchView) eat.findViewById(R.id.Ka)).setQuery("apple", true);
        ListView results = (ListView) eat.findViewById(R.id.JZ);
        StandInUsers.waitFor(() -> firstFood(results).equals("Apple"));
        results.performItemClick(null, results.getHeaderViewsCount(), 0);
        StandInUsers.waitFor(() -> ((TextView) eat.findViewById(R.id.Ko)).getText().toString().contains("Apple"));
        shadowOf(eat).clickMenuItem(R.id.Ce);
        StandInUsers.waitFor(() -> eat.findViewById(R.id.mH) != null && ((ViewGroup) eat.findViewById(R.id.mH)).getChildCount() > 0);

        View apple = ((ViewGroup) eat.findViewById(R.id.mH)).getChildAt(0);
        apple.findViewById(R.id.hK).performClick(); // open its drawer
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.support.v4.view.ViewPager) apple.findViewById(R.id.acy)).setCurrentItem(1, false); // 100 g
        apple.findViewById(R.id.hK).performClick(); // close it
        shadowOf(eat).clickMenuItem(R.id.IK);

        com.pridarix.up.datamodel.FoodScanData found = (com.pridarix.up.datamodel.FoodScanData)
                com.pridarix.up.ArmstrongApplication.getInstance().takeValue("UpdatedFoodScanData");
        assertEquals("100 g", found.updatedFoodItem.measurement);
        assertEquals(52.2, found.updatedFoodItem.calories, 0.01);
    }

    /**
     * Checks that nutrition values typed by hand, "3" in each attached page's field, return with
     * the food through the same stash key.
     */
    @Test
    public void nutritionFactsEnteredByHandGoBackToTheFood() {
        com.pridarix.up.datamodel.FoodScanData soup = new com.pridarix.up.datamodel.FoodScanData();
        soup.name = "Soup";
        com.pridarix.up.ArmstrongApplication.getInstance().stashValue("UPDATE_FOOD_SCAN_DATA", soup); // as the meal review's item row does
        Activity eat = Robolectric.buildActivity(EatFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EatFragmentActivity.class).putExtra("GO_TO_EAT_DETAILS_COLLECTION", true)).setup().get();
        eat.findViewById(R.id.yD).performClick(); // enter them yourself
        shadowOf(android.os.Looper.getMainLooper()).idle();

        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) eat.findViewById(R.id.cp);
        // Visiting every adapter position lets the ViewPager create each nutrient's page before
        // any field is filled.
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i, false); // each nutrient's page
        }
        // Only pages currently attached as the ViewPager's children are filled; the asserts check
        // just calories and cholesterol.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ((android.widget.EditText) pages.getChildAt(i).findViewById(R.id.UE)).setText("3");
        }
        // The same menu id is clicked twice; idling between the clicks lets the first save's
        // posted work finish before the second click reaches the food screen.
        shadowOf(eat).clickMenuItem(R.id.IK); // save the facts
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(eat).clickMenuItem(R.id.IK); // save the food

        com.pridarix.up.datamodel.FoodScanData found = (com.pridarix.up.datamodel.FoodScanData)
                com.pridarix.up.ArmstrongApplication.getInstance().takeValue("UpdatedFoodScanData");
        // Compared with zero tolerance: the typed "3" must come back exactly as 3.0.
        assertEquals(3.0, found.updatedFoodItem.calories, 0.0);
        assertEquals(3.0, found.updatedFoodItem.cholesterol, 0.0);
    }
}
