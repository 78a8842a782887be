/*
 * Builds a GET for a match list in one of two ways, chosen in isProviderAvailable: a non-null path
 * wins over the user, status and limit fields. Three constructors feed these fields; the path and
 * statuses-only forms delegate to the main one with nulls. toStatusStrings turns the status array
 * into the strings given to the url helper, and parseBody reads the reply as one DuelListResponse.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelListResponse;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/*
Fetches duels for a user, optionally filtered by status and limited in count.
When a path is given instead, it is appended to the API root and fetched as is.
Statuses are sent in lower case.
*/
public class DuelListRequest extends ArmstrongRequest<DuelListResponse>
{
    /**
     * Null when built through the path or statuses-only constructor.
     */
    final private String        userXid;

    /**
     * Boxed so that a missing limit can be passed on as null.
     */
    private final Integer       limit;
    
    private final DuelStatus[]  statuses;
    
    /**
     * Not final, because it can only be set after the delegated constructor; null means the user
     * matches url is built instead.
     */
    private String              path = null;
        
    public DuelListRequest(Context context, String user_xid, DuelStatus[] statusList, 
            Integer limit, ArmstrongTask.OnTaskResultListener<DuelListResponse> listener) 
    {
        super(context, 0, listener);
        this.userXid = user_xid;
        this.statuses = statusList;
        this.limit = limit;
    }
    
    public DuelListRequest(Context context, String path, ArmstrongTask.OnTaskResultListener<DuelListResponse> listener) 
    {
        this(context, null, null, null, listener);
        // Assigned after this(...), which Java requires to come first, so the delegated call
        // cannot overwrite it.
        this.path = path;
    }
    
    /**
     * User xid and limit stay null here; only the statuses shape the url.
     */
    public DuelListRequest(Context context, DuelStatus[] statusList, 
            ArmstrongTask.OnTaskResultListener<DuelListResponse> listener) 
    {
        this(context, null, statusList, null, listener);
    }
    
    @Override
    protected boolean isProviderAvailable()
    {      
        super.isProviderAvailable();
        
        if (path != null) {
            // Plain concatenation with no separator added, so path must fit the exact ending of
            // the root.
            description = NudgeUrl.getApiRoot() + path;
        } else {
            // Null userXid, statuses or limit are passed on unchanged.
            description = NudgeUrl.getUserMatchesUrl(this.userXid, 
                    toStatusStrings(this.statuses), this.limit);
        }
        
        JBLog.debug("ArmstrongTask", "uri = "+description);
        
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return true;
    }

    @Override
    protected boolean parseBody(String body)
    {
        if (body != null && body.length() != 0) {
            Response<DuelListResponse> resp = Response.getBuilder( DuelListResponse.class )
                    .createFromJson( body );
            setResult( resp.data );
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Maps null to null and otherwise keeps the length; example: two statuses whose toString gives
     * "Active" and "Won" become ["active", "won"], and an empty array stays empty. A null element
     * throws a NullPointerException.
     */
    private String[] toStatusStrings(DuelStatus[] statuses) {
        String[] outStatuses;
        if (statuses == null) {
            outStatuses = null;
        } else {
            outStatuses = new String[statuses.length];
            for (int i = 0; i < statuses.length; i++) {
                outStatuses[i] = statuses[i].toString().toLowerCase();
            }
        }
        return outStatuses;
    }
}
