package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelOpponents;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Fetches the list of possible duel opponents with a GET and delivers the parsed DuelOpponents to
 * the listener.
 */
public class DuelOpponentsRequest extends ArmstrongRequest<DuelOpponents> {

    public DuelOpponentsRequest(Context ctx, ArmstrongTask.OnTaskResultListener<DuelOpponents> listener) {
        super(ctx, 0, listener);
    }

    @Override
    protected boolean prepare() {
        boolean prepared = super.prepare();

        // The url is fetched fresh on every prepare, after super.prepare() has run.
        url = NudgeUrl.getDuelOpponentsUrl();
        JBLog.debug("ArmstrongTask", "duel opponents uri = " + url);
        
        request.setUrl(url);
        request.setMethod("GET");
        request.build();
        return prepared;
    }

    @Override
    protected boolean parseResponse(String response) {
        // A null or empty body reports failure and sets no result.
        if (response != null && response.length() != 0) {
            Response<DuelOpponents> res = (Response<DuelOpponents>) Response.getBuilder(DuelOpponents.class).parse(response);
            setResult(res.data);
            return true;

        } else {
            return false;
        }
    }
}
