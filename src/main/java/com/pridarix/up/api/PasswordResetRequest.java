/*
 * Sends a password reset request for one email address. setEmail builds the form parameters and
 * must run before the task starts, because isProviderAvailable attaches whatever emailParams holds
 * at that moment to a POST to the reset URL. parseStream reads the raw response, keeps its meta
 * block as the result, and reports success only when that meta carries no error_type.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.fasterxml.jackson.databind.node.NullNode;
import com.pridarix.up.datamodel.Meta;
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

public class PasswordResetRequest extends ArmstrongRequest<Meta> {
    List<NameValuePair> emailParams;

    public PasswordResetRequest(Context ctx, ArmstrongTask.OnTaskResultListener<Meta> l) {
        super(ctx, 0, l);
    }

    public void setEmail(String email) {
        // Each call builds a new list, so only the most recent email is sent.
        emailParams = new ArrayList<NameValuePair>();
        emailParams.add(new BasicNameValuePair("email", email));
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable() ) {
            return false;
        } else {
            description = NudgeUrl.getResetUrl();
            apiRequest.setParams(emailParams);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setSendNudgeHeaders(true);
            return true;
        }
    }

    @Override
    protected boolean parseStream(InputStream data) {
        if (data == null) {
            return false;
        }

        String json = Utils.readStream(data);
        Response<NullNode> r = Response.getBuilder(NullNode.class).createFromJson(json);

        // The meta block becomes the result even when it reports an error, so error details reach
        // the listener while the return value still signals failure.
        setResult(r.meta);
        return r.meta.error_type == null;
    }

}
