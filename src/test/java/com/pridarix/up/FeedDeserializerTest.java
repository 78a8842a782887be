/*
 * Parses a three-item feed response through Response's builder and checks that each item's "type"
 * picks its class. "sleep" gives a Sleep with its duration filled, and "app_event" gives an
 * AppPostEvent with its app name. An unknown type gives a null entry.
 */
package com.pridarix.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Social;
import com.pridarix.up.datamodel.feed.AppPostEvent;
import com.pridarix.up.datamodel.feed.Sleep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed deserializer ArmstrongApplication registers picks each Event subclass by "type". */
@RunWith(RobolectricTestRunner.class)
public class FeedDeserializerTest {

    @Test
    public void feedItemsBecomeTheirEventSubclasses() {
        String json = "{\"meta\":{\"code\":200},\"data\":{\"links\":{\"next\":\"/feed?page_token=2\"},\"feed\":["
                + "{\"type\":\"sleep\",\"xid\":\"s1\",\"duration\":28800,\"quality\":87},"
                + "{\"type\":\"app_event\",\"xid\":\"a1\",\"app_name\":\"Runner\"},"
                + "{\"type\":\"unknown_kind\",\"xid\":\"x1\"}]}}";

        // The builder unwraps the meta/data envelope, so .data is the Social holding the feed list
        // and its links.
        Social social = Response.getBuilder(Social.class).createFromJson(json).data;

        // The count stays at three, so the unrecognized item takes a slot in the list rather than
        // being dropped.
        assertEquals(3, social.feed.size());
        assertTrue(social.feed.get(0) instanceof Sleep);
        assertEquals(28800, ((Sleep) social.feed.get(0)).duration);
        assertTrue(social.feed.get(1) instanceof AppPostEvent);
        assertEquals("Runner", social.feed.get(1).app_name);
        // The third slot is null: no subclass is made for "unknown_kind".
        assertNull(social.feed.get(2));
    }
}
