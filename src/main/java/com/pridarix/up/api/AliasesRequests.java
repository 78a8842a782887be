/*
 * Manages the user's push aliases on the server. RegisterAlias posts a new alias tied to this
 * device, UnregisterAlias deletes one by name, and GetAliases lists them. Each request configures
 * apiRequest in isProviderAvailable only after the base check passes, and reads the JSON envelope
 * into its typed result in parseBody. Register and Get report failure when the envelope or its
 * data is missing, while Unregister treats any body it receives as success.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Alias;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AliasesRequests {

    public static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    /**
     * Create new nudge-alias.
     */
    public static class RegisterAlias extends ArmstrongRequest<Alias> {

        private final String alias;

        public RegisterAlias(
                Context context,
                String alias,
                ArmstrongTask.OnTaskResultListener<Alias> listener) {
            super(context, 0, listener);
            this.alias = alias;
        }

        @Override
        protected boolean isProviderAvailable() {
            // Returning early leaves apiRequest unconfigured when the base check fails.
            if (!super.isProviderAvailable()) {
                return false;
            }

            // Sent as POST form fields: the alias itself, a fixed push type, and the device id
            // from Utils.getDeviceId().
            final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("alias", alias));
            parameters.add(new BasicNameValuePair("type", "nudge_android_push"));
            parameters.add(new BasicNameValuePair("device_id", Utils.getDeviceId()));

            description = NudgeUrl.getAliasesUrl();

            apiRequest.withPostParams(parameters);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setNoCache();

            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            final Response<Alias> response = Response.getBuilder(Alias.class).createFromJson(result);

            if (response != null && response.data != null) {
                setResult(response.data);
                return true;
            }

            return false;
        }
    }

    /**
     * Unregister nudge-alias
     */
    public static class UnregisterAlias extends ArmstrongRequest<Boolean> {

        private final String alias;

        public UnregisterAlias(
                Context context,
                String alias,
                ArmstrongTask.OnTaskResultListener<Boolean> listener) {
            super(context, 0, listener);
            this.alias = alias;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable()) {
                try {
                    // The alias is URL-encoded before it becomes part of the path, so spaces and
                    // slashes cannot break the URL; for example "a b/c" becomes "a+b%2Fc". UTF-8
                    // is always supported by Java, but the checked exception is still mapped to
                    // false.
                    description = NudgeUrl.getAliasUrl(URLEncoder.encode(alias, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                apiRequest.setUrl(description);
                apiRequest.setMethod("DELETE");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            // The body is ignored; reaching parseBody is taken as a successful delete.
            setResult(true);
            return true;
        }
    }

    /**
     * Get list of user's aliases.
     */
    public static class GetAliases extends ArmstrongRequest<Alias.Aliases> {

        public GetAliases(
                Context context,
                ArmstrongTask.OnTaskResultListener<Alias.Aliases> listener) {
            super(context, 0, listener);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable()) {
                description = NudgeUrl.getAliasesUrl();

                apiRequest.setUrl(description);
                apiRequest.setSendNudgeHeaders(true);
                apiRequest.setMethod("GET");
                // Caching is switched off for this GET, so the list is requested fresh each time.
                apiRequest.setNoCache();

                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            // The Aliases wrapper is parsed from the envelope's data; a missing envelope or data
            // yields false with no result.
            final Response<Alias.Aliases> response = Response.getBuilder(Alias.Aliases.class)
                    .createFromJson(result);

            if (response != null && response.data != null) {
                setResult(response.data);
                return true;
            }

            return false;
        }
    }
}
