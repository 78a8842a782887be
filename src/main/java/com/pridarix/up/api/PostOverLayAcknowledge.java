/*
 * Acknowledges an app overlay by id. The stored overlay item is looked up first and stamped with
 * this request's id, and the POST URL carries the item's accepted flag. The superclass gets a null
 * listener, so this request only sends the acknowledgement.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.AppOverlayItem;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class PostOverLayAcknowledge extends ArmstrongRequest<Boolean> {

    private String overlayId;
    private AppOverlayItem overlayItem;

    public PostOverLayAcknowledge(Context ctx, String id) {
        super(ctx, 0, null);
        overlayId = id;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable() ) {
            return false;
        } else {
            // If no stored item matches the id, the request is not sent.
            overlayItem = AppOverlayItem.getOverlayItem(overlayId);
            if (overlayItem == null) {
                return false;
            }

            // The item is stamped and saved before the request goes out, so the stored record
            // holds this request's id whether or not the call later succeeds.
            overlayItem.request_id = requestId;
            overlayItem.save();

            // The accepted value read from the stored item selects the URL variant that is posted.
            description = NudgeUrl.getOverlayAckUrl(overlayId, overlayItem.accepted);
            apiRequest.setUrl(description);
            apiRequest.setSendNudgeHeaders(true);
            apiRequest.setMethod("POST");

            return true;
        }
    }
}
