/*
 * Fetches one body event by id with a GET on the body event URL and hands the data part of the
 * parsed response to the listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class BodyEventRequest {
    public static class GetBodyEventRequest extends ArmstrongRequest<BodyEvent> {

        /**
         * Set once in the constructor and used only to build the request URL.
         */
        private String eventId;

        public GetBodyEventRequest(Context context, String eventId,
                ArmstrongTask.OnTaskResultListener<BodyEvent> onResultListener) {
            super(context, 0, onResultListener);
            this.eventId = eventId;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getBodyEventUrl(eventId);

            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String jsonString) {
            // The data field goes to setResult as is, and success is reported without checking its
            // content.
            Response<BodyEvent> response = Response.getBuilder(BodyEvent.class).createFromJson(
                    jsonString);
            BodyEvent data = response.data;
            setResult(data);
            return true;
        }
    }

}
