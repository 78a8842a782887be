/*
 * Logs in by POSTing the email and a hex SHA-1 digest of the password, then parses a JSON reply
 * into Response<Login>. setCredentials must run before the request starts, because it alone fills
 * params, which isProviderAvailable attaches.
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends ArmstrongRequest<Response<Login>>
{
    public LoginRequest(Context context, ArmstrongTask.OnTaskResultListener<Response<Login>> listener) {
        super(context, 0, listener);
    }

    /**
     * Null until setCredentials builds it.
     */
    List<NameValuePair> params;
    public void setCredentials(String email, String password)
    {
        String transformedPassword = null;


        params = new ArrayList<NameValuePair>();
        //hashing the password
        try {
            byte[] bytes = password.getBytes("UTF-8");
            MessageDigest mdSha1 = MessageDigest.getInstance("SHA-1");
            bytes = mdSha1.digest(bytes);
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < bytes.length; i++) {
                String hex = String.format("%02x", bytes[i]);
                hexString.append(hex);
            }
            transformedPassword = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BasicNameValuePair p = new BasicNameValuePair("hash_pwd", transformedPassword);
        params.add(p);
        params.add(new BasicNameValuePair("email",email));
    }

    @Override
    protected boolean isProviderAvailable() {
        boolean result = false;
        if(super.isProviderAvailable()) {
            description = NudgeUrl.getLoginUrl();
            apiRequest.withPostParams(params);
            apiRequest.withUrl(description);
            apiRequest.withMethod("POST");
            apiRequest.disableRetry();
            result = true;
        }
        return result;
    }

    /**
     * Reads the whole body, and only text starting with "{" goes to the JSON builder. Success
     * rests on that leading brace alone, and whatever createFromJson returns becomes the result. A
     * null stream or any other body gives false.
     */
    @Override
    protected boolean parseStream(InputStream stream) {
        boolean result = false;
        if (stream != null) {
            String data = Utils.readStream(stream);
            if (data != null && data.startsWith("{")) {
                setResult(Response.getBuilder(Login.class).createFromJson(data));
                result = true;
            } else {
                JBLog.error("ArmstrongTask","Invalid json response");
            }
        }
        return result;
    }

}
