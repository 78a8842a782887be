/*
 * Three request types act on a payment tag tied to a band, and each POSTs tag_id and band_id to an
 * endpoint from NudgeUrl. GetTag fetches the tag. LinkOrApplyCard returns a URL for linking or
 * applying a card. SuspendResumeUnlink changes the tag's state and returns the updated tag. In
 * each class isProviderAvailable checks both ids before it sets up apiRequest, and a false return
 * stops the request there. parseBody then turns the response body into the typed result that is
 * passed to the listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.PaymentTag;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest {

    /**
     * Fetches the PaymentTag for one tag and band pair and returns it from the response's data
     * object.
     */
    public static class GetTag extends ArmstrongRequest<PaymentTag> {

        public static final short OPTION_DEFAULT = 0;

        String tagId;
        String bandId;

        /**
         * The list starts empty in the constructor, and the two id pairs are added in
         * isProviderAvailable, just before the request is set up.
         */
        List<NameValuePair> params;

        public GetTag(Context ctx, String tagId, String bandId, ArmstrongTask.OnTaskResultListener<PaymentTag> l) {
            super(ctx, 0, l);
            this.tagId = tagId;
            this.bandId = bandId;
            params = new ArrayList<NameValuePair>();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() ) {
                return false;
            }
            // Both ids must be non-null and non-empty. An empty string is rejected just like null:
            // the problem is logged and no URL or parameters are set.
            if (tagId == null || tagId.isEmpty() || bandId == null || bandId.isEmpty()) {
                JBLog.debug("ArmstrongTask", "GetTag:tagId OR bandId Not Set Correctly");
                return false;
            }
                description = NudgeUrl.getAmexTagsGetUrl();
                params.add(new BasicNameValuePair("tag_id", tagId));
                params.add(new BasicNameValuePair("band_id", bandId));
                apiRequest.setUrl(description);
                apiRequest.setParams(params);
                apiRequest.setSendNudgeHeaders(true);
                apiRequest.setMethod("POST");
                return true;

        }
        @Override
        protected boolean parseBody(String json) {
            Response<PaymentTag> r = Response.getBuilder(PaymentTag.class).createFromJson(json);
            // A response that cannot be built, or that has no data object, counts as failure and
            // sets no result.
            if (r == null || r.data == null) {
                return false;
            } else {
                setResult(r.data);
                return true;
            }
        }
    }

    /**
     * Asks the server for a URL that links or applies a card for a tag. The option value picks the
     * endpoint, and the result is the url string taken from the response.
     */
    public static class LinkOrApplyCard extends ArmstrongRequest<String> {

        public static final short OPTION_LINK = 1;
        public static final short OPTION_APPLY = 2;

        String tagId;
        String bandId;
        short option;

        List<NameValuePair> params;

        public LinkOrApplyCard(Context ctx, String tagId, String bandId, short option, ArmstrongTask.OnTaskResultListener<String> l) {
            super(ctx, 0, l);
            this.tagId = tagId;
            this.bandId = bandId;
            this.option = option;
            params = new ArrayList<NameValuePair>();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() ) {
                return false;
            }
            if (tagId == null || tagId.isEmpty() || bandId == null || bandId.isEmpty()) {
                JBLog.debug("ArmstrongTask", "LinkOrApplyCard:tagId OR bandId Not Set Correctly:option:" + option);
                return false;
            }

            // Any option other than OPTION_LINK (1) or OPTION_APPLY (2), for example 0, returns
            // false here. Because of this check, the ternary below only ever sees the two valid
            // values, and it picks the same URL that the switch chose.
            switch (option) {
                case OPTION_LINK:
                    description = NudgeUrl.getAmexTagsLinkUrl();
                    break;
                case OPTION_APPLY:
                    description = NudgeUrl.getAmexTagsApplyUrl();
                    break;
                default:
                    return false;

            }
            description = option == OPTION_LINK ? NudgeUrl.getAmexTagsLinkUrl() : NudgeUrl.getAmexTagsApplyUrl();
            params.add(new BasicNameValuePair("tag_id", tagId));
            params.add(new BasicNameValuePair("band_id", bandId));
            apiRequest.setUrl(description);
            apiRequest.setSendNudgeHeaders(true);
            apiRequest.setParams(params);
            apiRequest.setMethod("POST");
            return true;
        }

        @Override
        protected boolean parseBody(String json) {
            // A null body counts as success, and the result is left unset.
            if (json == null)
                return true;
            String url = null;
            // The expected shape is {"data": {"url": ...}}. If either key is missing, the error is
            // logged and the request counts as failure, with no result set.
            try {
                JSONObject jsobj = new JSONObject(json);
                jsobj = jsobj.getJSONObject("data");
                url = jsobj.getString("url");
                System.out.println(url);
            } catch (JSONException e) {
                JBLog.error("ArmstrongTask", e.toString());
                return false;
            }
            setResult(url);
            return true;
        }
    }

    /**
     * Suspends, resumes or unlinks a tag depending on option, and returns the PaymentTag from the
     * response data.
     */
    public static class SuspendResumeUnlink extends ArmstrongRequest<PaymentTag> {

        public static final short OPTION_SUSPEND = 1;
        public static final short OPTION_RESUME = 2;
        public static final short OPTION_UNLINK = 3;

        String tagId;
        String bandId;
        short option;

        List<NameValuePair> params;

        public SuspendResumeUnlink(Context ctx, String tagId, String bandId, short option, ArmstrongTask.OnTaskResultListener<PaymentTag> l) {
            super(ctx, 0, l);
            this.tagId = tagId;
            this.bandId = bandId;
            this.option = option;
            params = new ArrayList<NameValuePair>();
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() ) {
                return false;
            }
            if (tagId == null || tagId.isEmpty() || bandId == null || bandId.isEmpty()) {
                JBLog.debug("ArmstrongTask", "SuspendResumeUnlink:tagId OR bandId Not Set Correctly:option:" + option);
                return false;
            }

            // 1 maps to suspend, 2 to resume and 3 to unlink. Any other value, for example 0,
            // returns false before any parameters are added.
            switch (option) {
                case OPTION_RESUME:
                    description = NudgeUrl.getAmexTagsResumeUrl();
                    break;
                case OPTION_SUSPEND:
                    description = NudgeUrl.getAmexTagsSuspendUrl();
                    break;
                case OPTION_UNLINK:
                    description = NudgeUrl.getAmexTagsUnlinkUrl();
                    break;
                default:
                    return false;

            }
            params.add(new BasicNameValuePair("tag_id", tagId));
            params.add(new BasicNameValuePair("band_id", bandId));
            apiRequest.setUrl(description);
            apiRequest.setSendNudgeHeaders(true);
            apiRequest.setParams(params);
            apiRequest.setMethod("POST");
            return true;
        }
        @Override
        protected boolean parseBody(String json) {
            // Same parsing as GetTag: no response or no data object counts as failure and sets no
            // result.
            Response<PaymentTag> r = Response.getBuilder(PaymentTag.class).createFromJson(json);
            if (r == null || r.data == null) {
                return false;
            } else {
                setResult(r.data);
                return true;
            }
        }
    }
}
