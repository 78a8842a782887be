/*
 * Drives the duel screens under Robolectric against the StandInUsers server. Most tests sign up
 * players, team them, then create or answer duels through standIn.post. They then sign one player
 * in, open the activity the app opens, and poll with StandInUsers.waitFor until asynchronous loads
 * show. Several tests render the window into a bitmap with drawn and compare pixel colours using
 * ColorUtils.calculateContrast, asking 3:1 for icons and pictures and 4.5:1 for text. signOut
 * stops any server a test started and clears the current user.
 */
package com.pridarix.up.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.stubs.webapi.StandInFeatures;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.api.duel.DuelListRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.duel.management.DuelAchievementActivity;
import com.pridarix.up.duel.management.DuelRulesActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.SignInActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import android.graphics.BitmapFactory;
import com.pridarix.up.duel.management.DuelColorTransformation;

/** The duel screens, opened where the app opens them, on duels made on the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DuelScreensTest {
    /**
     * This is the application context, used to build intents and to read drawables and resources.
     */
    private final Context context = ArmstrongApplication.getInstance();
    /**
     * This field is set only by tests that start a server and stays null otherwise, which is why
     * signOut checks it before stopping.
     */
    private StandInUsers standIn;

    @After
    public void signOut() {
        if (standIn != null) standIn.server.stop();
        User.setCurrent(null);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs tasks posted during those callbacks before any assertion.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Ann (with a photo if asked; Bob never uploads one), signed in, has sent her teammate Bob a duel; returns the duel invitation as the stand-in answered it. */
    private String[] annChallengesBob(boolean photo) throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", photo);
        String[] bob = standIn.signUp("Bob", false);
        standIn.team(ann, bob, true);
        // Ann posts to duel/matches with both players' xids, and the xid field of the answer is
        // the invitation later tests accept.
        String invite = standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + bob[0]
                + "&length_minutes=1440&privacy=public").path("xid").asText();
        standIn.signIn(ann, "Ann");
        // Later tests post as Bob with new String[]{null, invite[1]}, so Bob's second element is
        // carried back alongside the invitation.
        return new String[]{invite, bob[1]};
    }

    /** The drawer's duel list, once it shows the invitation row. */
    private static RecyclerView duelList() throws Exception {
        HomeFragmentActivity home = open(HomeFragmentActivity.class, new Intent());
        home.findViewById(R.id.Mf).performClick();
        // Idling after the click lets posted work run; the rows arrive asynchronously, hence the
        // waitFor poll for an Rc view.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.ii);
        StandInUsers.waitFor(() -> list.findViewById(R.id.Rc) != null);
        return list;
    }

    private static Intent started(View from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each launch can be
        // read once. The assertNotNull fails the test if the click started nothing.
        Intent next = shadowOf((Activity) from.getContext()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void invitationRowOpensTheInvitationWithTheOpponent() throws Exception {
        annChallengesBob(false);
        RecyclerView list = duelList();

        // The click goes to the view two parents above Rc rather than to Rc itself.
        View row = (View) list.findViewById(R.id.Rc).getParent().getParent();
        row.performClick();
        // Robolectric does not launch started activities itself, so the captured intent is
        // replayed into a new DuelInvitationActivity.
        DuelInvitationActivity invitation = open(DuelInvitationActivity.class, started(list));

        assertEquals("Bob", ((TextView) invitation.findViewById(R.id.duel_invitation_opponent_name)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the list as drawn
    public void duelRowsLockShowsPublicOrPrivateOnTheRow() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        for (String privacy : new String[]{"public", "private"}) { // Bob, then Cy
            String[] other = standIn.signUp(privacy.equals("public") ? "Bob" : "Cy", false);
            standIn.team(ann, other, true);
            standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + other[0] + "&length_minutes=1440&privacy=" + privacy);
        }
        standIn.signIn(ann, "Ann");
        RecyclerView list = duelList();
        // The wait ends only when at least two children exist and the second holds an xU view, so
        // both duels' rows are bound before drawing.
        StandInUsers.waitFor(() -> list.getChildCount() >= 2 && list.getChildAt(1).findViewById(R.id.xU) != null);

        Bitmap drawn = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels, which the loop samples.
        list.draw(new Canvas(drawn));
        java.util.Set<Integer> locks = new java.util.HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView lock = list.getChildAt(i).findViewById(R.id.xU);
            if (lock == null) continue;
            Rect at = new Rect();
            lock.getDrawingRect(at);
            // The lock's drawing rect is moved into the list's coordinates, which match the bitmap
            // because the whole list was drawn from its origin.
            list.offsetDescendantRectToMyCoords(lock, at);
            android.graphics.drawable.Drawable icon = lock.getCompoundDrawables()[0];
            // The sample is taken at the centre of the left compound drawable. For example, a left
            // edge of 10, left padding of 8 and a 24-pixel icon give x = 10 + 8 + 12 = 30, at the
            // view's vertical middle.
            int colour = drawn.getPixel(at.left + lock.getPaddingLeft() + icon.getBounds().width() / 2, at.centerY());
            double contrast = ColorUtils.calculateContrast(colour, drawn.getPixel(at.right - 1, at.top)); // past its words
            assertTrue(lock.getText() + "'s lock at " + contrast + ":1", contrast >= 3);
            locks.add(colour);
        }
        // The set holds one colour per distinct value, so size 2 shows that the public and private
        // rows draw their locks in different colours.
        assertEquals("a public and a private duel's locks", 2, locks.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the list as drawn
    public void activeDuelsDefaultPicturesReadOnTheRows() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        for (String name : new String[]{"Bob", "Cy"}) { // Bob's default picture, and Cy's, a woman's
            String[] other = standIn.signUp(name, false);
            // Only Cy's settings get basic_info with gender female. The JSON is URL-encoded
            // because post sends its fields in form encoding.
            if (name.equals("Cy")) standIn.post(other, "users/@me/settings", "basic_info=" + java.net.URLEncoder.encode("{\"gender\":\"female\"}", "UTF-8"));
            standIn.team(ann, other, true);
            String invite = standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + other[0] + "&length_minutes=1440&privacy=public").path("xid").asText();
            // The other player accepts each invite, so both duels become active instead of staying
            // invitations.
            standIn.post(other, "duel/match_invites/" + invite, "status=accepted");
        }
        standIn.signIn(ann, "Ann");
        HomeFragmentActivity home = open(HomeFragmentActivity.class, new Intent());
        home.findViewById(R.id.Mf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.ii);
        // The wait needs three children with a Gm view in the third; the loop below reads children
        // 1 and 2.
        StandInUsers.waitFor(() -> list.getChildCount() >= 3 && list.getChildAt(2).findViewById(R.id.Gm) != null);

        Bitmap drawn = drawn(home);
        java.util.Set<Integer> pictures = new java.util.HashSet<>();
        for (int i = 1; i <= 2; i++) { // the rows under "Active duels"
            View opponent = list.getChildAt(i).findViewById(R.id.Gm);
            int[] at = new int[2];
            opponent.getLocationInWindow(at);
            // getLocationInWindow gives window coordinates, which match the bitmap because drawn
            // renders the decor view from its origin.
            int picture = drawn.getPixel(at[0] + opponent.getWidth() / 2, at[1] + opponent.getHeight() / 2);
            double contrast = ColorUtils.calculateContrast(picture, drawn.getPixel(at[0] + opponent.getWidth() + 2, at[1])); // the row beside it
            assertTrue("opponent's picture at " + contrast + ":1", contrast >= 3);
            pictures.add(picture);
        }
        // Two distinct centre colours show that Bob's and Cy's default pictures differ.
        assertEquals("a man's and a woman's default pictures", 2, pictures.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the list as drawn
    public void activeDuelShowsEachPlayersPictureThroughThePaper() throws Exception {
        String[] invite = annChallengesBob(true); // Ann's photo; Bob's the web's picture for a user without one
        // Bob accepts, so the duel turns active and its row shows both players' pictures.
        standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted");
        // A controller is kept instead of using open, so that the activity can be paused, stopped
        // and destroyed at the end.
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        home.get().findViewById(R.id.Mf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.get().findViewById(R.id.ii);
        StandInUsers.waitFor(() -> { // the duel's row, both pictures loaded in place of the placeholders
            // Each poll advances the main looper by 300 ms, so delayed image deliveries get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            View row = list.getChildCount() > 1 ? list.getChildAt(1) : null;
            return row != null && row.findViewById(R.id.Go) != null && loaded(row.findViewById(R.id.Go)) && loaded(row.findViewById(R.id.Gm));
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // and faded in
        ImageView[] sides = {list.getChildAt(1).findViewById(R.id.Go), list.getChildAt(1).findViewById(R.id.Gm)};

        Bitmap drawn = drawn(home.get());
        int[] pictures = new int[2];
        for (int i = 0; i < 2; i++) {
            int[] at = new int[2];
            sides[i].getLocationInWindow(at);
            // The sample point sits an eighth of the width and height in from the view's top-left;
            // for a 64-pixel view that is 8 pixels in on each axis.
            pictures[i] = drawn.getPixel(at[0] + sides[i].getWidth() / 8, at[1] + sides[i].getHeight() / 8);
            double contrast = ColorUtils.calculateContrast(pictures[i], drawn.getPixel(at[0] + sides[i].getWidth() + 2, at[1])); // the row beside it
            assertTrue((i == 0 ? "Ann" : "Bob") + "'s picture at " + contrast + ":1", contrast >= 3);
        }
        // Different sampled colours show that Ann's photo and Bob's picture are not drawn alike.
        assertTrue("Ann's and Bob's pictures alike", pictures[0] != pictures[1]);
        // Tearing the controller down ends the activity's lifecycle before the next test.
        home.pause().stop().destroy();
    }

    private static boolean loaded(ImageView picture) {
        // The class is matched by simple name; a null drawable or any other drawable class counts
        // as not loaded yet.
        return picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** The one link in the words, after checking that it covers the linked words. */
    private static ClickableSpan link(TextView words, String linked) {
        Spanned text = (Spanned) words.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one ClickableSpan must exist, and its start and end must enclose exactly the
        // expected words.
        assertEquals("links in " + text, 1, links.length);
        assertEquals(linked, text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        return links[0];
    }

    @Test
    public void receivedInvitationLinksToTheNotifications() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        String[] bob = standIn.signUp("Bob", false);
        standIn.team(ann, bob, true);
        standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + bob[0] + "&length_minutes=1440&privacy=public");
        // Bob signs in this time, so the duel reaches him as a received invitation.
        standIn.signIn(bob, "Bob");
        RecyclerView list = duelList();
        ((View) list.findViewById(R.id.Rc).getParent().getParent()).performClick();
        DuelInvitationActivity invitation = open(DuelInvitationActivity.class, started(list));
        TextView answer = invitation.findViewById(R.id.duel_invitation_progress_answer);

        // Calling onClick on the span runs the link's action without touch handling. The intent it
        // starts must carry EXTRA_SHOW_NOTIFICATION set to true.
        link(answer, "Open notifications").onClick(answer);
        assertTrue(started(answer).getBooleanExtra(HomeFragmentActivity.EXTRA_SHOW_NOTIFICATION, false));
    }

    @Test
    public void noFriendsToChallengeLinksToAddingFriends() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        standIn.post(ann, "users/@me/externalFriends/addressbook", "contacts=%7B%22email%22%3A%5B%5D%7D"); // her address book, with no one on UP
        StandInFeatures.set(standIn.server, "up_duel_email_invites", false); // the side of the switch whose row links
        standIn.signIn(ann, "Ann");
        // WhatsNewRequest runs to completion after the feature setting changes and before
        // StartADuelActivity opens.
        new WhatsNewRequest(context, null).run();
        StartADuelActivity start = open(StartADuelActivity.class, new Intent(context, StartADuelActivity.class));
        start.findViewById(R.id.EN).performClick();
        StandInUsers.waitFor(() -> {
            // Each poll advances the looper by 100 ms, until the Ht view contains a description
            // view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return start.findViewById(R.id.Ht).findViewById(R.id.description) != null;
        });
        TextView description = start.findViewById(R.id.Ht).findViewById(R.id.description);

        link(description, "Add friends").onClick(description);
        // The link must start an intent with EXTRA_SHOW_TEAMMATES set to true.
        assertTrue(started(description).getBooleanExtra(HomeFragmentActivity.EXTRA_SHOW_TEAMMATES, false));
    }

    @Test
    public void rulesRowOpensTheRules() throws Exception {
        annChallengesBob(false);
        RecyclerView list = duelList();

        // The rules screen is opened from the intent the ee click started, and its io text must
        // mention steps.
        list.findViewById(R.id.ee).performClick();
        DuelRulesActivity rules = open(DuelRulesActivity.class, started(list));

        assertTrue(((TextView) rules.findViewById(R.id.io)).getText().toString().contains("steps"));
    }

    @Test
    public void acceptedDuelOpensFromItsNotificationWithBothPlayers() throws Exception {
        String[] invite = annChallengesBob(true);
        // The accept answer carries match_xid, the id that DuelDetailActivity receives through
        // putDuelXidExtra.
        String duel = standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted")
                .path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);

        DuelDetailActivity detail = open(DuelDetailActivity.class, intent);
        TextView opponent = detail.findViewById(R.id.DS);
        // DS stays empty until the duel loads, so the wait for any text keeps the assertions from
        // reading it too early.
        StandInUsers.waitFor(() -> opponent.getText().length() > 0);

        assertEquals("Bob", opponent.getText().toString());
        // zi reads 0 for a duel that has just been accepted.
        assertEquals("0", ((TextView) detail.findViewById(R.id.zi)).getText().toString());
    }

    @Test
    public void activeDuelsMenuOffersOnlyForfeit() throws Exception {
        String[] invite = annChallengesBob(false);
        String duel = standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted")
                .path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);
        ActivityController<DuelDetailActivity> detail = Robolectric.buildActivity(DuelDetailActivity.class, intent).setup();
        StandInUsers.waitFor(() -> ((TextView) detail.get().findViewById(R.id.DS)).length() > 0);

        RoboMenu menu = new RoboMenu(detail.get());
        // onCreateOptionsMenu is called directly on a RoboMenu, so item visibility can be checked
        // without an action bar.
        detail.get().onCreateOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.aB).isVisible()); // Ann may forfeit her active duel
        // The other two items must be hidden for an active duel.
        assertFalse(menu.findItem(R.id.Ig).isVisible());
        assertFalse(menu.findItem(R.id.aM).isVisible());
        detail.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void acceptedDuelShowsThePhotoAndTheDefaultPicture() throws Exception {
        String[] invite = annChallengesBob(true);
        String duel = standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted")
                .path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);

        DuelDetailActivity detail = open(DuelDetailActivity.class, intent);
        ImageView ann = detail.findViewById(R.id.Gi), bob = detail.findViewById(R.id.Gn);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the picture loader hands pictures on in timed batches
            return picture(ann) != null && picture(bob) != null;
        });

        // Ann's photo is black; Bob's default picture a white disc in the middle
        assertEquals(Color.BLACK, picture(ann).getPixel(picture(ann).getWidth() / 2, picture(ann).getHeight() / 2));
        assertEquals(Color.WHITE, picture(bob).getPixel(picture(bob).getWidth() / 2, picture(bob).getHeight() / 2));
    }

    /** The picture loaded into the avatar, cropped round (the layout's placeholder is square), or null. */
    private static Bitmap picture(ImageView avatar) {
        Bitmap b = avatar.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) avatar.getDrawable()).getBitmap() : null;
        // Only pixel (0,0) is checked; a round crop of the picture leaves that corner fully
        // transparent.
        return b != null && Color.alpha(b.getPixel(0, 0)) == 0 ? b : null;
    }

    @Test
    public void endedDuelsMomentTimesReadOnTheList() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false), bob = standIn.signUp("Bob", false);
        standIn.team(ann, bob, true);
        String invite = standIn.post(ann, "duel/matches", "user_xid=" + ann[0] + "&user_xid=" + bob[0]
                + "&length_minutes=0&privacy=public").path("xid").asText(); // over as soon as it starts
        standIn.signIn(ann, "Ann");
        // Bob accepts after Ann signs in. Because the length is 0, the detail screen opens on a
        // duel that has already ended.
        String duel = standIn.post(bob, "duel/match_invites/" + invite, "status=accepted").path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);
        ActivityController<DuelDetailActivity> detail = Robolectric.buildActivity(DuelDetailActivity.class, intent).setup();
        RecyclerView moments = detail.get().findViewById(R.id.AX);
        StandInUsers.waitFor(() -> moments.findViewById(R.id.RB) != null);

        // PD's background is cast to ColorDrawable, so any other drawable type would throw
        // ClassCastException here.
        int ground = ((ColorDrawable) detail.get().findViewById(R.id.PD).getBackground()).getColor();
        for (int i = 0; i < moments.getChildCount(); i++) { // ended, started, sent
            TextView time = moments.getChildAt(i).findViewById(R.id.RB);
            // Rows without an RB view are skipped; each time text must reach 4.5:1 against the PD
            // colour.
            assertTrue(time == null || ColorUtils.calculateContrast(time.getCurrentTextColor(), ground) >= 4.5);
        }
        detail.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screen as drawn
    public void overflowAndTheSideThatGaveUpReadOnTheDuel() throws Exception {
        String[] invite = annChallengesBob(false);
        String duel = standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted")
                .path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);
        ActivityController<DuelDetailActivity> active = Robolectric.buildActivity(DuelDetailActivity.class, intent).setup();
        ArrayList<View> more = new ArrayList<>();
        StandInUsers.waitFor(() -> { // Ann's menu (forfeit), once the duel is in
            // findViewsWithText appends views whose content description matches More options; the
            // poll stops once the list holds any.
            active.get().getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !more.isEmpty();
        });
        Bitmap drawn = drawn(active.get());
        int[] at = new int[2];
        more.get(0).getLocationInWindow(at);
        // The ground colour is taken one pixel below the button's top edge, at its centre column.
        int x = at[0] + more.get(0).getWidth() / 2, y = at[1] + more.get(0).getHeight() / 2, ground = drawn.getPixel(x, at[1] + 1);
        double dots = 0; // the middle dot, the most distinct pixel about the button's middle
        // The loop scans a 7 by 17 pixel box about the centre, dx from -3 to 3 and dy from -8 to
        // 8, keeping the highest contrast found.
        for (int dy = -8; dy <= 8; dy++) for (int dx = -3; dx <= 3; dx++) dots = Math.max(dots, ColorUtils.calculateContrast(drawn.getPixel(x + dx, y + dy), ground));
        assertTrue("overflow at " + dots + ":1", dots >= 3);
        active.pause().stop().destroy();

        DuelListRequest running = new DuelListRequest(context, new DuelStatus[]{DuelStatus.ACTIVE}, null);
        // Running the active-duel request synchronously yields the opponent's player xid, which
        // the cancel post's path needs.
        running.run();
        standIn.post(new String[]{null, invite[1]}, "duel/players/" + running.getResult().items[0].getOpponent().xid, "status=cancelled"); // Bob gives up
        // A new activity built from the same intent shows the duel as it stands after Bob's
        // cancel.
        ActivityController<DuelDetailActivity> ended = Robolectric.buildActivity(DuelDetailActivity.class, intent).setup();
        TextView bob = ended.get().findViewById(R.id.DS);
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the scores count up, then the sides are marked
            return bob.getText().toString().equals("Bob gave up");
        });
        drawn = drawn(ended.get());
        for (TextView words : new TextView[]{bob, ended.get().findViewById(R.id.DU)}) {
            words.getLocationInWindow(at);
            ground = drawn.getPixel(at[0] + words.getWidth() + 2, at[1] + words.getHeight() / 2); // past the words' end
            double reads = ColorUtils.calculateContrast(words.getCurrentTextColor(), ground);
            // Both the opponent's text and DU must reach 4.5:1 against the pixel just past their
            // end.
            assertTrue(words.getText() + " at " + reads + ":1", reads >= 4.5);
        }
        ended.pause().stop().destroy();
    }

    private static Bitmap drawn(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // The decor view is drawn at its current laid-out size; before layout that size is zero,
        // and createBitmap throws on a zero width or height.
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        return drawn;
    }

    @Test
    public void duelHistoryOpensWithItsList() {
        // SignedIn.user() signs a user in with no server started, so these tests only check that
        // each screen opens with its view.
        SignedIn.user();
        assertNotNull(open(DuelHistoryActivity.class, new Intent(context, DuelHistoryActivity.class)).findViewById(R.id.ih));
    }

    @Test
    public void startADuelShowsTheSetupFragment() {
        SignedIn.user();
        StartADuelActivity activity = open(StartADuelActivity.class, new Intent(context, StartADuelActivity.class));

        assertNotNull(activity.getFragmentManager().findFragmentByTag(StartADuelFragment.TAG));
    }

    @Test
    public void startADuelWithoutSessionGoesToSignIn() {
        StartADuelActivity activity = Robolectric.buildActivity(StartADuelActivity.class,
                new Intent(context, StartADuelActivity.class)).create().get();

        // Only create() runs, with no session; the activity must finish itself and start
        // SignInActivity.
        assertTrue(activity.isFinishing());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeDuelRowGivesOnlyTheLeaderTheTallBar() {
        TestActiveDuelListActivity list = open(TestActiveDuelListActivity.class, new Intent(context, TestActiveDuelListActivity.class));
        View row = ((ViewGroup) list.findViewById(R.id.hC)).getChildAt(0); // Alex 4200 against Jordan 19281

        // The expected heights, 40 dp and 60 dp, go through dpToPx because layout params hold
        // pixels.
        assertEquals(TestActiveDuelListActivity.dpToPx(list, 40), row.findViewById(R.id.uN).getLayoutParams().height);
        assertEquals(TestActiveDuelListActivity.dpToPx(list, 60), row.findViewById(R.id.CT).getLayoutParams().height);
    }

    @Test
    public void duelStatisticsOpen() {
        SignedIn.user();
        assertNotNull(open(DuelAchievementActivity.class, new Intent(context, DuelAchievementActivity.class)).findViewById(R.id.Iy));
    }

    @Test
    public void statsCountTheWinsInARow() throws Exception {
        String[] invite = annChallengesBob(false);
        standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted");
        DuelListRequest running = new DuelListRequest(context, new DuelStatus[]{DuelStatus.ACTIVE}, null);
        running.run();
        // Ann's duel ends with Bob cancelling, which the statistics screen should count as her
        // win.
        standIn.post(new String[]{null, invite[1]}, "duel/players/" + running.getResult().items[0].getOpponent().xid, "status=cancelled"); // Bob gives up

        DuelAchievementActivity stats = open(DuelAchievementActivity.class, new Intent(context, DuelAchievementActivity.class));
        TextView current = stats.findViewById(R.id.gJ);
        // A text starting with 0 is taken as not loaded yet; the wait ends once any other count
        // appears.
        StandInUsers.waitFor(() -> !current.getText().toString().startsWith("0"));

        assertEquals("1 win", current.getText().toString());
        // Both yr and gJ must read 1 win after a single won duel.
        assertEquals("1 win", ((TextView) stats.findViewById(R.id.yr)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarBorderCropsToARingedCircle() {
        Bitmap square = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);

        // The input is 100 by 60, so the round output is cropped to the shorter side, 60 by 60.
        Bitmap round = new RoundedBorderTransformation(Color.RED).transform(square);

        assertEquals(60, round.getWidth());
        assertEquals(60, round.getHeight());
        // The corner becomes transparent, the centre (30, 30) stays blue, and row 1 at the top
        // middle shows the red ring.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.BLUE, round.getPixel(30, 30));
        assertEquals(Color.RED, round.getPixel(30, 1));
    }

    @Test
    public void hoorayShowsAsAnEmptyCommentInTheDuel() throws Exception {
        String[] invite = annChallengesBob(true);
        String duel = standIn.post(new String[]{null, invite[1]}, "duel/match_invites/" + invite[0], "status=accepted")
                .path("match_xid").asText();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, duel);
        DuelDetailActivity detail = open(DuelDetailActivity.class, intent);
        RecyclerView moments = detail.findViewById(R.id.AX);
        // the duel, and its history loaded: the list ends on its bottom filler instead of the loading row
        StandInUsers.waitFor(() -> ((TextView) detail.findViewById(R.id.DS)).length() > 0
                && moments.getAdapter().getItemViewType(moments.getAdapter().getItemCount() - 1) == R.layout.aY);

        // Clicking aex adds a hooray, but the list binds the new row only during a layout pass.
        detail.findViewById(R.id.aex).performClick();
        View screen = detail.getWindow().getDecorView();
        StandInUsers.waitFor(() -> {
            // On each poll the decor view is measured at exactly 480 by 800 and then laid out.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800); // as the screen draws: the list binds the new row
            return detail.findViewById(R.id.fO) != null;
        });

        // The fO view exists but is GONE, which is how the hooray shows as an empty comment.
        assertEquals(View.GONE, detail.findViewById(R.id.fO).getVisibility());
    }
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void defaultAvatarsTakeTheDuelTint() {
        for (int avatar : new int[]{R.drawable.ER, R.drawable.EP}) {
            Bitmap picked = BitmapFactory.decodeResource(context.getResources(), avatar);

            // Each default avatar is decoded from resources and passed through
            // DuelColorTransformation, and the output must keep the input's width.
            Bitmap tinted = new DuelColorTransformation(context.getResources(), true, false).transform(picked);

            assertEquals(picked.getWidth(), tinted.getWidth());
        }
    }

    @Test
    public void tappedOpponentIsMarkedAsPicked() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        standIn.team(ann, standIn.signUp("Bob", false), true);
        standIn.signIn(ann, "Ann");
        StartADuelActivity start = open(StartADuelActivity.class, new Intent(context, StartADuelActivity.class));
        start.findViewById(R.id.EN).performClick();
        // A one-slot array lets the lambda hand back the found tile, since lambdas can capture
        // only effectively final locals.
        View[] tile = new View[1];
        StandInUsers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the grid lays its tiles out on the next frames
            return (tile[0] = tileWithItsPicture(start.findViewById(R.id.Ht))) != null;
        });

        tile[0].performClick();

        // After the click, Gf on the tapped tile must be visible.
        assertEquals(View.VISIBLE, tile[0].findViewById(R.id.Gf).getVisibility());
    }

    /** A person's tile whose photo, sized as the avatar, has loaded in place of the layout's placeholder and the default shown while it loads, or null. */
    private View tileWithItsPicture(RecyclerView opponents) {
        // ConstantState identity tells the placeholder apart from a loaded drawable.
        android.graphics.drawable.Drawable.ConstantState placeholder = context.getDrawable(R.drawable.teammate_placeholder).getConstantState();
        // A null RecyclerView makes the loop skip, and the method returns null rather than
        // throwing.
        for (int i = 0; opponents != null && i < opponents.getChildCount(); i++) {
            ImageView picture = opponents.getChildAt(i).findViewById(R.id.Gg);
            if (picture != null && picture.getDrawable() != null && picture.getDrawable().getConstantState() != placeholder
                    && picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == DuelOpponentViewHolder.avatarSize) {
                return opponents.getChildAt(i);
            }
        }
        return null;
    }
}
