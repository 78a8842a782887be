/*
 * Reads the history of one match with a GET on the match history url and delivers the parsed
 * DuelHistory. The xid given at construction is the only input. isProviderAvailable builds the url
 * from it, and parseBody fills the result from a non-empty body.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelHistory;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Returns history data for a match.
 * RESPONSE A DuelHistory
*/
public class DuelHistoryRequest  extends ArmstrongRequest<DuelHistory>
{
    /**
     * Match history xid, used only to build the url.
     */
    final private String  historyXid;

    
    public DuelHistoryRequest(Context context, final String history_xid,
            ArmstrongTask.OnTaskResultListener<DuelHistory> listener)
    {
        super( context, 0, listener );
        this.historyXid  = history_xid;
        
    }

    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // description holds the url so the log line and setUrl share the same text.
        description = NudgeUrl.getDuelMatchHistoryUrl( this.historyXid );
        JBLog.debug( "ArmstrongTask", "uri = " + description );
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "GET" );
        return true;
    }

    @Override
    protected boolean parseBody( String body )
    {
        // A null or empty body returns false; otherwise the data field becomes the result, even
        // when it is null.
        if( body != null && body.length() != 0 )
        {
            Response<DuelHistory> resp = Response.getBuilder( DuelHistory.class )
                    .createFromJson( body );
            setResult( resp.data );
            return true;
        }
        return false;    }

}
