/*
 * Posts dismiss=true to the duel player url built from the xid given at construction and delivers
 * the parsed DuelPlayer. The url and body are built only when isProviderAvailable runs. parseBody
 * turns a non-empty reply into the result.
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
 * Dismisses a duel by posting dismiss=true to the duel player url.
 * RESPONSE DuelPlayer object
*/
public class DuelDismissRequest  extends ArmstrongRequest<DuelPlayer>
{

    /**
     * Placed into the duel player url; fixed after construction.
     */
    final private String        duelXid;
    
    public DuelDismissRequest(Context context, String duel_xid ,
            ArmstrongTask.OnTaskResultListener<DuelPlayer> listener)
    {
        super( context, 0, listener );
        this.duelXid = duel_xid;
    }


    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // Same url form that DuelPlayerRequest reads and DuelSurrenderRequest posts to; only the
        // body differs.
        description = NudgeUrl.getDuelPlayerUrl( this.duelXid );
        JBLog.debug( "ArmstrongTask", "uri = " + description );
        
        
        
        // Built fresh on every call, so configuring twice never doubles the pair; the value is the
        // literal text true.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair("dismiss", "true") );
        
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "POST" );
        apiRequest.setParams( params);
        return true;
    }


    @Override
    protected boolean parseBody( String body )
    {
        // A null or empty body returns false and leaves the result unset; otherwise data is set
        // without a null check.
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
