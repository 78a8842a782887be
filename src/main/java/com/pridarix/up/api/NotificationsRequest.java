/*
 * Wraps inbox notification calls to the server: fetching notifications, setting one item's read
 * flag, and deleting several items in one POST. Each class sets the URL, method and form pairs on
 * apiRequest in isProviderAvailable. The two update classes report true from parseBody without
 * reading the reply.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Notifications;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class NotificationsRequest {


    public static class GetNotifications extends ArmstrongRequest<Notifications> {
        /**
         * When null, the general notifications URL is used; otherwise this value is appended to
         * the base URL as a path.
         */
        String xid;

        public GetNotifications(Context packageContext, String xid, OnTaskResultListener<Notifications> listener) {
            super(packageContext, 0, listener);
            this.xid = xid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;
            if (xid == null) {
                description = NudgeUrl.getNotificationsUrl();
            } else {
                description = NudgeUrl.getBaseUrl() + xid;
            }

            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");

            // The no-cache option is requested only when the inherited detached flag is false.
            if (!detached) {
                apiRequest.withNoCache();
            }
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<Notifications> res = Response.getBuilder(Notifications.class).createFromJson(body);
            // The parsed data is passed on directly, without checking it for null.
            setResult(res.data);
            return true;
        }
    }

    public static class UpdateNotificationReadStatusRequest extends ArmstrongRequest<Boolean> {

        private String notificationXid;
        /**
         * Defaults to 1; setReadStatus must be called before the request is set up to send another
         * value.
         */
        private int readStatus = 1;

        public void setReadStatus(int status) {
            this.readStatus = status;
        }

        public UpdateNotificationReadStatusRequest(Context packageContext, String xid, OnTaskResultListener<Boolean> listener) {
            super(packageContext, 0, listener);
            this.notificationXid = xid;
        }


        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The status is sent as the decimal string of readStatus, for example "1".
            params.add(new BasicNameValuePair("is_read", String.valueOf(readStatus)));
            description = NudgeUrl.getInboxItemReadUrl(this.notificationXid);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setParams(params);
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // The reply body is ignored; reaching parseBody is reported as success.
            setResult(true);
            return true;
        }
    }

    public static class DeleteNotifications extends ArmstrongRequest<Boolean> {

        List<NameValuePair> params;
        ArrayList<String> xids;

        /**
         * Must be called before the request runs, because isProviderAvailable iterates xids.
         */
        public void setXids(ArrayList<String> xids) {
            this.xids = xids;
        }

        public DeleteNotifications(Context packageContext, OnTaskResultListener<Boolean> listener) {
            super(packageContext, 0, listener);
        }


        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;

            description = NudgeUrl.getInboxDeleteMultiUrl();
            // All ids go into one JSON array string; for example, ids a and b are sent as
            // xids=["a","b"].
            JSONArray xidsArray = new JSONArray();

            for (String xid : xids) {
                xidsArray.put(xid);
            }
            String str = xidsArray.toString();
            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("xids", str));
            JBLog.debug("ArmstrongTask", "xids = " + str);
            apiRequest.setParams(params);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // The reply body is ignored; reaching parseBody is reported as success.
            setResult(true);
            return true;
        }
    }
}
