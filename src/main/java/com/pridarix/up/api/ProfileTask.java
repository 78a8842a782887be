/*
 * Fetches one user's profile with a GET to a URL built from the user id, and returns the Profile
 * from the response data. The shorter constructor passes true for includeDetails. That flag is
 * stored in a field, but the URL is built from userId alone.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Profile;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class ProfileTask {

    public static class GetUserProfile extends ArmstrongRequest<Profile> {
        private final boolean includeDetails;
        private final String userId;
        /**
         * Gives the superclass ticket type 0 and keeps the listener that will receive the Profile.
         */
        public GetUserProfile(Context ctx, String userId, boolean includeDetails, ArmstrongTask.OnTaskResultListener<Profile> l) {
            super(ctx, 0, l);
            this.userId = userId;
            this.includeDetails = includeDetails;
        }

        public GetUserProfile(Context ctx, String userId, ArmstrongTask.OnTaskResultListener<Profile> l) {
            this(ctx, userId, true, l);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() ) {
                return false;
            } else {
                // The URL depends only on userId, so two requests for the same user hit the same
                // address whatever includeDetails holds.
                description = NudgeUrl.getProfileUrl(userId);
                apiRequest.setUrl(description);
                apiRequest.setMethod("GET");
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Profile> r = Response.getBuilder(Profile.class).createFromJson(jsonBody);
            // A response that cannot be built, or that has no data object, counts as failure and
            // sets no result.
            if (r == null || r.data == null) {
                return false;
            }
            setResult(r.data);
            return true;
        }
    }
}
