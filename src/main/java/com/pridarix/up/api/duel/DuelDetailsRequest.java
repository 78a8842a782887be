/*
 * Fetches the scores and comments of one duel, named by the xid given at construction, as a
 * DuelDetails result. Each time isProviderAvailable runs, it builds the URL from that xid and sets
 * it on the inherited apiRequest as a GET. parseBody unwraps the JSON Response envelope and stores
 * its data.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelDetails;
import com.pridarix.up.utils.NudgeUrl;

public class DuelDetailsRequest extends ArmstrongRequest<DuelDetails> {
    /**
     * Set once in the constructor and read only when the URL is built.
     */
    private final String duelXid;

    public DuelDetailsRequest(Context ctx, String duelXid, ArmstrongTask.OnTaskResultListener<DuelDetails> listener) {
        super(ctx, Context.MODE_PRIVATE, listener);
        this.duelXid = duelXid;
    }

    @Override
    protected boolean isProviderAvailable() {
        // The result of super.isProviderAvailable() is ignored, so this always reports success.
        super.isProviderAvailable();

        description = NudgeUrl.getDuelDetailsUrl(duelXid);
        JBLog.debug("ArmstrongTask", "uri = " + description.toString());

        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return true;
    }

    @Override
    protected boolean parseBody(String response) {
        // A null or empty body yields false and leaves the result unset.
        if (response != null && response.length() != 0) {
            Response<DuelDetails> res = Response.getBuilder(DuelDetails.class).createFromJson(response);
            setResult(res.data);
            return true;

        } else {
            return false;
        }
    }
}
