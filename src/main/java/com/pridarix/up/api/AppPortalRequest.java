/*
 * Groups requests for third-party apps linked to the user's account. AppPortalRequest downloads
 * the app list, replaces the current user's cached AppGallery rows in SQLite with it, and returns
 * it. AppsDBRequest reads those cached rows back without a network call, so it returns only what
 * an earlier AppPortalRequest stored. The other requests remove an app membership, fetch an
 * internal auth token, fetch one app's details and post the sharing flags for a set of apps.
 * Cached rows are keyed by user_xid, so each user's apps are kept apart.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.AppList;
import com.pridarix.up.datamodel.AppShareUnShare;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPortalRequest extends ArmstrongRequest<AppList> {
    /**
     * When null, the general apps URL is requested; otherwise the path URL built from this xid is
     * used.
     */
    String appXid;

    public AppPortalRequest(Context context, ArmstrongTask.OnTaskResultListener<AppList> resultListener, String appXid) {
        super(context, 0, resultListener);
        this.appXid = appXid;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable()) {
            return false;
        }
        if (appXid == null) {
            description = NudgeUrl.getAppsUrl();
        } else {
            description = NudgeUrl.getApiPathUrl(appXid);
        }
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        apiRequest.setSendNudgeHeaders(true);
        // A stale cached response is accepted only when the request is not detached.
        if (!detached) {
            apiRequest.withStaleAllowed();
        }
        return true;
    }

    @Override
    protected boolean parseBody(String result) {
        // An empty or null body is rejected before any JSON parsing.
        if (result == null || result.length() == 0) {
            return false;
        }

        final Response<AppList> response = Response.getBuilder(AppList.class).createFromJson(result);
        // Every level of the envelope down to the item list must be present, or the request fails
        // without touching the database.
        if (response == null || response.data == null || response.data.apps == null || response.data.apps.items == null) {
            return false;
        }

        AppList appList = response.data;

        ArrayList<AppGallery> appGalleries = new ArrayList<AppGallery>();
        for (AppGallery gallery : appList.apps.items) {
            appGalleries.add(gallery);
        }

        // When the server returns no apps, the existing cached rows are left in place rather than
        // cleared.
        if (appGalleries.size() > 0) {

            final AppGallery[] items = appGalleries.toArray(new AppGallery[appGalleries.size()]);

            final String userXid = User.getCurrent().xid;
            final String userWhereClause = "user_xid = ?";
            final String[] args = new String[]{userXid};

            final SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                // The old rows are deleted and the new ones inserted in one transaction. If any
                // save throws, the error is logged, the transaction is never marked successful,
                // and endTransaction rolls back so the previous rows survive. The downloaded list
                // is still returned.
                AppGallery.builder.delete(db, userWhereClause, args);
                for (AppGallery item : items) {
                    // Each row is stamped with the current user's xid so AppsDBRequest's user_xid
                    // filter can find it later.
                    item.user_xid = userXid;
                    item.save();
                }
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                JBLog.error("ArmstrongTask", "AppPortalRequest >>> SQLException: " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        setResult(appList);

        return true;
    }

    /**
     * Deletes the user's membership of one app; a null xid makes the request fail before it is
     * configured.
     */
    public static class AppsDeleteRequest extends ArmstrongRequest<Boolean> {
        String appXid;

        public AppsDeleteRequest(Context context, String appXid, TaskHandler<Boolean> appsDeleteHandler) {
            super(context, 0, appsDeleteHandler);
            this.appXid = appXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable() && appXid != null) {
                description = NudgeUrl.getAppMembershipUrl(appXid);
                apiRequest.setUrl(description);
                apiRequest.setMethod("DELETE");
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            // True is returned even for a null body, but the result is set only when a body
            // arrived.
            if (result != null) {
                setResult(true);
            }
            return true;
        }
    }

    public static class AppsDBRequest extends ArmstrongRequest<AppList> {

        public AppsDBRequest(Context context, ArmstrongTask.OnTaskResultListener<AppList> appsDBRequest) {
            super(context, 0, appsDBRequest);
        }

        /**
         * Overrides execute so no HTTP call is made; the result comes only from rows already
         * cached for the current user.
         */
        @Override
        protected boolean execute() {

            AppList appList = null;

            final SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                final String userWhereClause = "user_xid = ?";
                final String currentXid = User.getCurrent().xid;
                final String[] args = new String[]{currentXid};

                appList = new AppList();
                UpArrayList<AppGallery> allApps = new UpArrayList<AppGallery>();
                // The query uses no column list, selection args for the current user, and no
                // grouping or ordering, so rows come back in the database's own order.
                AppGallery[] appArr = AppGallery.builder.query(db, null, userWhereClause, args, null, null);
                for (AppGallery gallery : appArr) {
                    allApps.addItem(gallery);
                }
                appList.apps = allApps;
                // setResult runs inside the try block; if the query throws, the error is logged
                // and no result is set, yet true is still returned.
                setResult(appList);
                db.setTransactionSuccessful();

            } catch (Throwable e) {
                JBLog.error("ArmstrongTask", "ThirdPartyAppsFromDb >>> SQLException: " + e.getMessage());
            } finally {
                db.endTransaction();
            }

            return true;
        }

    }

    public static class AppTokenRequest extends ArmstrongRequest<String> {
        public AppTokenRequest(Context context, TaskHandler<String> tokenRequest) {
            super(context, 0, tokenRequest);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable()) {
                description = com.pridarix.up.utils.NudgeUrl.getInternalAuthUrl();
                apiRequest.setUrl(description);
                apiRequest.setMethod("GET");
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            if (result != null) {
                // The body is expected to look like {"data":{"token":"..."}}; on any JSON error
                // the token stays null and null is delivered as the result.
                String token = null;
                try {
                    JSONObject obj = new JSONObject(result);
                    obj = obj.getJSONObject("data");
                    token = obj.getString("token");
                } catch (JSONException e) {
                    JBLog.error("ArmstrongTask", e.toString());
                }
                setResult(token);
            }
            return true;
        }
    }

    public static class AppInfoRequest extends ArmstrongRequest<AppGallery> {
        private String appXid;

        public AppInfoRequest(Context context, ArmstrongTask.OnTaskResultListener<AppGallery> resultListener,
                              String appXid) {
            super(context, 0, resultListener);
            this.appXid = appXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable() && appXid != null) {
                description = NudgeUrl.getAppDetailUrl(appXid);
                apiRequest.setUrl(description);
                apiRequest.setMethod("GET");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            if (result == null || result.length() == 0) {
                return false;
            }

            final Response<AppGallery> response = Response.getBuilder(AppGallery.class).createFromJson(result);
            // When the envelope fails isValid, the result is explicitly cleared to null before
            // false is returned.
            if (response == null || !response.isValid()) {
                setResult(null);
                return false;
            }
            setResult(response.data);
            return true;
        }
    }

    public static class AppsUpdateRequest extends ArmstrongRequest<String> {
        ArrayList<AppGallery> galleries;

        public AppsUpdateRequest(Context context, ArrayList<AppGallery> galleries, TaskHandler<String> appsUpdateRequest) {
            super(context, 0, appsUpdateRequest);
            this.galleries = galleries;
        }

        @Override
        protected boolean isProviderAvailable() {
            // A null or empty gallery list means no request is configured.
            if (super.isProviderAvailable() && galleries != null && galleries.size() != 0) {

                final ArrayList<AppShareUnShare> appShareUnShares = new ArrayList<AppShareUnShare>();
                final Map<String, String> parameters = new LinkedHashMap<String, String>();

                // One AppShareUnShare is built per gallery, copying its xid and sharing flag.
                for (AppGallery gallery : galleries) {
                    AppShareUnShare share = new AppShareUnShare();
                    share.app_xid = gallery.xid;
                    share.share = gallery.sharing;
                    appShareUnShares.add(share);
                }

                // The whole list is serialized to a JSON array and sent as the single form field
                // app_sharing to the user settings URL.
                final String request_body = Builder.generateJson(appShareUnShares);
                parameters.put("app_sharing", request_body);
                description = NudgeUrl.getUserSettingsUrl();
                apiRequest.setUrl(description);
                apiRequest.setSendNudgeHeaders(true);
                apiRequest.setMethod("POST");
                apiRequest.withFormFields(parameters);
                return true;
            }
            return false;
        }

    }
}
