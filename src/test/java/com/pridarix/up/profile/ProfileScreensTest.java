/*
 * Checks under Robolectric that profile, teammate, find-teammates, emotion-teammates, social share
 * and image picker screens open from the intents their launch helpers or callers send. In most
 * tests a plain host activity is asked to start something, and openStarted reads the recorded
 * intent back from the host's shadow, builds that activity through setup() and drains the main
 * looper before any assertion. Tests that need server data create a StandInUsers and keep it in
 * standIn, so the @After step can stop its server and then clear the current user. Two tests draw
 * real pixels in native graphics mode and require ColorUtils contrast ratios of at least 3 or 4.5.
 */
package com.pridarix.up.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.share.SocialShareActivity;
import com.pridarix.up.teammates.EmotionTeammatesActivity;
import com.pridarix.up.teammates.EmotionTeammatesView;
import com.pridarix.up.teammates.NewTeamMatesActivity;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Profile, teammate and share screens open with their layouts from the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * Built fresh before each test; starts requested through it are recorded by its shadow and
     * read back later by openStarted or by getNextStartedActivity.
     */
    private Activity host;
    /**
     * Null unless a test sets it, since JUnit makes a new instance per test; teardown stops a
     * server only when one was made.
     */
    private StandInUsers standIn;

    /**
     * Before each test, SignedIn.user() is called and a host activity is driven by setup() through
     * create, start, resume and visible.
     */
    @Before
    public void signIn() {
        User user = SignedIn.user();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        // The null check lets tests that never made a StandInUsers skip this step.
        if (standIn != null) standIn.server.stop();
        // Clearing the user set through the static setter keeps it from carrying into the next
        // test.
        User.setCurrent(null);
    }

    /** Opens the activity the host was asked to start, as the system would. */
    private <T extends Activity> T openStarted(Class<T> type) {
        // Takes the oldest start not yet read; if nothing was started, the assertion fails here
        // instead of a null intent reaching buildActivity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        // setup() runs the lifecycle up to visible, so the layout and the fragments added during
        // creation exist before the caller looks at views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted to the main thread during setup before views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first child of the window's content frame, which is the root view the activity
     * passed to setContentView.
     */
    private static Object contentChild(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void profileOpensFromStartProfile() {
        ProfileFragmentActivity.startProfile(host, "friend-1", "Bob");

        ProfileFragmentActivity profile = openStarted(ProfileFragmentActivity.class);

        // Both the view and a fragment attached under the same id must exist; the second check
        // fails if no fragment was added to it.
        assertNotNull(profile.findViewById(R.id.profile_fragment_container));
        assertNotNull(profile.getFragmentManager().findFragmentById(R.id.profile_fragment_container));
    }

    @Test
    public void ownTeammatesListTheTeammateRequest() throws Exception {
        // Two users are signed up, teamed with false as the last argument (the tab test passes
        // true), and the first is signed in; signUp returns a String array whose element 0 is
        // passed as the user_xid extra.
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        standIn.team(ann, standIn.signUp("Bob", false), false);
        standIn.signIn(ann, "Ann");
        // as the profile's teammates row starts it
        host.startActivity(new Intent(host, TeamMatesActivity.class).putExtra("user_xid", ann[0]));

        TeamMatesActivity teammates = openStarted(TeamMatesActivity.class);
        // The view with id QH is not there right after setup, so waitFor holds the test until it
        // appears.
        StandInUsers.waitFor(() -> teammates.findViewById(R.id.QH) != null);

        assertEquals("Bob", ((TextView) teammates.findViewById(R.id.QH)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tabs' picture as drawn
    public void teammatesTabTitlesReadOnTheirGround() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false), bob = standIn.signUp("Bob", false);
        // Here team is called with true, and the screen opened is the second user's, not the
        // signed-in one's.
        standIn.team(ann, bob, true);
        standIn.signIn(ann, "Ann");
        // as Bob's profile's teammates row starts it
        host.startActivity(new Intent(host, TeamMatesActivity.class).putExtra("user_xid", bob[0]));
        // Built straight from the host's recorded intent, not through openStarted, so the
        // controller is kept for the pause, stop and destroy at the end.
        ActivityController<TeamMatesActivity> teammates = Robolectric.buildActivity(TeamMatesActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TabHost tabs = teammates.get().findViewById(R.id.tab_host);

        // Every tab in the widget is checked, and the threshold depends on whether it is the
        // current tab.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View tab = tabs.getTabWidget().getChildAt(i);
            TextView title = tab.findViewById(android.R.id.title);
            // The tab background must be a BitmapDrawable or the cast throws; its top-left pixel
            // is the ground the title colour is measured against.
            int ground = ((BitmapDrawable) tab.getBackground()).getBitmap().getPixel(0, 0);
            // the chosen tab's black title as words, the other's given grey at least 3:1
            assertTrue(title.getText() + " unreadable", ColorUtils.calculateContrast(title.getCurrentTextColor(), ground) >= (i == tabs.getCurrentTab() ? 4.5 : 3));
        }
        teammates.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void drawerButtonReadsOnProfilesBar() throws Exception {
        // The static signUp makes and signs up a user in one call, with no host activity needed.
        standIn = StandInUsers.signUp();
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        home.get().findViewById(R.id.Mp).performClick(); // the side menu's Profile
        shadowOf(Looper.getMainLooper()).idle();

        View window = home.get().getWindow().getDecorView();
        ArrayList<View> drawer = new ArrayList<>();
        // Finds up buttons by content description; hidden matches are dropped next, so get(0) is
        // one that is shown.
        window.findViewsWithText(drawer, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        drawer.removeIf(button -> !button.isShown());
        // The whole decor view is painted into a bitmap of the window's size, so the colours
        // compared are the ones actually composited.
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        drawer.get(0).getLocationInWindow(at);
        // Compares the button's centre pixel with one 2 px inside its top-left corner, taken as
        // the bar behind it; white on black gives 21:1, and the same colour on itself gives 1:1.
        double reads = ColorUtils.calculateContrast(drawn.getPixel(at[0] + drawer.get(0).getWidth() / 2, at[1] + drawer.get(0).getHeight() / 2), drawn.getPixel(at[0] + 2, at[1] + 2));
        assertTrue("drawer button at " + reads + ":1", reads >= 3);
        home.pause().stop().destroy();
    }

    @Test
    public void findTeammatesOpens() {
        host.startActivity(new Intent(host, NewTeamMatesActivity.class));

        assertNotNull(openStarted(NewTeamMatesActivity.class).findViewById(R.id.jH));
    }

    @Test
    public void emotionTeammatesOpenFromTheEmotionAction() {
        Bundle extras = new Bundle();
        extras.putString("EMOTION_LIST", "{\"emotions\":[]}");
        // The intent carries the activity's class name as its action rather than an explicit
        // component, and the extras bundle sits nested under EMOTION with an empty emotions array.
        host.startActivity(new Intent(EmotionTeammatesActivity.class.getName()).putExtra("EMOTION", extras));

        // The content root itself must be an EmotionTeammatesView; a match deeper in the tree
        // would fail.
        assertTrue(contentChild(openStarted(EmotionTeammatesActivity.class)) instanceof EmotionTeammatesView);
    }

    @Test
    public void socialShareOpensFromItsAction() {
        SocialShareActivity.startSocialShare(host, "ev-1", "move");

        assertNotNull(openStarted(SocialShareActivity.class).findViewById(R.id.fragment_container));
    }

    @Test
    public void imagePickerOpensInGalleryMode() {
        ImagePickerActivity.start(host, false, "photo", 7);

        ImagePickerActivity picker = openStarted(ImagePickerActivity.class);

        // The picker, once set up, must itself have asked to start an activity for result; only
        // the existence of that request is checked.
        assertNotNull(shadowOf(picker).getNextStartedActivityForResult());
    }
}
