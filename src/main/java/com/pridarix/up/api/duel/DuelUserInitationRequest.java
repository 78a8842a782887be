/*
 * Posts to the duel user url of the xid given at construction and delivers the parsed DuelUser.
 * The POST carries no body pairs. parseBody fills the result from a non-empty reply.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelUser;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Posts to the duel user url of the given user xid to set up the duel user.
 * RESPONSE DuelUser object
 * */
public class DuelUserInitationRequest extends ArmstrongRequest<DuelUser>
{
    /**
     * User xid used only to build the url.
     */
    final private String        userXid;
    public DuelUserInitationRequest(Context context, String user_xid,   ArmstrongTask.OnTaskResultListener<DuelUser> listener) 
    {
        super( context, 0, listener );
        this.userXid = user_xid;
    }

    @Override
    protected boolean isProviderAvailable()
    {
                
        super.isProviderAvailable();

        // The url goes straight to apiRequest, and description is not set here, unlike the other
        // requests.
        apiRequest.setUrl( NudgeUrl.getDuelUserUrl( this.userXid ) );
        // POST with no setParams call, so only the url identifies what is set up.
        apiRequest.setMethod( "POST" );
        return true;
    }   

    @Override
    protected boolean parseBody( String body )
    {
        JBLog.debug( "ArmstrongTask", "commit" );
        // A null or empty body returns false; otherwise the reply is read as one DuelUser and its
        // data becomes the result.
        if( body != null && body.length() != 0 )
        {
            Response<DuelUser> resp = Response.getBuilder( DuelUser.class ).createFromJson( body );
            setResult( resp.data );
            return true;
        }
        else
        {
            return false;
        }            
    }
}
