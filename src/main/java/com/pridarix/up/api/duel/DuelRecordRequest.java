/*
 * Reads one duel record with a GET on the duel record url and delivers the parsed DuelRecord. The
 * xid given at construction is the only input. isProviderAvailable builds the request, and
 * parseBody fills the result from a non-empty reply.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelRecord;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Gets a duel record by its xid.
 * RESPONSE A DuelRecord
*/

public class DuelRecordRequest  extends ArmstrongRequest<DuelRecord>
{

    /**
     * Record xid used only in the url.
     */
    final private String recordXid;

    public DuelRecordRequest(Context context, final String record_xid, 
            ArmstrongTask.OnTaskResultListener<DuelRecord> listener)
    {
        super( context, 0, listener );
        this.recordXid = record_xid;

    }
    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // description keeps the url so the debug line and setUrl use the same text.
        description = NudgeUrl.getDuelRecordUrl( this.recordXid );
        JBLog.debug("ArmstrongTask", "uri = "+description.toString());
        
        
        apiRequest.setUrl( description );
        apiRequest.setMethod( "GET" );
        return true;
    }

    @Override
    protected boolean parseBody( String body )
    {
        // A null or empty body returns false; otherwise the data field becomes the result, even if
        // null.
        if( body != null && body.length() != 0 )
        {
            Response<DuelRecord> resp = Response.getBuilder( DuelRecord.class )
                    .createFromJson( body );
            setResult( resp.data );
            return true;
        }
        return false;
    }

}
