/*
 * Fetches one generic event by its id with a single GET and hands back the parsed event object.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.GenericEvent;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class GenericEventRequest {
    public static class GetGenericEventRequest extends ArmstrongRequest<GenericEvent> {
        private String eventId;

        public GetGenericEventRequest(Context context, String eventId,
                                      OnTaskResultListener<GenericEvent> resultListener) {
            super(context, 0, resultListener);
            this.eventId = eventId;
        }

        /**
         * Runs the superclass check first; only if it passes is the shared apiRequest pointed at
         * the event URL, as a GET with retries disabled.
         */
        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }
            description = NudgeUrl.getGenericEventUrl(eventId);
            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();

            return true;
        }

        /**
         * Reports success for every body it reaches and sets the response's data field as the
         * result without checking for an error response.
         */
        @Override
        protected boolean parseBody(String response) {
            Response<GenericEvent> result = Response.getBuilder(GenericEvent.class).createFromJson(response);
            setResult(result.data);
            return true;
        }
    }
}
