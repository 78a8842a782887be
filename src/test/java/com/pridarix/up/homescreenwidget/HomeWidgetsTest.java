/*
 * Robolectric tests for the two home-screen widget providers. Before each test a user row is
 * inserted; a test then saves a Score for today and has ShadowAppWidgetManager create a widget, so
 * the provider runs and its view can be read. Labels are read with text(). Each tap target is
 * checked through link(), which finds only a PendingIntent the provider already registered with
 * the same request code and data. One test also follows such a link into the meal review, using a
 * user signed up through StandInUsers.
 */
package com.pridarix.up.homescreenwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.URLEncoder;
import java.util.List;

/** The two home-screen widgets, updated by the system through their providers. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void signIn() {
        context = ArmstrongApplication.getInstance();
        SignedIn.afterStartWork();
        User user = new User();
        user.xid = "me-1";
        user.first = "Ann";
        user.token = "session-1";
        assertTrue(user.insert(true));
        Utils.setUserXid(context, user.xid);
        // The current user is cleared both here and after each test.
        User.setCurrent(null);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    /**
     * Steps and sleep are each saved as {value, goal}, with the sleep goal fixed at 28800 seconds
     * (8 hours). The score is saved under today's date, zero days back.
     */
    private static void saveTodaysScore(int steps, int stepGoal, int sleptSeconds, int foods, float calories) {
        Score score = new Score();
        score.move.goals.steps = new Integer[]{steps, stepGoal};
        score.sleep.goals.total = new Integer[]{sleptSeconds, 28800};
        score.meals.num_foods = foods;
        score.meals.calories = calories;
        assertTrue(score.save(UserEventsSync.getDatefordaysback(0)));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * FLAG_NO_CREATE makes getActivity return null unless a matching PendingIntent already exists,
     * matched on request code and intent data. A non-null result therefore proves the provider set
     * up that tap target.
     */
    private PendingIntent link(int requestCode, String uri) {
        return PendingIntent.getActivity(context, requestCode, new Intent().setData(Uri.parse(uri)),
                PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void homeWidgetShowsTodaysScoreAndLinksToTheReviews() {
        // With these values, 5000 of 10000 steps gives 50 %, and 21600 of 28800 sleep seconds
        // gives 75 % and 6 h 0 min. 850.7 calories shows as 850, so the value is cut rather than
        // rounded; rounding would give 851.
        saveTodaysScore(5000, 10000, 21600, 2, 850.7f);

        int id = widgets.createWidget(UpHomeWidget.class, R.layout.dx);
        View widget = widgets.getViewFor(id);

        assertEquals("5000 Steps", text(widget, R.id.UJ));
        assertEquals("50 %", text(widget, R.id.UI));
        assertEquals("75 %", text(widget, R.id.VS));
        assertEquals(context.getString(R.string.eL, 6, 0), text(widget, R.id.VT));
        assertEquals("2", text(widget, R.id.UH));
        assertEquals("850 cal", text(widget, R.id.UG));
        assertNotNull(link(10504, "pridarix-upx://navigate/sleep-review"));
        assertNotNull(link(10506, "pridarix-upx://navigate/move-review"));
        // meals logged today: the meal tap opens the day's meal review
        assertNotNull(link(10508, "pridarix-upx://navigate/meal-review"));
    }

    @Test
    public void firstOfTwoHomeWidgetsStillOpensTheSleepReview() {
        saveTodaysScore(5000, 10000, 21600, 2, 850.7f);

        int[] ids = widgets.createWidgets(UpHomeWidget.class, R.layout.dx, 2); // one update for both
        // Clicking the first widget's LA must open the sleep review. The started intent is read
        // from the application's shadow, which is where it lands.
        widgets.getViewFor(ids[0]).findViewById(R.id.LA).performClick();

        Intent opened = shadowOf(ArmstrongApplication.getInstance()).getNextStartedActivity();
        assertNotNull("the first widget's tap opened nothing", opened);
        assertEquals("pridarix-upx://navigate/sleep-review", opened.getDataString());
    }

    @Test
    public void mealLinkOpensTheDaysMealReview() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        try {
            // A meal of 95 calories and one food is posted for the signed-up user, and the same
            // figures are saved to today's score. This makes foods non-zero, the case where 10508
            // leads to the meal review.
            me.post("users/@me/meals", "title=Lunch&calories=95&num_foods=1&items="
                    + URLEncoder.encode("[{\"name\":\"Apple\",\"calories\":95,\"amount\":1}]", "UTF-8"));
            saveTodaysScore(0, 10000, 0, 1, 95f);
            widgets.createWidget(UpHomeWidget.class, R.layout.dx);

            // The widget's tap intent is resolved against the manifest and must match only
            // FoodReviewActivity. It is then made explicit so that activity can be built from it.
            Intent tap = shadowOf(link(10508, "pridarix-upx://navigate/meal-review")).getSavedIntent();
            List<ResolveInfo> screens = context.getPackageManager().queryIntentActivities(tap, 0);
            assertEquals(1, screens.size());
            assertEquals(FoodReviewActivity.class.getName(), screens.get(0).activityInfo.name);
            Activity review = Robolectric.buildActivity(FoodReviewActivity.class,
                    tap.setClassName(context, screens.get(0).activityInfo.name)).setup().get();
            // Ss is polled until it reads 1, the food count, and So must then start with 95, the
            // meal's calories.
            StandInUsers.waitFor(() -> text(review.getWindow().getDecorView(), R.id.Ss).equals("1"));

            assertEquals("1", text(review.getWindow().getDecorView(), R.id.Ss));
            assertTrue(text(review.getWindow().getDecorView(), R.id.So).startsWith("95"));
        } finally {
            // stop() runs even when an assertion fails, so the signed-up user never outlives the
            // test.
            me.stop();
        }
    }

    @Test
    public void homeWidgetSendsADayWithoutMealsToTheMealScreen() {
        // With zero foods, request code 10508 carries the general meal entry instead of the
        // review. Matching includes the data, so both lookups use the same code and only the
        // general one must exist.
        saveTodaysScore(0, 10000, 0, 0, 0f);

        int id = widgets.createWidget(UpHomeWidget.class, R.layout.dx);

        assertEquals("0", text(widgets.getViewFor(id), R.id.UH));
        assertNull(link(10508, "pridarix-upx://navigate/meal-review"));
        assertNotNull(link(10508, "pridarix-upx://navigate/meal?id=MEAL_GENERAL"));
    }

    @Test
    public void mealShortcutWidgetLinksScanTypeAndSnap() {
        int id = widgets.createWidget(WidgetUp.class, R.layout.im);
        View widget = widgets.getViewFor(id);

        // xP, xR and xQ must have click listeners, and request codes 10404, 10406 and 10408 must
        // carry the scan, type and snap entries.
        assertTrue(widget.findViewById(R.id.xP).hasOnClickListeners());
        assertTrue(widget.findViewById(R.id.xR).hasOnClickListeners());
        assertTrue(widget.findViewById(R.id.xQ).hasOnClickListeners());
        assertNotNull(link(10404, "pridarix-upx://navigate/meal?id=SCAN"));
        assertNotNull(link(10406, "pridarix-upx://navigate/meal?id=TYPE"));
        assertNotNull(link(10408, "pridarix-upx://navigate/meal?id=SNAP"));
    }
}
