/*
 * Fetches a user's wellness data from the server with a single GET request that is not retried,
 * and passes the parsed data on as the task result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Wellness;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class WellnessRequest {


    /**
     * The URL is built from the user xid in isProviderAvailable, and the reply is handled in
     * parseBody.
     */
    public static class GetWellnessRequest extends ArmstrongRequest<Wellness> {
        private String userXid;

        public GetWellnessRequest(Context context,
                String userXid,
                ArmstrongTask.OnTaskResultListener<Wellness> taskListener) {
            super(context, 0, taskListener);
            this.userXid = userXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;

            description = NudgeUrl.getWellnessCommunicationUrl(userXid);

            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String responseBody) {
            // Only a response that fails to parse as a whole counts as failure.
            Response<Wellness> response = Response.getBuilder(Wellness.class).createFromJson(responseBody);
            if (response == null)
                return false;

            // The parsed data, null included, becomes the result, and parsing reports
            // success once the body is parsed.
            setResult(response.data);

            return true;
        }
    }
}
