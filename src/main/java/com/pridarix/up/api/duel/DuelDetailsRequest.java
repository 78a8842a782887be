package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.ArmstrongRequest;
import com.pridarix.up.api.ArmstrongTask;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelDetails;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Fetches one duel's scores and comments by duel xid with a GET.
 */
public class DuelDetailsRequest extends ArmstrongRequest<DuelDetails> {
    private final String duelXid;

    public DuelDetailsRequest(Context ctx, String duelXid, ArmstrongTask.OnTaskResultListener<DuelDetails> listener) {
        // Context.MODE_PRIVATE is 0, the same value DuelOpponentsRequest passes here.
        super(ctx, Context.MODE_PRIVATE, listener);
        this.duelXid = duelXid;
    }

    @Override
    protected boolean prepare() {
        // The result of super.prepare() is ignored, so this prepare always reports success.
        super.prepare();

        url = NudgeUrl.getDuelDetailsUrl(duelXid);
        JBLog.debug("ArmstrongTask", "uri = " + url.toString());

        request.setUrl(url);
        request.setMethod("GET");
        request.build();
        return true;
    }

    @Override
    protected boolean parseResponse(String response) {
        // A null or empty body reports failure and leaves the result unset.
        if (response != null && response.length() != 0) {
            Response<DuelDetails> res = (Response<DuelDetails>) Response.getBuilder(DuelDetails.class).parse(response);
            setResult(res.data);
            return true;

        } else {
            return false;
        }
    }
}
