/*
 * Deletes a recovery entry by id with an HTTP DELETE, and the raw response body becomes the
 * result. Unlike most requests in this package, the constructor passes the caller's ticketType to
 * the superclass instead of 0.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class RecoveryRequest {
    public static class DeleteRecovery extends ArmstrongRequest<String> {

        private static final String TAG = DeleteRecovery.class.getName();

        String recoveryId;

        public DeleteRecovery(Context c, int ticketType, String id,
                ArmstrongTask.OnTaskResultListener<String> l) {
            super(c, ticketType, l);
            recoveryId = id;
        }

        @Override
        protected boolean isProviderAvailable() {
            // A null or empty id is rejected together with a failed superclass check, before any
            // URL is built.
            if (!super.isProviderAvailable() || recoveryId == null || recoveryId.isEmpty()) {
                return false;
            } else {
                description = NudgeUrl.getRecoveryUrl(recoveryId);
                JBLog.debug(TAG, "feed recovery DELETE uri = " + description.toString());
                apiRequest.setUrl(description);
                apiRequest.setMethod("DELETE");
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            // The body is not parsed. Any non-null body becomes the result as it stands, and a
            // null body still counts as success with no result set.
            if (jsonBody != null)
                setResult(jsonBody);
            return true;
        }

    }
}
