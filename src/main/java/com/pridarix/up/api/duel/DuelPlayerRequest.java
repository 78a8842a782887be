/*
 * Reads one duel player with a GET on the duel player url and delivers the parsed DuelPlayer. The
 * xid passed at construction is the only input. The same url form is the target of the dismiss and
 * surrender posts.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Gets a duel player by its xid.
*/
public class DuelPlayerRequest  extends ArmstrongRequest<DuelPlayer>
{
    /**
     * Player xid used only to build the url; fixed at construction.
     */
    final private String  playerXid;
   
    public DuelPlayerRequest(Context context, final String player_xid,
            ArmstrongTask.OnTaskResultListener<DuelPlayer> listener)
    {
        super( context, 0, listener);

        this.playerXid = player_xid;
        
    }
    
    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();

        // GET here; DuelDismissRequest and DuelSurrenderRequest POST to this url form with a body.
        description = NudgeUrl.getDuelPlayerUrl( playerXid );
        JBLog.debug("ArmstrongTask", "uri = "+description.toString());
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "GET" );
        
        return true;
    }
    @Override
    protected boolean parseBody( String body )
    {
        // A null or empty body returns false; otherwise data is set as the result without a null
        // check.
        if( body != null && body.length() != 0 )
        {
            Response<DuelPlayer> resp = Response.getBuilder( DuelPlayer.class )
                    .createFromJson( body );
            setResult( resp.data );
            return true;
        }
        return false;
    }

}
