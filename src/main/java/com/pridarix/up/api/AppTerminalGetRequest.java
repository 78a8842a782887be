/*
 * Fetches a caller-supplied URL with GET and returns the response as text. It reads the raw stream
 * through parseStream instead of parseBody.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;

public class AppTerminalGetRequest extends ArmstrongRequest<String> {


    public AppTerminalGetRequest(Context context, String brewUrl, ArmstrongTask.OnTaskResultListener<String> resultListener) {
        super(context, 0, resultListener);
        // The URL is stored in description at construction time, because isProviderAvailable reads
        // it from there.
        description = brewUrl;
    }

    @Override
    protected boolean isProviderAvailable() {
        super.isProviderAvailable();

        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        apiRequest.setSendNudgeHeaders(true);
        apiRequest.setNoCache();

        return true;
    }

    @Override
    protected boolean parseStream(InputStream input) {
        // A null stream produces the literal text "null response" rather than a null result.
        String content = "null response";

        if (input != null) {
            content = Utils.readStream(input);
        }
        setResult(content);
        return true;
    }
}
