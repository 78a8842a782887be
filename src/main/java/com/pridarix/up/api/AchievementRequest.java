/*
 * Defines three requests against the achievements endpoints: one fetches a user's achievement
 * list, one fetches a single achievement and can write it to the local SQLite database, and one
 * posts a fixed set of form values to create an achievement for the current user. Each follows the
 * same two-step pattern. isProviderAvailable fills in description and configures apiRequest (URL,
 * method, headers, params) only after the base check passes. parseBody then turns the response
 * text into the typed value handed over through setResult. Returning false from either step means
 * no request is set up or no result is stored.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.AchievementsList;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AchievementRequest {

    /**
     * Fetches the achievement list of the user whose xid is embedded in the request URL.
     */
    public static class GetAchievements extends ArmstrongRequest<AchievementsList> {
        private String userXid;

        public GetAchievements(Context context, String userXid, ArmstrongTask.OnTaskResultListener<AchievementsList> listener) {
            super(context, 0, listener);
            this.userXid = userXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            // The request is configured only when the base check passes; otherwise apiRequest is
            // left untouched and false is returned.
            if (super.isProviderAvailable()) {
                description = NudgeUrl.getUserAchievementsUrl(userXid);
                apiRequest.setUrl(description);
                apiRequest.setMethod("GET");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }

            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            // Any exception thrown while parsing is caught, printed and turned into false, so a
            // malformed body never escapes this method.
            try {
                Response<AchievementsList> response = null;
                response = Response.getBuilder(AchievementsList.class).createFromJson(result);
                // An envelope without a data object counts as failure, and setResult is not
                // called.
                if (response == null || response.data == null) {
                    return false;
                }
                setResult(response.data);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    public static class GetAchievementFromServer extends ArmstrongRequest<Achievement> {
        private final String achievementXid;
        /**
         * The three-argument constructor sets this to true, so callers must use the four-argument
         * form to skip the database write.
         */
        private final boolean saveToDatabase;

        public GetAchievementFromServer(Context context,
                                        String achievementXid,
                                        ArmstrongTask.OnTaskResultListener<Achievement> listener) {
            super(context, 0, listener);
            this.achievementXid = achievementXid;
            saveToDatabase = true;
        }

        public GetAchievementFromServer(Context context,
                                        String achievementXid,
                                        boolean saveToDatabase,
                                        ArmstrongTask.OnTaskResultListener<Achievement> listener) {
            super(context, 0, listener);
            this.achievementXid = achievementXid;
            this.saveToDatabase = saveToDatabase;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable()) {
                description = NudgeUrl.getAchievementUrl(achievementXid);
                apiRequest.setUrl(description);
                apiRequest.setSendNudgeHeaders(true);
                apiRequest.setMethod("GET");
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            final Response<Achievement> response = Response.getBuilder(Achievement.class)
                    .createFromJson(result);

            if (response != null && response.data != null) {
                if (saveToDatabase) {
                    // This is an upsert. It first updates the row whose xid matches and falls back
                    // to save() when the update reports failure. The transaction is committed only
                    // if one of them succeeds; otherwise endTransaction in the finally block rolls
                    // it back.
                    SQLiteDatabase db = ArmstrongProvider.getDatabase();
                    db.beginTransaction();
                    try {
                        boolean updateSuccessfull = Achievement.builder
                                .updateWhereEquals(db, response.data, "xid");
                        if (updateSuccessfull || response.data.save()) {
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        db.endTransaction();
                    }
                }
                // The parsed achievement is delivered even when saving is off or the database
                // write was rolled back.
                setResult(response.data);
                return true;
            }

            return false;
        }
    }

    /**
     * Posts a fixed set of form values to create an achievement under the current user's
     * achievements path.
     */
    public static class CreateAchievement extends ArmstrongRequest<Boolean> {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        public CreateAchievement(Context context, ArmstrongTask.OnTaskResultListener<Boolean> listener) {
            super(context, 0, listener);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (super.isProviderAvailable()) {
                // /nudge/api/users/XID/achievements
                description = "https://staging.example/nudge/api/users/" + User.getCurrent().xid + "/achievements";
                params.add(new BasicNameValuePair("sub_type", "2"));
                params.add(new BasicNameValuePair("title_key", "Achievement-title"));
                params.add(new BasicNameValuePair("header_key", "Achievement-header"));
                params.add(new BasicNameValuePair("body_key", "Achievement-body"));
                params.add(new BasicNameValuePair("daily_average", "12000"));
                params.add(new BasicNameValuePair("count", "7"));

                apiRequest.setUrl(description);
                apiRequest.withPostParams(params);
                apiRequest.setMethod("POST");
                return true;
            }
            return false;
        }

        @Override
        protected boolean parseBody(String result) {
            // Any non-null body counts as success; its content is not inspected.
            if (result != null) {
                setResult(true);
                return true;
            }
            return false;
        }
    }
}
