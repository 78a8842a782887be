/*
 * Reads the list of players that can be invited, with a GET on a fixed suggestions url. parseBody
 * differs from the other readers: it sets the result only when the parsed Response reports
 * success, yet returns true for any non-empty body.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelInvitedPlayer;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

/**
 * Gets the players that can be invited into a new duel.
 * The result is only set when the response reports success.
 */
public class DuelSuggestionsRequest extends ArmstrongRequest<DuelInvitedPlayer.DuelInvitedPlayerList>
{
    public DuelSuggestionsRequest(Context context,
            ArmstrongTask.OnTaskResultListener<DuelInvitedPlayer.DuelInvitedPlayerList> listener)
    {
        super(context, 0, listener);
    }


    @Override
    protected boolean isProviderAvailable()
    {
        super.isProviderAvailable();
        
        // No debug line is written here, unlike the other requests.
        description = NudgeUrl.getDuelSuggestionsUrl();
        
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return true;
    }
    
    @Override
    protected boolean parseBody(String body)
    {
        if (body != null && body.length() != 0) {
            Response<DuelInvitedPlayer.DuelInvitedPlayerList> resp = Response.getBuilder(DuelInvitedPlayer.DuelInvitedPlayerList.class )
                    .createFromJson( body );
            
            // An unsuccessful reply leaves the result unset while still counting as parsed.
            if(resp.isSuccess()){
                setResult( resp.data );
            }
            // Returns true for every non-empty body, whatever isSuccess reported.
            return true;
        } else {
            return false;
        }
    }
}
