/*
 * Posts the user's email preference for UP data to the user settings endpoint and returns the
 * server's raw reply as the result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIGN UP EMAIL OPTION REQUEST
 ***************************************************************/
public class SignUpEmailOptionRequest extends ArmstrongRequest<Object> {

    /**
     * False unless setUpData is called before the request is prepared; it is read in
     * isProviderAvailable.
     */
    boolean upData = false;
    List<NameValuePair> params;

    public SignUpEmailOptionRequest(Context context, TaskHandler<Object> callback) {
        super(context, 0, callback);
    }

    public void setUpData(boolean upData) {
        this.upData = upData;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable())
            return false;

        params = new ArrayList<NameValuePair>();

        String data = null;
        try {
            // Builds a one-element array and takes element 0 back, so the value is a single object
            // string, for example {"up_data":true}.
            data = new JSONArray().put(new JSONObject().put("up_data", upData)).get(0).toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        params.add(new BasicNameValuePair("email_preferences", data));

        description = NudgeUrl.getUserSettingsUrl();
        apiRequest.withPostParams(params);
        apiRequest.setUrl(description);
        apiRequest.setMethod("POST");
        apiRequest.disableRetry();
        return true;
    }

    @Override
    protected boolean parseBody(String response) {
        // The response string is passed through unparsed.
        setResult(response);
        return true;
    }
}
