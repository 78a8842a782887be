/*
 * Builds every server URL the app requests from an endpoint choice kept in static fields. The
 * endpoint type picks hosts from the UpConfig arrays, or from two custom strings for type 2.
 * loadOverrides restores that choice from the default shared preferences. The endpoint setters
 * persist a new choice and then wipe the cached roots along with local databases and cache files.
 * Scheme, host and the optional EXTRA_VERSION port feed buildApiBuilder, and getApiRoot caches its
 * output with a trailing slash. Most getters append a relative path and query to that root, while
 * others extend a fresh Uri.Builder or the cached base URL.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.Uri.Builder;
import android.preference.PreferenceManager;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.BuildConfig;
import com.pridarix.up.UpConfig;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.WhatsNew;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class NudgeUrl {

    private static final String logTag = "com.pridarix.up.NudgeUrl";

    /**
     * These roots are filled on first use and kept until loadOverrides runs again or an endpoint
     * setter drops them, so the next URL built uses the chosen endpoint.
     */
    private static String baseUrl;
    private static String apiRoot;
    /**
     * Built from the image host rather than the API host, so it can point at a different server
     * than baseUrl.
     */
    private static URI baseUri;

    /**
     * Keys in the default shared preferences; loadOverrides reads the other keys only when the
     * override flag is stored as true.
     */
    private static final String overrideKey = "end_point_override";
    private static final String endPointTypeKey = "end_point_type";

    private static final String liveKey = "end_point_live";
    private static final String stagingKey = "end_point_staging";

    private static final String customKey = "end_point_custom";
    private static final String customApiUrlKey = "custom_api_url";
    private static final String customImageUrlKey = "custom_image_url";

    private static final String customUseHttpKey = "custom_use_http";

    // 0 = live, 1 = staging, 2 = custom, 3 = alternate
    private static int endPointType = 0;
    /**
     * Read only while endPointType is 2; switching to another type leaves them set but unused.
     */
    private static String customApiUrl = null;
    private static String customImageUrl = null;

    /**
     * Set true by every endpoint setter and by a stored override; it stays true even when
     * loadOverrides drops an incomplete custom choice back to live.
     */
    private static boolean overrideEnabled = false;

    /**
     * getScheme reads it only when endPointType is 2; loadOverrides fills it from the stored
     * custom_use_http flag.
     */
    public static boolean customUseHttp = false;

    public static String getBaseUrl() {

        if (baseUrl != null) {
            return baseUrl;
        }

        try {
            URL url = BuildConfig.EXTRA_VERSION != null ? new URL(getScheme(), getApiHost(), BuildConfig.EXTRA_VERSION,"/") : new URL(getScheme() + "://" + getApiHost() + "/");
            baseUrl = url.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return baseUrl;
    }

    /**
     * Same lazy caching as getBaseUrl but built from getImageHost, so a custom endpoint sends
     * these URIs to the custom image server.
     */
    public static URI getBaseUri() {

        if (baseUri != null) {
            return baseUri;
        }

        try {
            if (BuildConfig.EXTRA_VERSION != null) {
                baseUri = new URI(getScheme(), null, getImageHost(), BuildConfig.EXTRA_VERSION, "/", null, null);
            } else {
                // This five-argument constructor takes the host as an authority, so a custom image
                // host may carry its own port.
                baseUri = new URI(getScheme(), getImageHost(), "/", null, null);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return baseUri;
    }

    public static String getYoutubeUrl() {
        return "http://youtu.be/";
    }

    /**
     * Returns a fresh Builder on each call, so callers can append segments without affecting one
     * another.
     */
    public static Builder newApiBuilder() {
        return buildApiBuilder(getApiHost());
    }

    public static Builder getUserBuilder(String user) {
        Builder builder = newApiBuilder();
        builder.appendPath("users");
        builder.appendEncodedPath(user);
        return builder;
    }

    // Alt api endpoint (Band sync endpoints)
    public static Builder newAltApiBuilder() {
        return buildApiBuilder(getBandHost());
    }

    /**
     * Every Builder-based API URL starts here: the scheme, the given server (which may carry its
     * own port) with EXTRA_VERSION as its port when set, and the fixed path "nudge/api/v.1.59".
     */
    public static Builder buildApiBuilder(String server)
    {
        Builder builder = new Builder();
        builder.scheme(getScheme());
        if (BuildConfig.EXTRA_VERSION != null) {
            builder.encodedAuthority(server + ":" + BuildConfig.EXTRA_VERSION);
        } else {
            builder.encodedAuthority(server);
        }
        // Added as an encoded path, so the dots and slashes stay exactly as written.
        builder.appendEncodedPath("nudge/api/v.1.59");
        return builder;
    }

    /**
     * Most string getters below append a relative path to this root, so those paths must not begin
     * with a slash; the value is cached until an endpoint change clears it.
     */
    @Deprecated
    public static String getApiRoot() {

        if (apiRoot != null) {
            return apiRoot;
        }

        // Each rebuild starts from a fresh builder, so it picks up the current host and scheme.
        apiRoot = newApiBuilder().toString() + "/";

        return apiRoot;
    }

    /**
     * Drops the three cached roots first so the next getter rebuilds them for the new endpoint,
     * then deletes every database the context lists and every entry directly inside the cache
     * directory.
     */
    private static void clearCachedData() {
        baseUrl = apiRoot = null;
        baseUri = null;
        Context context = ArmstrongApplication.getInstance();

        // Delete all databases.
        String[] dbList = context.databaseList();
        for (String db : dbList) {
            JBLog.debug(logTag, "Deleting DB " + db);
            context.deleteDatabase(db);
        }

        // Delete all files from the cache directory.
        File cacheDir = context.getCacheDir();
        String[] files = cacheDir.list();
        for (String file : files) {
            JBLog.debug(logTag, "Deleting cache file " + file);
            // File.delete removes only files and empty directories, so a non-empty subdirectory
            // stays in place.
            new File(cacheDir, file).delete();
        }
    }

    /**
     * Restores a persisted endpoint choice into the static fields and drops the cached roots;
     * without a stored override flag the live endpoint is used. ArmstrongApplication runs it at
     * start, before any URL is built.
     */
    public static void loadOverrides() {

        // Cached roots are cleared before anything is read, so no URL built for the previous
        // choice survives.
        baseUrl = apiRoot = null;
        baseUri = null;
        overrideEnabled = false;
        // Defaults are set first, so a missing or false override flag leaves the live endpoint,
        // type 0.
        endPointType = 0;
        // Reads the application's default shared preferences, the same store the endpoint setters
        // write to.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance());
        boolean override = preferences.getBoolean(overrideKey, false);

        if (override) {
            overrideEnabled = true;
            // The stored type is taken as is; only type 2 gets further checks below.
            endPointType = preferences.getInt(endPointTypeKey, 0);

            if (endPointType == 2) {
                customApiUrl = preferences.getString(customApiUrlKey, null);
                customImageUrl = preferences.getString(customImageUrlKey, null);
                customUseHttp = preferences.getBoolean(customUseHttpKey, false);
                JBLog.debug(logTag, "Custom API Url = " + customApiUrl + " Custom Image Url = " + customImageUrl);
                // A custom endpoint needs both hosts; if either is missing the type falls back to
                // live while overrideEnabled stays true.
                if (customApiUrl == null || customImageUrl == null) {
                    JBLog.debug(logTag, "Defaulting to Live.");
                    endPointType = 0;
                }
            }
        }
    }

    public static boolean isOverrideEnabled() {
        return overrideEnabled;
    }

    public static int getEndPointType() {
        return endPointType;
    }

    /**
     * Unlike the defaults in loadOverrides, this stores an explicit override so live survives a
     * restart. All four endpoint setters set the fields first, commit the preferences, then call
     * clearCachedData.
     */
    public static void useLiveEndpoint() {

        overrideEnabled = true;
        endPointType = 0;
        Context context = ArmstrongApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(overrideKey, true);
        editor.putInt(endPointTypeKey, endPointType);
        // commit writes synchronously, so the choice is on disk before the databases and cache
        // files are wiped.
        editor.commit();
        clearCachedData();
    }

    /**
     * Same steps as useLiveEndpoint with type 1.
     */
    public static void useStagingEndpoint() {

        overrideEnabled = true;
        endPointType = 1;
        Context context = ArmstrongApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(overrideKey, true);
        editor.putInt(endPointTypeKey, endPointType);
        editor.commit();
        clearCachedData();
    }

    /**
     * Same steps with type 3, so the host getters then read position 3 of each UpConfig host
     * array.
     */
    public static void useAlternateEndpoint() {

        overrideEnabled = true;
        endPointType = 3;
        Context context = ArmstrongApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(overrideKey, true);
        editor.putInt(endPointTypeKey, endPointType);
        editor.commit();
        clearCachedData();
    }

    /**
     * Stores api and image as given with no null check; if either is null, a later loadOverrides
     * falls back to live. useHttp is written to preferences, where loadOverrides picks it up into
     * customUseHttp.
     */
    public static void setCustomEndpoint(String api, String image, boolean useHttp) {

        overrideEnabled = true;
        endPointType = 2;
        customApiUrl = api;
        customImageUrl = image;
        Context context = ArmstrongApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(overrideKey, true);
        editor.putInt(endPointTypeKey, endPointType);
        editor.putString(customApiUrlKey, customApiUrl);
        editor.putString(customImageUrlKey, customImageUrl);
        editor.putBoolean(customUseHttpKey, useHttp);
        editor.commit();
        clearCachedData();
    }


    /**
     * The API host of the chosen endpoint type (the custom host for type 2), or null when
     * UpConfig.API_HOSTS is empty.
     */
    public static String getApiHost() {
        // Type 2 returns the custom string; any other type is used directly as an array index, so
        // types 0, 1 and 3 each need an entry at that position in UpConfig.API_HOSTS.
        return endPointType == 2 ? customApiUrl : UpConfig.API_HOSTS.length > 0 ? UpConfig.API_HOSTS[endPointType] : null;
    }

    /**
     * Host for band sync calls, used by newAltApiBuilder; a custom endpoint takes them on its API
     * host. Returns null when none is configured.
     */
    public static String getBandHost() {
        // Same index rule as getApiHost, applied to UpConfig.BAND_SYNC_HOSTS.
        return endPointType == 2 ? customApiUrl : UpConfig.BAND_SYNC_HOSTS.length > 0 ? UpConfig.BAND_SYNC_HOSTS[endPointType] : null;
    }

    /**
     * Host behind getBaseUri: the custom image host for type 2, otherwise the entry at
     * endPointType in UpConfig.CDN_HOSTS; null when UpConfig.API_HOSTS is empty.
     */
    public static String getImageHost() {
        return endPointType == 2 ? customImageUrl : UpConfig.API_HOSTS.length > 0 ? UpConfig.CDN_HOSTS[endPointType] : null;
    }

    /**
     * Plain http only for a custom endpoint with customUseHttp set; live, staging and alternate
     * always get https.
     */
    private static String getScheme() {
        return endPointType == 2 && customUseHttp ? "http" : "https";
    }

    /**
     * Root-relative getters like this concatenate ids and dates without encoding, so callers pass
     * values that are already URL-safe.
     */
    public static String getMealUrl(String mealId)
    {
        return getApiRoot() + "meals/" + mealId;
    }

    public static String getSleepDurationUrl(String date)
    {
        return getApiRoot() + "users/@me/dailydashboard/sleepduration?date=" + date;
    }

    public static String getStepsUrl(String date)
    {
        return getApiRoot() + "users/@me/dailydashboard/steps?date=" + date;
    }

    public static String getWorkoutsUrl()
    {
        return getApiRoot() + "workouts";
    }

    public static String getWorkoutUrl(String workoutId)
    {
        return getApiRoot() + "workouts/" + workoutId;
    }

    public static String getWellnessCommunicationUrl(String wellnessId)
    {
        return getApiRoot() + "wellnesscommunications/" + wellnessId;
    }

    public static String getMyWorkoutsUrl()
    {
        return getApiRoot() + "users/@me/workouts";
    }

    public static String getUserWorkoutPlansUrl()
    {
        return getApiRoot() + "users/@me/workoutPlans";
    }

    public static String getUserMealPlansUrl()
    {
        return getApiRoot() + "users/@me/mealPlans";
    }

    public static String getWorkoutSnapshotUrl(String workoutId, boolean isLive, long now)
    {
        // now makes each query distinct, e.g. now 1700 gives
        // ".../snapshot?androidcacheburst=1700"; non-live snapshots also get "&bucket=60".
        String url = getWorkoutUrl(workoutId) + "/snapshot?androidcacheburst=" + now;
        if (!isLive) {
            url += "&bucket=60";
        }
        return url;
    }

    public static String getWorkoutTicksUrl(String workoutId)
    {
        return getWorkoutUrl(workoutId) + "/ticks";
    }

    public static String getUserSleepsUrl()
    {
        return getApiRoot() + "users/@me/sleeps";
    }

    /**
     * Returns the same string as getMyWorkoutsUrl.
     */
    public static String getUserWorkoutsUrl()
    {
        return getApiRoot() + "users/@me/workouts";
    }

    public static String getUserMealsUrl()
    {
        return getApiRoot() + "users/@me/meals";
    }


    public static String getUserPhotoUrl()
    {
        return getApiRoot() + "users/@me/photo";
    }

    public static String getMealPartialUpdateUrl(String mealId)
    {
        return getApiRoot() + "meals/" + mealId + "/partialUpdate";
    }

    public static String getUserBodyEventsUrl()
    {
        return getApiRoot() + "users/@me/body_events";
    }

    public static String getBodyEventPartialUpdateUrl(String eventId)
    {
        return getApiRoot() + "body_events/" + eventId  + "/partialUpdate";
    }

    /**
     * The limit follows the path as a query, e.g. userId "u1" and limit "20" give root +
     * "users/u1/body_events?limit=20".
     */
    public static String getBodyEventsUrl(String limit, String userId)
    {
        return getApiRoot() + String.format("users/%s/body_events", userId)  + "?limit=" + limit;
    }

    public static String getPlacesUrl()
    {
        return getApiRoot() + "places/";
    }

    public static String getSleepsUrl()
    {
        return getApiRoot() + "sleeps/";
    }

    public static String getSleepUrl(String sleepXid)
    {
        return getApiRoot() + "sleeps/" + sleepXid;
    }

    public static String getSleepPartialUpdateUrl(String sleepXid)
    {
        return getApiRoot() + "sleeps/" + sleepXid + "/partialUpdate";
    }

    public static String getUserSleepsForUserUrl(String userId)
    {
        return getApiRoot() + "users/" + userId + "/sleeps";
    }

    public static String getBandUrl()
    {
        Builder builder = newAltApiBuilder();
        builder.appendEncodedPath("users/@me/band");
        return builder.build().toString();
    }

    public static String getSleepSnapshotUrl(String sleepXid)
    {
        return getApiRoot() + "sleeps/" + sleepXid + "/snapshot";
    }

    public static String getUserSettingsUrl()
    {
        return getApiRoot() + "users/@me/settings";
    }

    public static String getUserGoalsUrl()
    {
        return getApiRoot() + "users/@me/goals";
    }

    public static String getUserEventsUrl()
    {
        return getApiRoot() + "users/@me/events";
    }

    public static String getProfileUrl(String userId)
    {
        return getApiRoot() + String.format("users/%s/profile", userId);
    }

    /**
     * The page size is fixed at 20 here and in the social and feed getters next to it.
     */
    public static String getDatedSocialUrl(String userId, String date)
    {
        return getApiRoot() + String.format("users/%s/social?date=%s&limit=20", userId, date);
    }

    public static String getSocialUrl(String userId)
    {
        return getApiRoot() + String.format("users/%s/social?limit=20", userId);
    }

    /**
     * pageToken is inserted into the query as given.
     */
    public static String getFeedPageUrl(String userId, String pageToken)
    {
        return getApiRoot() + String.format("users/%s/feed?page_token=%s&limit=20", userId, pageToken);
    }

    public static String getFeedFirstPageUrl(String userId)
    {
        return getApiRoot() + String.format("users/%s/feed?limit=20", userId);
    }

    public static String getOnDemandHrUrl()
    {
        return getApiRoot() + "users/@me/ondemand_hr";
    }

    /** Request /heartrates/ */
    public static String getHeartRatesUrl(String start, String end, String limit)
    {
        return getApiRoot() + "users/@me/heartrates?start_time=" + start + "&end_time=" + end + "&limit=" + limit;
    }

    public static String getTeamInvitationsUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/teamInvitations", id);
    }

    public static String getAcceptTeamInvitationUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/acceptTeamInvitation", id);
    }

    public static String getFriendRequestsUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/friendRequests", id);
    }

    public static String getFriendUrl(String id)
    {
        return getApiRoot() + String.format("friends/%s", id);
    }

    public static String getFriendsUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/friends", id);
    }

    public static String getMutualFriendsUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/mutualFriends", id);
    }

    public static String getExternalFriendsUrl(String id)
    {
        return getApiRoot() + String.format("users/%s/externalFriends", id);
    }

    public static String getFacebookAuthUrl()
    {
        return getApiRoot() + "users/@me/auth/facebook";
    }

    public static String getAddressBookFriendsUrl()
    {
        return getApiRoot() + "users/@me/externalFriends/addressbook";
    }

    /**
     * params is a ready query string without the leading "?"; null or whitespace-only params give
     * the bare path.
     */
    public static String getFriendAggregatesUrl(String params)
    {
        String url = getApiRoot() + "users/@me/friends/aggregates";
        if (params != null && params.trim().length() > 0) {
            url += "?" + params;
        }
        return url;
    }

    public static String getSearchUrl(String search, int pageSize)
    {
        // Uri.encode escapes the search text, and Locale.US keeps %d in ASCII digits whatever the
        // device locale; "a b" with size 10 gives "users/@me/search?q=a%20b&page_size=10".
        return getApiRoot() + String.format(Locale.US, "users/@me/search?q=%s&page_size=%d", Uri.encode(search), pageSize);
    }

    public static String getLoginUrl()
    {
        return getApiRoot() + "users/login";
    }

    public static String getResetUrl()
    {
        return getApiRoot() + "users/reset";
    }

    public static String getUsersUrl()
    {
        return getApiRoot() + "users";
    }

    public static String getScoreUrl(String date)
    {
        return getApiRoot() + "users/@me/score?date=" + date;
    }

    public static String getMoveUrl(String moveXid)
    {
        return getApiRoot() + String.format("moves/%s", moveXid);
    }

    public static String getGroupMoveUrl(String upForGroupId)
    {
        return getApiRoot() + String.format("upforgroups/groupmove/%s", upForGroupId);
    }

    public static String getMoveSnapshotUrl(String moveXid, boolean isLive, long now)
    {
        // Same cache-bursting and bucket rule as getWorkoutSnapshotUrl, with now appended after
        // the formatted path.
        String url = getApiRoot() + String.format("moves/%s/snapshot?androidcacheburst=", moveXid) + now;
        if (!isLive)
        {
            url += "&bucket=60";
        }
        return url;
    }

    public static String getFeedItemUrl(String xid)
    {
        return getApiRoot() + "feeditems/" + xid;
    }

    public static String getNotificationsUrl()
    {
        return getApiRoot() + "users/@me/notifications?limit=10";
    }

    public static String getInboxItemReadUrl(String xid)
    {
        return getApiRoot() + String.format("inboxitems/%s/isRead", xid);
    }

    public static String getInboxDeleteMultiUrl()
    {
        return getApiRoot() + "inboxitems/deletemulti";
    }

    public static String getMoodUrl()
    {
        return getApiRoot() + "users/@me/mood";
    }

    public static String getFrequentMealsUrl()
    {
        return getApiRoot() + "users/@me/frequentMeals";
    }

    public static String getMoodEntryUrl(String moodXid)
    {
        return getApiRoot() + "mood/" + moodXid;
    }

    public static String getBodyEventUrl(String eventXid)
    {
        return getApiRoot() + "body_events/" + eventXid;
    }

    public static String getGenericEventUrl(String eventXid)
    {
        return getApiRoot() + "generic_events/" + eventXid;
    }

    public static String getCardiacEventUrl(String eventXid)
    {
        return getApiRoot() + "cardiac_events/" + eventXid;
    }

    public static String getUserEventViewUrl(String xid)
    {
        return getApiRoot() + String.format("userevents/%s/view", xid);
    }

    public static String getUserEventShareUrl(String xid)
    {
        return getApiRoot() + String.format("userevents/%s/share", xid);
    }

    public static String getUserEventUnshareUrl(String xid)
    {
        return getApiRoot() + String.format("userevents/%s/unshare", xid);
    }

    /**
     * Maps a feed object type to its detail URL; "app_post" and "generic" share one path, type
     * must not be null, and any unmatched type returns null.
     */
    public static String getObjectUrl(String xid, String type)
    {
        String url = null;

        if (type.equals("move"))
        {
            url = getMoveUrl(xid);
        }
        else if (type.equals("workout"))
        {
            url = getWorkoutUrl(xid);
        }
        else if (type.equals("sleep"))
        {
            url = getSleepUrl(xid);
        }
        else if (type.equals("meal"))
        {
            url = getMealUrl(xid);
        }
        else if (type.equals("mood"))
        {
            url = getMoodEntryUrl(xid);
        }
        else if (type.equals("water"))
        {
            url = getWaterUrl(xid);
        }
        else if (type.equals("body"))
        {
            url = getBodyEventUrl(xid);
        }
        else if (type.equals("app_post") || type.equals("generic"))
        {
            url = getGenericEventUrl(xid);
        }
        else if (type.equals("cardiac"))
        {
            url =getCardiacEventUrl(xid);
        }
        else if (type.equals("achievement"))
        {
            url = getAchievementUrl(xid);
        }
        else if (type.equals("pledge"))
        {
            url = getPledgeUrl(xid);
        }
        else if (type.equals("wellness_communication"))
        {
            url = getWellnessCommunicationUrl(xid);
        }


        return url;
    }

    public static String getTrendsUrl(String userId)
    {
        return getApiRoot() + String.format("users/%s/trends", userId);
    }

    public static String getBarcodeUrl(String barcode)
    {
        return getApiRoot() + "foods/barcode?code=" + barcode;
    }

    public static String getAliasesUrl() {
        return getApiRoot() + "users/@me/aliases";
    }

    public static String getAliasUrl(String id) {
        return getApiRoot() + "aliases/" + id;
    }

    public static String getUpUrl()
    {
        return getBaseUrl() + "up";
    }


    /**
     * Every band type other than Armstrong, null included, gets the up24 page; both paths hang off
     * the base URL, not the API root.
     */
    public static String getBandSupportUrl(BandManager.BandType bandType)
    {
        if ( bandType == BandManager.BandType.Armstrong )
        {
            return getBaseUrl() + "mob/support/health/up";
        }
        return getBaseUrl() + "mob/support/health/up24";
    }

    public static String getFoodItemsUrl(String foodCategoryId)
    {
        return getApiRoot() + "foodcategories/" + foodCategoryId + "/fooditems";
    }

    public static String getFoodCategoriesUrl()
    {
        return getApiRoot() + "foodcategories";
    }

    public static String getFoodUrl(String foodId)
    {
        return getApiRoot() + "foods/" + foodId + "/";
    }

    public static String getFoodSearchUrl(String terms)
    {
        // terms is appended as given; unlike getSearchUrl, nothing is encoded here.
        return getApiRoot() + "foods/search?q=" + terms;
    }

    public static String getAbsoluteUrl(String url)
    {
        return getBaseUrl() + url;
    }


    public static String getFeaturesUrl()
    {
        return getApiRoot() + "features";
    }

    /**
     * Each non-null argument adds one query parameter, encoded by the builder; with all three null
     * the result is just the configuration path.
     */
    public static String getConfigurationUrl(String bandType, String firmwareVersion, String bid)
    {
        Uri.Builder builder = newApiBuilder();
        builder.appendPath("configuration");
        if (bandType != null)
        {
            builder.appendQueryParameter("band_type", bandType.toString());
        }
        if (firmwareVersion != null)
        {
            builder.appendQueryParameter("fw_version", firmwareVersion);
        }
        if (bid != null)
        {
            builder.appendQueryParameter("bid", bid);
        }

        return builder.build().toString();
    }

    /**
     * Same pattern: bid and screenDensity become query parameters only when they are non-null.
     */
    public static String getAssetConfigurationUrl(String bid, String screenDensity)
    {
        Uri.Builder builder = newApiBuilder();
        builder.appendPath("asset_configuration");

        if (bid != null)
        {
            builder.appendQueryParameter("bid", bid.toString());
        }

        if (screenDensity != null)
        {
            builder.appendQueryParameter("screen_density", screenDensity.toString());
        }

        return builder.build().toString();
    }

    public static String getEventsUrl()
    {
        return getApiRoot() + "events";
    }

    public static String getFeedItemCommentsUrl(String xid)
    {
        return getApiRoot() + String.format("feeditemcomments/%s", xid);
    }


    public static String getAcknowledgementUrl()
    {
        return getApiRoot() + "users/@me/acknowledgement";
    }

    public static String getTimezoneUrl()
    {
        return getApiRoot() + "users/@me/timezone";
    }

    public static String getEmotionUrl(String xid)
    {
        return getApiRoot() + String.format("emotions/%s", xid);
    }

    public static String getAppsUrl()
    {
        return getApiRoot() + "apps";
    }

    /**
     * path is appended raw to the API root, so it must be relative with no leading slash.
     */
    public static String getApiPathUrl(String path)
    {
        return getApiRoot() + path;
    }

    public static String getAppDetailUrl(String id)
    {
        // Extends getAppsUrl with a slash and the id; getAppSiteUrl and getAppMembershipUrl build
        // on the same prefix.
        return getAppsUrl() + "/" + id;
    }

    public static String getInternalAuthUrl()
    {
        return getApiRoot() + "users/@me/auth/internal";
    }
    public static String getAppSiteUrl(String id) {
        String redirectUrl = String.format("redirect_url=%s://navigate/apps/", "pridarix-upx");
        StringBuilder builder = new StringBuilder(NudgeUrl.getAppsUrl());
        builder.append("/").append(id).append("/site?").append(redirectUrl).append(id).append("&_token=");
        return builder.toString();
    }

    public static String getAppMembershipUrl(String id) {
        StringBuilder builder = new StringBuilder(NudgeUrl.getAppsUrl());
        builder.append('/').append(id).append("/membership");
        return builder.toString();
    }

    /**
     * Both URIs come from the configuration WhatsNew holds rather than from the endpoint fields,
     * so they do not follow the endpoint type.
     */
    public static Uri getTermsUri()
    {
        return Uri.parse(WhatsNew.getWhatsNew().getConfiguration().getUpTermsUrl());
    }

    public static Uri getPrivacyUri()
    {
        return Uri.parse(WhatsNew.getWhatsNew().getConfiguration().getUpPrivacyUrl());
    }

    public static String getInsightLikeUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/like", xid);
    }

    public static String getInsightUnlikeUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/unlike", xid);
    }

    public static String getInsightDislikeUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/dislike", xid);
    }

    public static String getInsightUndislikeUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/undislike", xid);
    }

    public static String getInsightFeedbackUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/feedback", xid);
    }

    /**
     * fromWhen is in milliseconds and sent in seconds, e.g. 1500000 gives updated_after=1500,
     * while zero or less omits it; both forms ask for deleted items and 30 per page.
     */
    public static String getActivitiesUrl(Long fromWhen)
    {
        String ret = getApiRoot() + "users/@me/activities";
        if (fromWhen > 0)
        {
            ret += "?updated_after=" + String.valueOf(fromWhen / 1000) + "&list_deleted=true&limit=30";
        }
        else
        {
            ret += "?list_deleted=true&limit=30";
        }
        return ret;
    }

    public static String getAchievementUrl(String xid)
    {
        return getApiRoot() + "achievements/" + xid;
    }

    /**
     * appendPath percent-encodes userId, whereas getUserBuilder inserts its argument raw.
     */
    public static String getUserAchievementsUrl(String userId) {
        Builder builder = newApiBuilder();
        builder.appendPath("users").appendPath(userId).appendPath("achievements");
        return builder.build().toString();
    }

    public static String getPledgeUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s", xid);
    }

    public static String getWaterUrl(String xid)
    {
        return getApiRoot() + String.format("waters/%s", xid);
    }

    public static String getMyPledgesUrl()
    {
        return getApiRoot() + "users/@me/pledges";
    }

    public static String getPledgeAcceptUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s/accept", xid);
    }

    public static String getPledgeDeclineUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s/decline", xid);
    }

    public static String getPledgeRepeatUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s/repeat", xid);
    }

    public static String getPledgePrivacyUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s/privacy", xid);
    }

    public static String getPledgeCommentsUrl(String xid)
    {
        return getApiRoot() + String.format("pledges/%s/comments", xid);
    }

    public static String getBandEventsUrl() {
        return getApiRoot() + "users/@me/bandevents";
    }

    public static String getAppForegroundUrl() {
        return getApiRoot() + "users/@me/app_foreground";
    }

    /**
     * Only "move" has an external share URL; other types return null.
     */
    public static String getExternalShareUrl(String type, String xid) {
        String url = null;
        if (type.equals("move")) {
            url = getApiRoot() + String.format("moves/%s/share/external", xid);
        }
        return url;
    }

    /**
     * Types map to plural path segments, e.g. "sleep" with "x1" gives root +
     * "sleeps/x1/share/notify"; "duel" takes its own pattern, and unknown types return null.
     */
    public static String getShareNotifyUrl(String type, String xid) {
        String url = null;
        String path = null;
        if (type.equals("move")) {
            path = "moves";
        } else if (type.equals("workout")) {
            path = "workouts";
        } else if (type.equals("sleep")) {
            path = "sleeps";
        } else if (type.equals("meal")) {
            path = "meals";
        } else if (type.equals("achievement")) {
            path = "achievements";
        } else if (type.equals("pledge")) {
            path = "pledges";
        } else if (type.equals("duel")) {
            url = getApiRoot() + String.format("duel/matches/%s/notify", xid);
        }

        return url != null ? url : path != null ? getApiRoot() + String.format("%s/%s/share/notify", path, xid) : null;
    }

    public static String getInsightReadUrl(String xid)
    {
        return getApiRoot() + String.format("insights/%s/read", xid);
    }

    public static String getFirmwareUrl(String firmwareXid)
    {
        return getApiRoot() + String.format("firmwares/%s", firmwareXid);
    }

    /**
     * All-null arguments give root + "duel/matches" with no query.
     */
    public static String getDefaultMatchesUrl() {
        return getUserMatchesUrl(null, null, null);
    }

    public static String getMatchInviteUrl(String id) {
        return getApiRoot() + "duel/match_invites/" + id;
    }

    public static String getMatchesUrl(String[] status, Integer size) {
        return getUserMatchesUrl(null, status, size);
    }

    public static String getDuelUserUrl(String id) {
        return getApiRoot() + "duel/users/" + id;
    }

    /**
     * A builder holding only a path renders as a slash-led relative string, e.g. size 10 and
     * statuses "a","b" give "/duel/matches?size=10&status=a&status=b"; each status repeats the
     * parameter, and query values are encoded.
     */
    public static String getUserMatchesUrl(String id, String[] status, Integer size) {
        String url = id != null ? String.format("/duel/users/%s/matches", id) : "/duel/matches";

        Uri.Builder builder = new Uri.Builder();
        builder.path(url);
        if (size != null) {
            builder.appendQueryParameter("size", size.toString());
        }
        if (status != null) {
            for (String s : status) {
                builder.appendQueryParameter("status", s);
            }
        }

        // Drop the leading slash; the API root already ends with one.
        return getApiRoot() +  builder.toString().substring(1);
    }

    /**
     * Same leading-slash trim as getUserMatchesUrl, with at most one status parameter.
     */
    public static String getMatchInvitesUrl(String status) {
        Uri.Builder builder = new Uri.Builder();
        builder.path("/duel/match_invites");
        if (status != null) {
            builder.appendQueryParameter("status", status);
        }
        return getApiRoot() + builder.toString().substring(1);
    }

    public static String getDuelMatchUrl(String id) {
        // Several getters below append to this match path, for history, details and comments.
        return getApiRoot() + "duel/matches/" + id;
    }

    public static String getDuelMatchHistoryUrl(String id) {
        return getDuelMatchUrl(id) + "/history";
    }

    public static String getDuelPlayerUrl(String id) {
        return getApiRoot() + "duel/players/" + id;
    }

    public static String getDuelStatisticsUrl() {
        return getApiRoot() + "duel/users/@me/statistics";
    }

    public static String getDuelRecordUrl(String id) {
        return getApiRoot() + "duel/users/" + id + "/record";
    }

    public static String getGoogleNowUrl() {
        return getApiRoot() + "users/@me/googlenow";
    }

    public static String getDuelOpponentsUrl() {
        return getApiRoot() + "duel/users/@me/opponents";
    }

    public static String getDuelDetailsUrl(String id) {
        return getDuelMatchUrl(id) + "/details";
    }

    public static String getDuelFoesUrl() {
        return getApiRoot() + "duel/users/@me/foes";
    }

    public static String getDuelCommentsUrl() {
        return getApiRoot() + "duel/comments";
    }

    /**
     * Returns the same string as getDuelCommentsUrl.
     */
    public static String getDuelCommentsBaseUrl() {
        return getDuelCommentsUrl();
    }

    public static String getDuelCommentUrl(String id) {
        return getDuelCommentsUrl() + "/" + id;
    }

    public static String getMatchCommentsUrl(String xid)
    {
        return getDuelMatchUrl(xid) + "/comments";
    }

    public static String getExternalInvitesUrl() {
        return getApiRoot() + "users/@me/externalFriends/invites";
    }

    public static String getDuelSuggestionsUrl() {
        return getApiRoot() + "duel/suggestions";
    }

    /**
     * A web page under the base URL, not the API root.
     */
    public static String getInsightUrl(String xid)
    {
        return getBaseUrl() + String.format("up/insights/%s", xid);
    }

    public static String getHelpUrl() {
        return "https://vendor.example/kb/toc/androidnativehelp.html";
    }

    public static String getAmexTagsGetUrl() {
        return getApiRoot() + "merchants/amex/tags/get";
    }

    public static String getAmexTagsLinkUrl() {
        return getApiRoot() + "merchants/amex/tags/link";
    }

    public static String getAmexTagsApplyUrl() {
        return getApiRoot() + "merchants/amex/tags/apply";
    }

    public static String getAmexTagsUnlinkUrl() {
        return getApiRoot() + "merchants/amex/tags/unlink";
    }

    public static String getAmexTagsSuspendUrl() {
        return getApiRoot() + "merchants/amex/tags/suspend";
    }

    public static String getAmexTagsResumeUrl() {
        return getApiRoot() + "merchants/amex/tags/resume";
    }

    public static String getBandInfoUrl() {
        return getApiRoot() + "users/@me/bandinfo";
    }

    public static String getRecoveryUrl(String id) {
        return getApiRoot() + String.format("recoveries/%s", id);
    }

    /**
     * The language code from Utils fills the locn parameter, which comes last.
     */
    public static String getStoreUrl() {
        String query = String.format("locn=%s", Utils.getLanguageCode());
        return "https://vendor.example/store/fitness-trackers?utm_source=Android&utm_medium=App&utm_term=&utm_content=&utm_campaign=UP%20App%20-%20Left%20Rail&" + query;
    }

    public static String getLocationUrl() {
        return getApiRoot() + "users/@me/location";
    }

    public static String getDuelMatchWebUrl(String id) {
        return String.format("https://vendor.example/up/duel/matches/%s", id);
    }

    /**
     * appendPath encodes id, and accept picks the final segment.
     */
    public static String getConversationResponseUrl(String id, boolean accept) {
        Builder builder = newApiBuilder();
        builder.appendPath("conversations").appendPath(id);
        builder.appendPath(accept ? "accept" : "decline");
        return builder.build().toString();
    }

    /**
     * appendPath percent-encodes id, and build() produces the final string.
     */
    public static String getQuestionUrl(String id) {
        Builder builder = newApiBuilder();
        builder.appendPath("questions").appendPath(id);
        return builder.build().toString();
    }

    /**
     * Encoded path segments here, so id goes in raw, as in getUserBuilder.
     */
    public static String getUserQuestionsUrl(String id) {
        Builder builder = newApiBuilder();
        builder.appendEncodedPath("users").appendEncodedPath(id)
                .appendEncodedPath("questions");
        return builder.build().toString();
    }

    public static String getTosAcceptUrl(String xid) {
        return getApiRoot() + String.format("tos/%s/accept", xid);
    }

    /**
     * Same string as getInternalAuthUrl.
     */
    public static String getInternalSessionUrl() {
        return getApiRoot() + "users/@me/auth/internal";
    }

    /**
     * The token and language code are placed unencoded in the query of a page under the base URL.
     */
    public static String getHelpStartUrl(String token) {
        return getBaseUrl() + String.format("help/app/start?_token=%s&locn=%s", token,
                Utils.getLanguageCode());
    }

    /**
     * id is appended raw; the state parameter is "accepted" or "dismissed".
     */
    public static String getOverlayAckUrl(String id, boolean accepted) {
        Builder builder = newApiBuilder();
        builder.appendEncodedPath("overlay");
        builder.appendEncodedPath(id);
        builder.appendEncodedPath("acknowledge");
        builder.appendQueryParameter("state", accepted ? "accepted" : "dismissed");
        return builder.build().toString();
    }

    public static String getMovesByDateUrl(String date) {
        Builder builder = NudgeUrl.getUserBuilder("@me");
        builder.appendPath("moves");
        builder.appendQueryParameter("date", date);
        return builder.build().toString();
    }
}
