/*
 * Robolectric tests that drive the app's goals, settings sub-pages and Home insight links, and
 * check what the user then sees, saves or reaches. Each test starts with StandInUsers.signUp,
 * keeps the result in me, and has it stopped after the test. Sub-pages are opened the way the app
 * opens them: a static show or start method is called on a bare host Activity, and the page is
 * then built from the intent that host recorded. Work still pending on the main looper is run with
 * idle(), and work on other threads is polled for with StandInUsers.waitFor. Tests under native
 * graphics draw the whole window into a bitmap and measure contrast between sampled pixels with
 * two helpers.
 */
package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.graphics.ColorUtils;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.ui.GoalSliderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneOffset;
import com.pridarix.up.api.WhatsNewRequest;
import android.view.View;
import android.view.ViewGroup;
import com.pridarix.up.SCQActivity;

/**
 * The goals screen, opened from Home by the move-goal insight action, shows the goals and body the stand-in keeps;
 * opened from the move review, it answers "lose weight" for an underweight user and asks before leaving unsaved goals;
 * the user settings' unanswered smart-coach questions open in their pager; Getting started's help rows open the stand-in's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Every test assigns this first, so stop() after each test tears down that test's own sign-up.
     */
    private StandInUsers me;

    @After
    public void stop() {
        me.stop();
    }

    @Test
    public void goalsShowTheStepGoal() throws Exception {
        me = StandInUsers.signUp();
        Intent insight = new Intent(RuntimeEnvironment.getApplication(), HomeFragmentActivity.class)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/move-goal");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, insight).setup().get();
        // Home reaches the goals screen only after loading, so the view with id Oa is polled for
        // rather than looked up at once.
        StandInUsers.waitFor(() -> home.findViewById(R.id.Oa) != null);

        TextView steps = (TextView) home.findViewById(R.id.Oa);
        assertEquals("10,000", steps.getText().toString());
        assertTrue(steps.isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void goalsSaveShowsItsWordAndCloseReadsOnTheBar() throws Exception {
        me = StandInUsers.signUp();
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        // Clicking the Mh entry switches screens inside the same activity, so the views that
        // follow come from Home's own window.
        home.get().findViewById(R.id.Mh).performClick(); // the side menu's Goals
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.Bw) != null);
        ((GoalSliderView) home.get().findViewById(R.id.Bw)).setProgressValue(30); // an unsaved step goal
        // Runs the UI work the slider change posted, so the bar's Save word exists before it is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.get().getWindow().getDecorView();
        ArrayList<View> save = new ArrayList<>();
        screen.findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        assertFalse("Save has no word", save.isEmpty());
        // Only NATIVE graphics mode yields real pixels here; the whole decor view is painted so
        // the bar behind the word is included.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        save.get(0).getLocationInWindow(at);
        // The pixel one step inside the word's top-left corner is taken as the bar's colour behind
        // the text, on the assumption that no glyph covers it.
        double reads = ColorUtils.calculateContrast(((TextView) save.get(0)).getCurrentTextColor(), drawn.getPixel(at[0] + 1, at[1] + 1));
        // 4.5:1 is the common minimum contrast for text; the failure message carries the measured
        // ratio.
        assertTrue("Save at " + reads + ":1", reads >= 4.5);
        assertTrue("close unseen", barButtonReads(home.get()) >= 3); // the drawer button, now a close
        home.pause().stop().destroy();
    }

    /** The contrast of the middle of the screen's bar button (drawer, up or close) on the bar at its corner, as drawn. */
    private static double barButtonReads(Activity screen) {
        // Finds the visible toolbar button by its "Navigate up" content description, samples its
        // middle as the glyph and a point two pixels in from its top-left corner as the bar, and
        // returns their contrast ratio.
        View window = screen.getWindow().getDecorView();
        ArrayList<View> up = new ArrayList<>();
        window.findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Hidden toolbars may also carry a "Navigate up" button, so only shown ones remain; if
        // none is shown, get(0) throws and the test fails there.
        up.removeIf(button -> !button.isShown());
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        up.get(0).getLocationInWindow(at);
        // calculateContrast needs an opaque background, so a see-through corner pixel would make
        // it throw instead of returning a low ratio.
        return ColorUtils.calculateContrast(drawn.getPixel(at[0] + up.get(0).getWidth() / 2, at[1] + up.get(0).getHeight() / 2), drawn.getPixel(at[0] + 2, at[1] + 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bars as drawn
    public void drawerButtonReadsOnThePinkBars() throws Exception {
        me = StandInUsers.signUp();
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        // Each click changes the screen within one activity, and the looper is idled before
        // measuring so the new bar is drawn; 3:1 is the usual minimum for icons.
        for (int entry : new int[]{R.id.Mh, R.id.Mm, R.id.Mr}) { // the side menu's Goals, Notifications and Settings
            home.get().findViewById(entry).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("drawer button unseen", barButtonReads(home.get()) >= 3);
        }
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bars as drawn
    public void upArrowsReadOnTheSettingsPagesBars() throws Exception {
        me = StandInUsers.signUp();
        // getNextStartedActivity hands out recorded intents in the order they were started, so the
        // loop opens the privacy page first and the idle alerts page second.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showPrivacySettings(host); // on the blue bar
        SubSettingsFragmentActivity.showIdleAlerts(host); // the band menu's, on the clear bar
        for (int i = 0; i < 2; i++) {
            ActivityController<SubSettingsFragmentActivity> page = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("up arrow unseen", barButtonReads(page.get()) >= 3);
            page.pause().stop().destroy();
        }
    }

    /** The alert dialog shown last: its message, after pressing the button. */
    private static String answer(int button) {
        // Reads the message before clicking, because the click dismisses the dialog; the idle then
        // lets the button's handler finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void underweightLoseWeightAndUnsavedGoalsAskFirst() throws Exception {
        me = StandInUsers.signUp();
        // A BMI of 17 is set directly on the current user's basic info, below the common 18.5
        // bound for underweight.
        User.getCurrent().basic_info().bmi = 17f;
        Activity moveReview = Robolectric.buildActivity(Activity.class).setup().get();
        GoalsSettingFragmentActivity.start(moveReview);
        Activity goals = Robolectric.buildActivity(GoalsSettingFragmentActivity.class,
                shadowOf(moveReview).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        goals.findViewById(R.id.VL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The weight goal choice lives in a DialogFragment looked up by its tag, and its views are
        // reached through getView().
        DialogFragment choice = (DialogFragment) goals.getFragmentManager().findFragmentByTag("WeightGoalsDialog");
        ((RadioButton) choice.getView().findViewById(R.id.Hb)).setChecked(true);
        choice.getView().findViewById(R.id.Td).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog whose message is string DN should return the screen to the state
        // the nk view marks.
        assertEquals(goals.getString(R.string.DN), answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(goals.findViewById(R.id.nk).isShown()); // back to no weight goal

        ((GoalSliderView) goals.findViewById(R.id.Bw)).setProgressValue(30);
        // android.R.id.home is the action bar's up item; leaving with the moved slider unsaved
        // should raise the eN dialog first.
        shadowOf(goals).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(goals.getString(R.string.eN), answer(DialogInterface.BUTTON_POSITIVE));
        // After confirming, the Oa view still reads 10,000, the value shown before the slider
        // moved, and the activity is finishing.
        assertEquals("10,000", ((TextView) goals.findViewById(R.id.Oa)).getText().toString());
        assertTrue(goals.isFinishing());
    }

    @Test
    public void savingAStepGoalLeavesWeightTrackingOff() throws Exception {
        me = StandInUsers.signUp();
        // Weight tracking starts off for a new user, so the check after saving shows that saving a
        // step goal did not switch it on.
        assertFalse(User.getCurrent().up_goals().body.weight_tracking);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        GoalsSettingFragmentActivity.start(host.get());
        ActivityController<GoalsSettingFragmentActivity> goals = Robolectric.buildActivity(GoalsSettingFragmentActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ((GoalSliderView) goals.get().findViewById(R.id.Bw)).setProgressValue(30); // a new step goal, no weight goal
        shadowOf(goals.get()).clickMenuItem(123); // Save
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(User.getCurrent().up_goals().body.weight_tracking);
        goals.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    @Test
    public void loseWeightGoalShowsItsPlanToAnOverweightUser() throws Exception {
        me = StandInUsers.signUp();
        // The user's xid and token, passed to post so the settings and goals are sent as this
        // user.
        String[] ada = {me.user.xid, me.user.token};
        // as onboarding posted them: a woman of 40, 90 kg at 1.77 m, and a goal to lose weight
        String dob = LocalDate.now(ZoneOffset.UTC).minusYears(40).minusDays(1).toString();
        me.post(ada, "users/@me/settings", "basic_info=" + URLEncoder.encode("{\"weight\":90,\"height\":1.77,\"metric\":1,\"gender\":\"Female\",\"dob\":\""
                + dob + "\"}", "UTF-8"));
        me.post(ada, "users/@me/goals", "body_weight_tracking=true&body_weight_intent=0&body_weight=80");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        // 90 / (1.77 × 1.77) ≈ 28.7, so once bmi() is positive the fetched weight and height have
        // reached the local User.
        StandInUsers.waitFor(() -> User.getCurrent().basic_info().bmi() > 0); // Home fetched the settings

        // The insight action reaches the already running Home through newIntent, after the
        // settings have loaded, so the goals screen opens with her fetched body data.
        home.newIntent(new Intent().putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true)
                .putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, "pridarix-upx://navigate/move-goal"));
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.iR) != null);

        assertEquals(home.get().getString(R.string.DE), ((TextView) home.get().findViewById(R.id.iR)).getText().toString());
        // her BMR is 900 + 1106.25 - 200 - 161 = 1645 kcal a day: a cut of 445 down to 1,200
        String plan = ((TextView) home.get().findViewById(R.id.iP)).getText().toString();
        // The spaces around 445 keep the check from matching inside a longer number such as 1445.
        assertTrue(plan, plan.contains(" 445 "));
    }

    @Test
    public void reminderEditorSuggestsTheBedtimeOfTheUsersSleeps() throws Exception {
        me = StandInUsers.signUp();
        // Fell asleep at 22:30 UTC yesterday and woke eight hours later at 06:30; the 14400 s of
        // light and 14400 s of sound sleep add up to those eight hours.
        long fellAsleep = LocalDate.now(ZoneOffset.UTC).minusDays(1).atTime(22, 30).toEpochSecond(ZoneOffset.UTC);
        me.post("users/@me/sleeps", "tz=UTC&time_created=" + fellAsleep + "&time_completed=" + (fellAsleep + 8 * 3600) + "&light=14400&sound=14400");
        WhatsNewRequest configuration = new WhatsNewRequest(RuntimeEnvironment.getApplication(), null); // as Home fetches it
        // run() is called directly on the test thread, so the configuration has been fetched
        // before the reminders page opens.
        configuration.run();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showDefaultReminders(host);
        Activity reminders = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ReminderFragment page = (ReminderFragment) reminders.getFragmentManager().findFragmentById(R.id.mM);
        // The expected hint is built with the app's own formatTime for 22:30, so it matches
        // whatever time format the page uses.
        String suggested = reminders.getString(R.string.RN, ReminderFragment.formatTime(reminders, 22, 30));
        assertEquals(suggested, ((ReminderEditorView) page.editorView).timeField.getHintView().getText().toString());
    }

    @Test
    public void unansweredSmartCoachQuestionsOpenInTheirPager() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showUsersSettings(host);
        Activity settings = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The Jn view is filled in asynchronously, so the test waits for it to have text before
        // opening the questions.
        StandInUsers.waitFor(() -> ((TextView) settings.findViewById(R.id.Jn)).length() > 0); // the count of unanswered questions

        settings.findViewById(R.id.Jm).performClick();
        // The questions screen is built from the intent that the click on Jm started, as the app
        // would launch it.
        SCQActivity questions = Robolectric.buildActivity(SCQActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        ViewGroup pager = questions.findViewById(R.id.JL);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(pager.getChildCount() > 0);
    }

    @Test
    public void powerNapPageOpensAndShowsItsSettings() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showPowerNap(host);
        Activity nap = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The flag bits here are the Hz click and the checks that RV, BQ and yO are then all
        // shown.
        nap.findViewById(R.id.Hz).performClick(); // no band has connected: the user asks for the settings
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nap.findViewById(R.id.RV).isShown() && nap.findViewById(R.id.BQ).isShown() && nap.findViewById(R.id.yO).isShown());
        assertFalse("a new user's nap is on", ((Switch) nap.findViewById(R.id.RV)).isChecked());
        // The aaO view must show string iC formatted with 45.
        assertEquals(nap.getString(R.string.iC, 45), ((TextView) nap.findViewById(R.id.aaO)).getText().toString());
    }

    @Test
    public void powerNapPageLeftBehindNoLongerFollowsTheBand() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showPowerNap(host);
        ActivityController<SubSettingsFragmentActivity> nap = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // The page is paused before the event, so the test checks what the page does after the
        // user has left it.
        nap.pause(); // the user leaves the page, with no band in reach
        java.util.Queue<BandManager.BandEvent> seen = new java.util.concurrent.ConcurrentLinkedQueue<>(); // filled on the band thread
        BandManager.OnBandEventListener probe = (what, band) -> seen.add(what); // held here: listeners are weak
        BandManager.getInstance().addBandListener(probe);
        // onBandEvent and the BandStub constructor are not accessible from here, so both are
        // reached by reflection and opened with setAccessible before use.
        java.lang.reflect.Method fire = BandManager.class.getDeclaredMethod("onBandEvent", BandManager.BandEvent.class, JBand.class);
        java.lang.reflect.Constructor<?> stub = Class.forName("com.pridarix.up.bands.BandStub").getDeclaredConstructor();
        fire.setAccessible(true);
        stub.setAccessible(true);

        fire.invoke(BandManager.getInstance(), BandManager.BandEvent.MAYBE_CONNECTED, stub.newInstance()); // as the band library reports a band
        // Dispatch happens on the band thread; once the probe has the event, dispatch has run, and
        // the page has had its chance to react.
        StandInUsers.waitFor(() -> seen.contains(BandManager.BandEvent.MAYBE_CONNECTED));

        // The FU flipper still showing its first child means the paused page did not switch views
        // on the band event.
        assertEquals(0, ((ViewFlipper) nap.get().findViewById(R.id.FU)).getDisplayedChild());
    }

    @Test
    public void idleAlertOpensOnItsIntroAndNextShowsItsSettings() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showIdleAlerts(host); // as the band menu's idle alert row opens it
        Activity idle = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no band connected the rx view starts hidden; clicking FJ should show rx and hide FJ
        // itself.
        assertFalse(idle.findViewById(R.id.rx).isShown()); // no band yet: the intro first

        idle.findViewById(R.id.FJ).performClick();

        assertTrue(idle.findViewById(R.id.rx).isShown());
        assertFalse(idle.findViewById(R.id.FJ).isShown());
    }

    @Test
    public void gettingStartedRowsOpenTheirHelpPagesAtTheStandIn() throws Exception {
        me = StandInUsers.signUp();
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // the configuration Home fetches
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showGettingStarted(host); // as the band menu's Getting started row opens it
        ActivityController<SubSettingsFragmentActivity> help = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        int[] rows = {R.id.bu, R.id.Y, R.id.x, R.id.z, R.id.v}; // Learn more (no band yet), Wearing, Sleep mode, Stopwatch, Charging help
        // Paired with rows by index: clicking rows[i] must open the help page named pages[i].
        String[] pages = {"bandless", "wearing", "sleep_mode", "stopwatch_mode", "charging"};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(help.get().findViewById(rows[i]).isShown());
            help.get().findViewById(rows[i]).performClick();
            Intent page = shadowOf(help.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Joins the URI's port and path, for example 8080 and /help/wearing into
            // "8080/help/wearing", which checks both the server and the page in one comparison.
            assertEquals(me.server.port() + "/help/" + pages[i], page.getData().getPort() + page.getData().getPath()); // at the stand-in
            // Opens the URL itself, so a link to a page the local server cannot serve fails with a
            // code other than 200.
            assertEquals(200, ((HttpURLConnection) new URL(page.getDataString()).openConnection()).getResponseCode());
        }
        help.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bars as drawn
    public void privacysSaveAndPowerNapsMoreShowTheirWordsOnTheBar() throws Exception {
        me = StandInUsers.signUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showPrivacySettings(host);
        ActivityController<SubSettingsFragmentActivity> privacy = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ViewGroup move = privacy.get().findViewById(R.id.Qg);
        // Flipping the last child of Qg leaves a change to save, which is what makes the bar show
        // Save.
        move.getChildAt(move.getChildCount() - 1).performClick(); // the move sharing switch: something to save
        shadowOf(Looper.getMainLooper()).idle();
        assertWordReadsOnTheBar(privacy.get(), "Save");
        privacy.pause().stop().destroy();

        // The same host starts the next page; the privacy intent was already taken, so the next
        // recorded intent belongs to the power nap page.
        SubSettingsFragmentActivity.showPowerNapSettings(host); // as the band menu's power nap row opens it
        ActivityController<SubSettingsFragmentActivity> nap = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertWordReadsOnTheBar(nap.get(), "More"); // the way to the nap's settings
        nap.pause().stop().destroy();
    }

    @Test
    public void savingAppSharingKeepsTheAppsNotConnected() throws Exception {
        me = StandInUsers.signUp();
        // Only app-0 is marked installed; both rows are saved for the current user, and save()
        // must return true for each.
        for (int i = 0; i < 2; i++) { // as the apps list stores them: one app connected, one not
            AppGallery app = new AppGallery();
            app.xid = "app-" + i;
            app.name = "App " + i;
            app.installed = i == 0;
            app.user_xid = User.getCurrent().xid;
            assertTrue(app.save());
        }
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        SubSettingsFragmentActivity.showPrivacySettings(host.get());
        ActivityController<SubSettingsFragmentActivity> privacy = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        StandInUsers.waitFor(() -> privacy.get().findViewById(R.id.Rx) != null); // the connected app's row
        ((ViewGroup) privacy.get().findViewById(R.id.Rx)).getChildAt(0).performClick(); // share with it
        // The row's first child is clicked before saving, so the save carries a real sharing
        // change.
        shadowOf(privacy.get()).clickMenuItem(1); // Save
        shadowOf(Looper.getMainLooper()).idle();

        // Both rows still being stored for this user shows that saving left app-1, the one not
        // connected, in place.
        assertEquals(2, AppGallery.builder.query(ArmstrongProvider.getDatabase(), null, "user_xid = ?",
                new String[]{User.getCurrent().xid}, null, null).length);
        privacy.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    /**
     * Finds the first view showing word, paints the window, and asserts that the word contrasts
     * with the pixel just inside its corner by at least 4.5:1 and that its right edge lies within
     * the screen.
     */
    private static void assertWordReadsOnTheBar(Activity page, String word) {
        View screen = page.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(word + " has no word", found.isEmpty());
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        int ground = drawn.getPixel(at[0] + 1, at[1] + 1);
        // The text colour is blended over the sampled pixel first, so a see-through text colour is
        // judged by what it shows on the bar.
        double reads = ColorUtils.calculateContrast(ColorUtils.compositeColors(((TextView) found.get(0)).getCurrentTextColor(), ground), ground);
        // The width check catches a word pushed partly off the right side of the screen, which a
        // contrast check alone would pass.
        assertTrue(word + " at " + reads + ":1", reads >= 4.5 && at[0] + found.get(0).getWidth() <= screen.getWidth());
    }
}
