/*
 * Reads one duel with a GET on the duel match url and delivers the parsed Duel. The xid given at
 * construction is the only input. Unlike the other readers, parseBody also changes the parsed
 * object before handing it on.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Gets a duel by its xid; the players of the returned duel are sorted
 * before the result is delivered.
*/
public class DuelRequest extends ArmstrongRequest<Duel>
{
    
    /**
     * Duel xid used only to build the match url.
     */
    final private String duelXid;
    
    public DuelRequest(Context context, final String duel_xid , 
            ArmstrongTask.OnTaskResultListener<Duel> listener)
    {
        super( context, 0, listener );
        this.duelXid = duel_xid;
    }
    
    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // description keeps the url so the debug line and setUrl share it.
        description = NudgeUrl.getDuelMatchUrl( this.duelXid );
        JBLog.debug("ArmstrongTask", "uri = "+description);
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "GET" );
        return true;
    }

    @Override
    protected boolean parseBody( String body )
    {
        // A null or empty body returns false and no result is set.
        if( body != null && body.length() != 0 )
        {
            Response<Duel> resp = Response.getBuilder( Duel.class )
                    .createFromJson( body );
            
            // Sorting only when data exists avoids a NullPointerException; sorting happens before
            // setResult, so the result already holds the sorted players.
            if(resp.data != null) {               
                resp.data.sortPlayers();
            }
            
            // A null data is still set as the result, and true is returned.
            setResult( resp.data );

            return true;
        }
        
        return false;
    }
}
