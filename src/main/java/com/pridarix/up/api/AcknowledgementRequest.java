/*
 * Posts an acknowledgement to the server, with the single form field set to TRUE chosen by setType
 * to mark either notifications or friend requests. The response body is passed on as the result
 * without parsing.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AcknowledgementRequest extends ArmstrongRequest<Object> {
    public static final int NOTIFICATIONS_TYPE = 0;
    public static final int FRIEND_REQUESTS_TYPE = 1;

    /**
     * Defaults to 0, which equals NOTIFICATIONS_TYPE, so a request without setType acknowledges
     * notifications; any value other than the two constants sends an empty parameter list.
     */
    private int type;

    private static final String TAG = "armstrong.AcknowledgementRequest";

    public AcknowledgementRequest(Context context, boolean flag, TaskHandler<Object> handler) {
        super(context, 0, handler);
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected boolean isProviderAvailable() {

        // The base check's result is discarded: the request is always configured, and true is
        // returned.
        super.isProviderAvailable();
        description = NudgeUrl.getAcknowledgementUrl();
        JBLog.debug(TAG, "uri = " + description.toString());

        final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (type == NOTIFICATIONS_TYPE) {
            parameters.add(new BasicNameValuePair("notifications", "TRUE"));
        } else if(type == FRIEND_REQUESTS_TYPE) {
            parameters.add(new BasicNameValuePair("friend_requests", "TRUE"));
        }
        apiRequest.setUrl(description);
        apiRequest.setMethod("POST");
        apiRequest.withPostParams(parameters);

        return true;
    }

    @Override
    protected boolean parseBody(String result) {
        // The raw response string, possibly null, becomes the result unchanged.
        setResult(result);
        return true;
    }



}
