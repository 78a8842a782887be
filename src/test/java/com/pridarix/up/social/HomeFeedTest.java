package com.pridarix.up.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.SignedIn;
import com.pridarix.up.api.ApiTestServer;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.duel.TeamPagerFragment;
import com.pridarix.up.duel.management.DuelManagementFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The hub's home feed, duels and team screens attach in HomeFragmentActivity and load the feed. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private ApiTestServer server;

    @Before
    public void signIn() {
        SignedIn.user();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        User.setCurrent(null);
    }

    /** A local server answers every request with this envelope; the app's custom endpoint points at it. */
    private void serve(final String envelope) throws Exception {
        server = new ApiTestServer(200, envelope);
    }

    private static HomeFragmentActivity openHome(Intent intent) {
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static FeedFragment userFeed(HomeFragmentActivity home) {
        InspireFragment inspire = (InspireFragment) home.getFragmentManager().findFragmentByTag("inspire");
        assertNotNull(inspire);
        assertTrue(inspire.isAdded());
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof FeedFragment && ((FeedFragment) f).getFeedType() == FeedRecyclerView.TYPE_USER) {
                return (FeedFragment) f;
            }
        }
        throw new AssertionError("no user feed attached");
    }

    @Test
    public void homeFeedFragmentsAttachUnderTheInspireTab() {
        FeedFragment feed = userFeed(openHome(new Intent()));

        assertTrue(feed.isAdded());
        FeedRecyclerView list = feed.getRecyclerView();
        assertNotNull(list.getParent());
        // spacer and insight header come first
        assertEquals(FeedRecyclerViewAdapter.TYPE_SPACER, feed.getAdapter().getItem(0).getType());
        assertEquals(FeedRecyclerViewAdapter.TYPE_HEADER, feed.getAdapter().getItem(1).getType());
    }

    @Test
    public void userFeedPageAddsEventRowsAndTracksUnreadItems() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        serve("{\"meta\":{\"code\":200},\"data\":{\"links\":{\"next\":\"/nudge/api/users/@me/social?before=1\"},"
                + "\"feed\":[{\"type\":\"sleep\",\"xid\":\"ev-1\",\"activity_xid\":\"act-1\",\"time_created\":" + now
                + ",\"time_updated\":" + now + ",\"tz\":\"UTC\"}]}}");
        FeedFragment feed = userFeed(openHome(new Intent()));
        FeedRecyclerView list = feed.getRecyclerView();

        for (int i = 0; i < 100 && feed.getAdapter().getDataCount() < 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(FeedRecyclerViewAdapter.TYPE_EVENT, feed.getAdapter().getItem(2).getType());
        assertFalse(list.isFeedRead("ev-1"));
        assertEquals(1, list.getUnreadFeedCount());
        list.markFeedRead("ev-1");
        assertTrue(list.isFeedRead("ev-1"));
        assertEquals(0, list.getUnreadFeedCount());
    }

    @Test
    public void duelsOpenInTheHubFromTheDuelsIntent() {
        Intent intent = new Intent().putExtra(HomeFragmentActivity.EXTRA_SHOW_DUELS, true);
        HomeFragmentActivity home = openHome(intent);

        boolean attached = false;
        for (Fragment f : home.getFragmentManager().getFragments()) {
            attached |= f instanceof DuelManagementFragment && f.isAdded() && f.getView() != null;
        }
        assertTrue(attached);
    }

    @Test
    public void teamOpensInTheHubFromTheTeammatesIntent() {
        Intent intent = new Intent().putExtra(HomeFragmentActivity.EXTRA_SHOW_TEAMMATES, true);
        HomeFragmentActivity home = openHome(intent);

        boolean attached = false;
        for (Fragment f : home.getFragmentManager().getFragments()) {
            attached |= f instanceof TeamPagerFragment && f.isAdded() && f.getView() != null;
        }
        assertTrue(attached);
    }
}
