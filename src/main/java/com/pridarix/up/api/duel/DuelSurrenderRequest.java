/*
 * Posts status=cancelled to the duel player url built from the xid given at construction and
 * delivers the parsed DuelPlayer. The url and the single-pair body are built in
 * isProviderAvailable. parseBody fills the result from a non-empty reply.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Leaves a match by posting status = cancelled to the player url.
 * RESPONSE DuelPlayer object
 */
public class DuelSurrenderRequest  extends ArmstrongRequest<DuelPlayer>
{
    /**
     * Player xid placed into the duel player url; fixed at construction.
     */
    final private String        playerXid;
    public DuelSurrenderRequest(Context context, String player_xid ,
            ArmstrongTask.OnTaskResultListener<DuelPlayer> listener)
    {
        super( context, 0, listener );
        this.playerXid = player_xid;
    }

    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // Same url form that DuelPlayerRequest reads and DuelDismissRequest posts to; only the
        // body differs.
        description = NudgeUrl.getDuelPlayerUrl( this.playerXid );
        JBLog.debug("ArmstrongTask", "uri = "+description.toString());
        
        // Built fresh on every call, with one pair whose value is the literal text cancelled.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair("status", "cancelled") );
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "POST" );
        apiRequest.setParams( params);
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
