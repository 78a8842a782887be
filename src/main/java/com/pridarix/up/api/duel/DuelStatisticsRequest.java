/*
 * Reads duel statistics with a GET on a fixed statistics url and delivers the parsed DuelStats. No
 * xid or other input is needed beyond the context and listener. parseBody fills the result from a
 * non-empty reply.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelStats;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Gets duel statistics.
 * RESPONSE DuelStats object
 */


public class DuelStatisticsRequest extends ArmstrongRequest<DuelStats>
{

    /**
     * No parameters are stored; the url depends on nothing passed in.
     */
    public DuelStatisticsRequest(Context context,
            ArmstrongTask.OnTaskResultListener<DuelStats> listener)
    {
        super(context, 0, listener);
    }

    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // The url comes from a helper that takes no arguments.
        description = NudgeUrl.getDuelStatisticsUrl();
        JBLog.debug("ArmstrongTask", "uri = "+description);
        
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return true;
    }
    
    @Override
    protected boolean parseBody(String body)
    {
        // A null or empty body returns false; otherwise data is set as the result without a null
        // check.
        if (body != null && body.length() != 0) {
            Response<DuelStats> resp = Response.getBuilder( DuelStats.class )
                    .createFromJson( body );     
            setResult( resp.data );
            return true;
        } else {
            return false;
        }
    }
}
