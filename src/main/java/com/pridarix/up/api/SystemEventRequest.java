/*
 * Sends stored analytics events to the server in one POST and deletes them once the server
 * replies. isProviderAvailable selects the events, stamps them with this request's id and marks
 * them in flight; parseBody deletes them; onDone logs how many are left. The static helpers
 * enqueue either a fresh batch or, for each pending request id, a request that resends that batch.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.HashMap;
import java.util.Map;

public class SystemEventRequest extends ArmstrongRequest<Boolean> {

    private static final String TAG = "SystemEventRequest";

    private final String selection;
    private final String[] selectionArgs;
    private final String order = "time_started ASC";

    private AnalyticsEvent[] events = new AnalyticsEvent[0];

    public SystemEventRequest(Context context, int syncState) {
        super(context, syncState, null);  // don't forward result to listener
        // Matches events whose sync_state has bit 0x1 set; the syncState argument goes to the base
        // request, not into this filter.
        selection = "sync_state & ? != 0";
        selectionArgs = new String[] {Integer.toString(1)};
    }

    public SystemEventRequest(Context context, String requestId) {
        super(context, requestId, null);  // don't forward result to listener
        // Matches only events already stamped with the given request id, so an earlier batch is
        // sent again.
        selection = "request_id = ?";
        selectionArgs = new String[] {requestId};
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable()) {
            return false;
        }

        // All selected events are claimed in one transaction: each gets this request_id and has
        // bit 0x1 swapped for 0x2, so 0x1 becomes 0x2 and the event no longer matches the
        // sync_state filter.
        AnalyticsEvent.beginTransaction();
        try {
            events = AnalyticsEvent.queryEvents(selection, selectionArgs, order);
            // With nothing to send, the request stops here and no URL is set.
            if (events == null || events.length == 0) {
                JBLog.error(TAG, "No SYSTEM events found");
                return false;
            }
            for(AnalyticsEvent event : events) {
                event.request_id = requestId;
                event.sync_state &= ~0x1;
                event.sync_state |= 0x2;
                event.update();
            }
            AnalyticsEvent.setTransactionSuccessful();
        }
        finally {
            AnalyticsEvent.endTransaction();
        }

        JBLog.info(TAG, String.format("Posting %d events ...", events.length));

        Map<String, String> body = new HashMap<String, String>();
        // All events go as one JSON array in the events form field, sent once with retry off.
        body.put("events", Builder.generateJson(events));

        description = NudgeUrl.getEventsUrl();
        apiRequest.withUrl(description).withMethod("POST").withFormFields(body).disableRetry();

        return true;
    }

    @Override
    protected boolean parseBody(String body) {
        JBLog.info(TAG, String.format(" %d events posted successfully", events.length));

        AnalyticsEvent.beginTransaction();
        try {
            // Only the events selected for this request are deleted, all in one transaction.
            for (AnalyticsEvent event : events) {
                event.delete();
            }
            AnalyticsEvent.setTransactionSuccessful();
        }
        finally {
            AnalyticsEvent.endTransaction();
        }

        // Clear the array of posted events
        events = new AnalyticsEvent[0];

        setResult(true);
        return true;
    }

    @Override
    protected void onDone() {
        // Logs how many events are still held: zero after a successful parseBody, otherwise the
        // claimed events that were not deleted, which keep their request_id.
        JBLog.error(TAG, String.format("%d events not posted", events.length));
        super.onDone();
    }

    public static void postEvents(Context context, int syncState) {
        new SystemEventRequest(context, syncState).enqueue();
    }

    public static void postPendingRequests(Context context) {
        // Does nothing when there are no pending ids; otherwise it enqueues one request per id.
        String[] requestIds = AnalyticsEvent.queryPendingRequests();
        if (requestIds == null || requestIds.length == 0) {
            return;
        }

        for (String id : requestIds) {
            JBLog.debug(TAG, "SystemEventRequest >>> Posting pending request: " + id);
            new SystemEventRequest(context, id).enqueue();
        }
    }

}
