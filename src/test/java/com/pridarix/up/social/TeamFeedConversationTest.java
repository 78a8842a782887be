/*
 * Drives a path from the home screen's feed to a conversation screen against a server that
 * StandInUsers.signUp() starts before each test and stop() ends after it. The test submits a
 * comment through the feed's listener and polls the user's feed over HTTP until an item with that
 * message appears. It then opens ConversationActivity on that item's xid and waits for the title
 * to show the same text. waitFor is the shared polling helper: between checks it drains the main
 * looper, so queued UI work runs while requests finish on worker threads.
 */
package com.pridarix.up.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.listviewitem.FeedListeners;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** A comment typed on the teammates' feed reaches the web API stand-in and opens as a conversation. */
@RunWith(RobolectricTestRunner.class)
public class TeamFeedConversationTest {

    /**
     * Robolectric's application context, used as the Context that addresses the conversation
     * Intent.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers standIn;
    private User me;

    /**
     * Each test signs up a fresh user, and me keeps its token for authorised reads.
     */
    @Before
    public void signUpOnTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        me = standIn.user;
    }

    @After
    public void stopTheStandIn() {
        standIn.stop();
    }

    /** The user's own feed as the stand-in serves it. */
    private JsonNode myFeed() throws Exception {
        // Reads the feed straight from the server with the user's token in the x-nudge-token
        // header, so the check does not depend on what the app displays; path() yields a missing
        // node rather than null, so a reply without data.feed iterates as empty.
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.server.apiRoot() + "users/@me/feed").openConnection();
        c.setRequestProperty("x-nudge-token", me.token);
        return new ObjectMapper().readTree(c.getInputStream()).path("data").path("feed");
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls until done holds or 15 seconds (15,000,000,000 ns) pass, idling the main looper
        // and sleeping 50 ms each round; the final assertion fails the test on timeout.
        long end = System.nanoTime() + 15_000_000_000L; // requests run on worker threads
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static HomeFragmentActivity openHome(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling afterwards runs
        // messages queued during that.
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void commentOnTheTeamFeedIsPostedAndOpensAsAConversation() throws Exception {
        HomeFragmentActivity home = openHome(new Intent());
        FeedFragment feed = null;
        // If more than one FeedFragment is attached, the last one found is used.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof FeedFragment) {
                feed = (FeedFragment) f;
            }
        }
        // The comment dialog's listener, as FeedFragment builds it
        new FeedListeners.FeedListenersImpl(feed, null).onCommentSubmitted("Walk at noon?", Collections.<String>emptyList(), null);
        JsonNode[] posted = new JsonNode[1];
        // An exception from the HTTP read counts as not yet done, so a failed request is retried
        // until the deadline.
        waitFor(() -> {
            try {
                for (JsonNode item : myFeed()) {
                    if ("Walk at noon?".equals(item.path("message").asText())) {
                        posted[0] = item;
                    }
                }
                return posted[0] != null;
            } catch (Exception e) {
                return false;
            }
        });

        // The posted item's xid is the extra ConversationActivity receives to identify it.
        Intent open = new Intent(app, ConversationActivity.class).putExtra(AbstractDetailActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, posted[0].path("xid").asText());
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        TextView title = (TextView) conversation.findViewById(com.pridarix.up.R.id.kO);
        // The title fills in asynchronously, so the test polls it rather than reading it once.
        waitFor(() -> "Walk at noon?".equals(title.getText().toString()));
        assertFalse(conversation.isFinishing());
    }
}
