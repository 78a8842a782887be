/*
 * Builds a GET request for the list of duel opponents and turns the response body into a
 * DuelOpponents result. isProviderAvailable fills the inherited apiRequest with the URL and
 * method, and parseBody unwraps the data of the JSON Response envelope.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.datamodel.duel.DuelOpponents;
import com.pridarix.up.utils.NudgeUrl;

public class DuelOpponentsRequest extends ArmstrongRequest<DuelOpponents> {

    public DuelOpponentsRequest(Context ctx, ArmstrongTask.OnTaskResultListener<DuelOpponents> listener) {
        super(ctx, 0, listener);
    }

    @Override
    protected boolean isProviderAvailable() {
        // The base check runs first, and its answer is returned unchanged after the URL and method
        // have been set.
        boolean prepared = super.isProviderAvailable();

        // The url is fetched fresh on every call, after super.isProviderAvailable() has run.
        description = NudgeUrl.getDuelOpponentsUrl();
        JBLog.debug("ArmstrongTask", "duel opponents uri = " + description);
        
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return prepared;
    }

    @Override
    protected boolean parseBody(String response) {
        // A null or empty body returns false and sets no result.
        if (response != null && response.length() != 0) {
            Response<DuelOpponents> res = Response.getBuilder(DuelOpponents.class).createFromJson(response);
            setResult(res.data);
            return true;

        } else {
            return false;
        }
    }
}
