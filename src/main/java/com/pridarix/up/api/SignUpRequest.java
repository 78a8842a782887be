/*
 * Registers a new account by posting name, email and password to the users endpoint, then parses
 * the JSON reply into a Login response. setSignUpFields must be called before the request is
 * prepared, since isProviderAvailable posts whatever params holds.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * SIGN UP REQUEST
 ***************************************************************/
public class SignUpRequest extends ArmstrongRequest<Response<Login>> {

    List<NameValuePair> params;

    public SignUpRequest(Context context, ArmstrongTask.OnTaskResultListener<Response<Login>> callback) {
        super(context, 0, callback);
    }

    /**
     * Each call replaces the whole list, so only the last set of fields is sent.
     */
    public void setSignUpFields(String firstName, String lastName, String email, String password) {
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("firstname", firstName));
        params.add(new BasicNameValuePair("lastname", lastName));
        params.add(new BasicNameValuePair("pwd", password));
        // The service value is fixed for every sign-up.
        params.add(new BasicNameValuePair("service", "nudge"));
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable())
            return false;
        // Retries are disabled for this POST.
        description = NudgeUrl.getUsersUrl();
        apiRequest.withPostParams(params);
        apiRequest.setUrl(description);
        apiRequest.setMethod("POST");
        apiRequest.disableRetry();
        return true;
    }

    @Override
    protected boolean parseStream(InputStream input) {
        if (input != null) {
            // Reads the whole body into a string.
            String data = Utils.readStream(input);
            // Only a body starting with an opening brace is accepted, so an HTML error page
            // beginning with < returns false with no result.
            if (data == null || !data.startsWith("{")) {
                JBLog.error("ArmstrongTask", "Invalid json response");
                return false;
            }
            // The parsed wrapper becomes the result as is, including any error fields it carries.
            setResult(Response.getBuilder(Login.class).createFromJson(data));
            return true;
        } else
            return false;
    }
}
