/*
 * Checks that AnalyticsEvent saves land in the table opened by AnalyticsDatabase.open. Both tests
 * open the database, call AnalyticsEvent.init with a build number and version, and set the output
 * flags. They then poll AnalyticsTable by label for up to 100 × 50 ms, because the write happens
 * on the analytics thread. The logging flags are static and persist between tests, so the second
 * test turns its extra flag off again.
 */
package com.pridarix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.datamodel.AnalyticsTable;
import com.pridarix.up.datamodel.SystemEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class AnalyticsDatabaseTest {

    @Test
    public void storesAnEventWithItsUserAndData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsDatabase.open(context);
        AnalyticsEvent.init(context, false, 52653, "4.29.0");
        AnalyticsEvent.setUserXid("user-1");
        AnalyticsEvent.logToPridarixServer = true;

        AnalyticsEvent event = new AnalyticsEvent("band_sync");
        event.addData("records", 12);
        assertTrue(event.save());

        AnalyticsEvent[] stored = new AnalyticsEvent[0];
        for (int i = 0; i < 100 && stored.length == 0; i++) {
            Thread.sleep(50); // save() writes on the analytics thread
            stored = AnalyticsTable.queryEvents("label = ?", new String[]{"band_sync"}, null);
        }
        assertEquals(1, stored.length);
        assertEquals("user-1", stored[0].user.xid);
        // A new event waits for upload, so it is stored as EventNeedsSync. Data come back as
        // strings, so 12 reads "12", and the version passed to init appears as appversion.
        assertEquals(AnalyticsEvent.EventNeedsSync, stored[0].sync_state);
        assertEquals("12", stored[0].getData().get("records"));
        assertEquals("4.29.0", stored[0].getData().get("appversion"));
    }

    @Test
    public void anEventWithAMissingValueIsStillSentToFabric() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsDatabase.open(context);
        AnalyticsEvent.init(context, false, 52653, "4.29.0");
        AnalyticsEvent.logToFabricAnswers = true; // as the served configuration has it
        AnalyticsEvent.logToPridarixServer = true;

        // What OnDemandHeartRateActivity.reportResult sends for a request that fails before any progress: no history.
        SystemEvent.getOdhrRequestData(false, 0, 0, 0, "failure", 0, null);

        AnalyticsEvent[] stored = new AnalyticsEvent[0];
        for (int i = 0; i < 100 && stored.length == 0; i++) {
            Thread.sleep(50); // Fabric first, then the store, on the analytics thread
            stored = AnalyticsTable.queryEvents("label = ?", new String[]{"android.heart_health.on_demand_request"}, null);
        }
        // Reset before asserting, so a failed count does not leave the flag on for later tests.
        AnalyticsEvent.logToFabricAnswers = false;
        assertEquals(1, stored.length);
    }
}
