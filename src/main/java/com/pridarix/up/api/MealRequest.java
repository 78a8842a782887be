/*
 * Groups the meal and place network requests, plus two local database lookups, as nested task
 * classes. Each request class fills apiRequest with a URL, an HTTP method and any form fields or
 * files inside isProviderAvailable, and returns false when the base check fails or the local data
 * it needs is missing. It then reads the reply in parseBody or parseStream. The upload classes
 * read a meal row from ArmstrongProvider's database, send its fields and images, and write the
 * sync state or the server's copy back inside a database transaction. GetMealFromDb and
 * GetMealsFromDb only read the database in execute and attach the current User to each Meal.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Meal;
import com.pridarix.up.datamodel.Place;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UpArray;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder class only. Each nested class is built with a Context and an OnTaskResultListener, and
 * the listener's type matches the value passed to setResult.
 */
public class MealRequest {
    /**
     * Returns the list of nearby places as a Place[] object
     */
    public static class GetPlacesFromServer extends ArmstrongRequest<Place[]> {
        private final double latitude;
        private final double longitude;
        /**
         * Boxed so it can be null; a null accuracy leaves the third coordinate out of the URL.
         */
        private final Float accuracy;
        public final String query;

        public GetPlacesFromServer(Context context, double latitude, double longitude, Float accuracy, String query, OnTaskResultListener<Place[]> listener) {
            super(context, 0, listener);
            this.longitude = longitude;

            this.latitude = latitude;
            this.accuracy = accuracy;
            this.query = query;

        }

        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;
            // description is the inherited field that holds the final URL; it is assigned here and
            // then appended to, so this assignment must come first.
            description = NudgeUrl.getPlacesUrl();

            // Example: latitude 37.5, longitude -122.25 and accuracy 20.0 append
            // "37.5,-122.25,20.0". The query is appended URL-encoded.
            description += String.valueOf(latitude) + "," + String.valueOf(longitude);

            if (accuracy != null)
                description += "," + accuracy.toString();
            // A null or empty query adds no query string. For example, "thai food" becomes
            // "?query=thai%20food" through Uri.encode.
            if (query != null && query.length() > 0)
                description += "?query=" + Uri.encode(query);

            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }


        @Override
        protected boolean parseBody(String body) {
            // Places are nested as data.nearby.items. If any level is missing, this returns false
            // and no result is set.
            Response<Place.Places> res = Response.getBuilder(Place.Places.class).createFromJson(body);
            if (res == null || res.data == null || res.data.nearby == null || res.data.nearby.items == null)
                return false;
            setResult(res.data.nearby.items);
            return true;
        }
    }

    /**
     * A concrete subclass is needed because Response.getBuilder takes a Class, and a class literal
     * cannot carry the generic argument of UpArray<Meal>.
     */
    private static class GetMealsData extends UpArray<Meal> {
    }

    public static class GetMealsFromServer extends ArmstrongRequest<Meal[]> {
        private final int limit = 10;

        public GetMealsFromServer(Context context, OnTaskResultListener<Meal[]> listener) {
            super(context, 0, listener);
        }


        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;
            description = NudgeUrl.getUserMealsUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }


        @Override
        protected boolean parseBody(String body) {
            // Parses into the GetMealsData wrapper; a reply without data or items returns false.
            Response<GetMealsData> res = Response.getBuilder(GetMealsData.class).createFromJson(body);
            if (res == null || res.data == null || res.data.items == null)
                return false;
            setResult(res.data.items);
            return true;
        }
    }

    /**
     * Downloads a meal's photo from the server and stores it with the local meal.
     */
    public static class GetMealImageFromServer extends ArmstrongRequest<Meal> {
        /**
         * Exactly one lookup key is used: a null mealXid selects the lookup by mealId, and the xid
         * constructor sets mealId to -1.
         */
        private final String mealXid;
        private final long mealId;

        public GetMealImageFromServer(final Context context, long mealId, OnTaskResultListener<Meal> listener) {
            super(context, 0, listener);
            this.mealId = mealId;
            mealXid = null;
        }

        public GetMealImageFromServer(final Context context, String meal, OnTaskResultListener<Meal> listener) {
            super(context, 0, listener);
            mealId = -1;
            mealXid = meal;
        }

        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            // Reads the meal only to get its image path; the same lookup is repeated in
            // parseStream.
            Meal meal = ((mealXid == null) ? Meal.builder.query(db, mealId) : Meal.builder.query(db, mealXid));

            // A meal with no stored image path returns false, so no download URL is set.
            if (meal == null || meal.image == null || meal.image.length() == 0)
                return false;

            // meal.image is treated as a path relative to the server base URL, so it is
            // concatenated without a separator.
            description = NudgeUrl.getBaseUrl() + meal.image;
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;
        }

        @Override
        protected boolean parseStream(InputStream istream) {
            boolean ret = true;
            // Database portion
            {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                Meal meal;
                try {
                    meal = ((mealXid == null) ? Meal.builder.query(db, mealId) : Meal.builder.query(db, mealXid));

                    if (meal == null) {
                        return false;
                    }

                    if (!meal.loadMealPhoto(context, istream, db)) {
                        return false;
                    }

                    // Commits only when the row is updated by its _id column.
                    if (Meal.builder.updateWhereEquals(db, meal, "_id"))
                        db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Runs after the transaction is closed; no code path returns false after
                // loadMealPhoto succeeds.
                setResult(meal);
            }
            return ret;
        }
    }

    /**
     * Posts the editable fields of an existing meal to the partial-update URL for its xid. On
     * reply it clears sync bit 8 and the request id on the local row.
     */
    public static class MealPartialUpdate extends ArmstrongRequest<Boolean> {

        private final long mealId;
        /**
         * Photo map copied from the caller by putAll; when non-empty it is passed to withPhotos.
         */
        private HashMap<String, Integer> extraParams = new HashMap<String, Integer>();
        private Food food;
        Context requestContext;

        public MealPartialUpdate(final Context context, Food meal, OnTaskResultListener<Boolean> listener, HashMap<String, Integer> pParams) {
            // The Food-based constructors dereference meal, so a null Food throws here. They also
            // forward the meal's request_id to the base class.
            super(context, meal.request_id, listener);
            this.food = meal;
            this.mealId = food.id;
            this.requestContext = context;

            extraParams.putAll(pParams);
            stopThreading();
        }

        public MealPartialUpdate(final Context context, Food meal, OnTaskResultListener<Boolean> listener) {
            super(context, meal.request_id, listener);
            this.food = meal;
            this.mealId = food.id;
            this.requestContext = context;
            stopThreading();
        }

        public MealPartialUpdate(final Context context, long mealId, OnTaskResultListener<Boolean> listener) {
            // The id-only constructor leaves food null; isProviderAvailable loads it from the
            // database.
            super(context, 0, listener);
            this.mealId = mealId;
            this.requestContext = context;
            stopThreading();
        }


        protected boolean isProviderAvailable() {
            JBLog.debug("ArmstrongTask", "setUp()");
            if (!super.isProviderAvailable())
                return false;

            // A Food passed in is used as is; only the id-only path queries the database.
            if (food == null)
                food = Food.builder.query(ArmstrongProvider.getDatabase(), mealId);
            if (food == null)
                return false;

            // LinkedHashMap keeps the fields in the order they are put, so the form is built in
            // this order.
            Map<String, String> fields = new LinkedHashMap<String, String>();

                fields.put("sub_type", String.valueOf(food.sub_type));

                fields.put("place_lat", Double.toString(food.place_lat));
                fields.put("place_lon", Double.toString(food.place_lon));
                fields.put("time_created", String.valueOf(food.time_created));
                // food.details is dereferenced here and for tz below, so it must be non-null.
                fields.put("place_acc", String.valueOf(food.details.accuracy));

                // The literal string "null" is treated the same as no image.
                if (food.image != null && !food.image.equals("null")) {
                    JBLog.debug("ArmstrongTask", "Partial Update meal image = " + food.image);
                    // A path under the app's meals data folder is a local file and is attached as
                    // a JPEG under the "photo" parameter. Any other value is sent as the "image"
                    // field.
                    if (!food.image.startsWith(ActivityUtil.getMealsDataPath(requestContext))) { // not a local file, send the value as is
                        fields.put("image", String.valueOf(food.image));
                    } else {
                        // New Image should be sent as an attachement file
                        apiRequest.withFile(food.image, "image/jpeg");
                        apiRequest.withFileParamName("photo");
                    }
                }
                fields.put("tz", food.details.tz);
                fields.put("share", String.valueOf(food.shared));
                fields.put("note", food.note);
                fields.put("place_name", food.place_name);

                if (extraParams.size() > 0) {
                    apiRequest.withPhotos(extraParams, "image/jpeg");
                }

                // Collects every item for the "items" field.
                ArrayList<FoodItem> items = new ArrayList<FoodItem>();
                int len = food.getItems().items.size();

                for (int i = 0; i < len; i++) {
                    FoodItem item = food.getItems().items.get(i);
                    JBLog.debug("ArmstrongTask", "new Update sending image urls = " + item.image);
                    // Local file paths and placeholder images are blanked, so the server receives
                    // null for those item images instead of a device path.
                    if (item.image != null && (item.image.startsWith(ActivityUtil.getMealsDataPath(requestContext)) || item.image.contains("meal_placeholder"))) {
                        item.image = null;
                    }
                    items.add(item);
                }

                // The whole item list is serialized into a single JSON string field.
                fields.put("items", Builder.generateJson(items));

                // The update is addressed by the meal's xid, while the database lookups use the
                // local _id.
                description = NudgeUrl.getMealPartialUpdateUrl(food.xid);

                JBLog.debug("ArmstrongTask", "setUp()4 uri = " + description);

                apiRequest.setParams(fields);
                apiRequest.setUrl(description);
                apiRequest.setMethod("POST");
                return true;

        }

        @Override
        protected boolean parseBody(String body) {
            boolean ret = true;
            // Database portion
            {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                try {
                    // The reply body is not read; only the local row is updated.
                    Meal meal = Meal.builder.query(db, mealId);

                    if (meal == null) {
                        return false;
                    }

                    // Update the sync state
                    meal.sync_state &= ~8;
                    // An empty request_id unlinks the row from this finished request.
                    meal.request_id = new String();
                    // Stores seconds, not milliseconds.
                    meal.last_sync = System.currentTimeMillis() / 1000;
                    if (!Meal.builder.updateWhereEquals(db, meal, "_id"))
                        return false;
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // The result is only a success flag
            setResult(true);


            return ret;
        }

    }

    /**
     * Posts a locally created meal to the server and replaces the local copy
     * with the one returned by the server.
     */
    public static class NewMeal extends ArmstrongRequest<Food> {
        private final long mealId;
        private HashMap<String, Integer> extraParams = new HashMap<String, Integer>();

        public NewMeal(final Context context, long meal, OnTaskResultListener<Food> listener, HashMap<String, Integer> pParams) {
            super(context, 0, listener);

            mealId = meal;
            // Used only to find the meals data path when deciding which images are local files.
            context5 = context;
            extraParams.putAll(pParams);
            stopThreading();
        }

        Context context5;

        public NewMeal(final Context context, long meal, OnTaskResultListener<Food> listener) {
            super(context, 0, listener);

            mealId = meal;
            context5 = context;
            stopThreading();
        }

        public NewMeal(final Context context, Food food, OnTaskResultListener<Food> listener) {
            // Forwards the Food's request_id to the base class but keeps only its id; the row is
            // re-read from the database in isProviderAvailable.
            super(context, food.request_id, listener);
            mealId = food.id;
            context5 = context;
            stopThreading();
        }

        /**
         * Instance field filled during isProviderAvailable and handed to apiRequest as the form
         * parameters.
         */
        Map<String, String> fields = new LinkedHashMap<String, String>();

        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable())
                return false;

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            Food meal;
            try {
                JBLog.debug("TAG", "new meal id = " + mealId);
                meal = Food.builder.query(db, mealId);


                if (meal == null) {
                    JBLog.error("ArmstrongTask", "NewMeal >>> Meal found");
                    return false;
                }

                // Need a valid local xid to send this meal to server.
                if (!meal.isLocal()) {
                    JBLog.error("ArmstrongTask", "NewMeal >>> meal does not have a local xid");
                    return false;
                }

                // Check if this meal needs a new XID.
                if ((meal.sync_state & 4) == 0) {
                    JBLog.error("ArmstrongTask", "NewMeal >>> Meal doesn't need a new XID");
                } else if ((meal.sync_state & 0x20) != 0) {
                    //Check if a request for this meal is already progress.
                    if (RequestManager.isPending(meal.request_id)) {
                        JBLog.error("ArmstrongTask", "NewMeal >>> Meal new XID request already pending");
                        return false;
                    }
                }

                // Mark the meal as pending under this request
                meal.sync_state |= 0x20;
                meal.request_id = requestId;
                if (!Food.builder.updateWhereEquals(db, meal, "_id"))
                    return false;

                db.setTransactionSuccessful();
            } catch (Throwable exception) {
                JBLog.error("ArmstrongTask", "NewMeal >>> Exception: " + exception.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }

            // Now build our POST content
            fields.put("sub_type", String.valueOf(meal.sub_type));

            fields.put("place_lat", Double.toString(meal.place_lat));
            fields.put("place_lon", Double.toString(meal.place_lon));
            fields.put("time_created", String.valueOf(meal.time_created));
            fields.put("place_acc", String.valueOf(meal.details.accuracy));

            if (meal.image != null && !meal.image.equals("null")) {
                JBLog.debug("ArmstrongTask", "New Update meal image = " + meal.image);

                if (!meal.image.startsWith(ActivityUtil.getMealsDataPath(context5))) { // not a local file, send the value as is
                    fields.put("image", String.valueOf(meal.image));
                } else {
                    // New Image should be sent as an attachement file
                    apiRequest.withFile(meal.image, "image/jpeg");
                    apiRequest.withFileParamName("photo");
                }
            }
            fields.put("tz", meal.details.tz);
            fields.put("share", String.valueOf(meal.shared));
            fields.put("note", meal.note);
            fields.put("place_name", meal.place_name);

            if (extraParams.size() > 0) {
                apiRequest.withPhotos(extraParams, "image/jpeg");
            }

            ArrayList<FoodItem> items = new ArrayList<FoodItem>();
            int len = meal.getItems().items.size();

            for (int i = 0; i < len; i++) {
                FoodItem item = meal.getItems().items.get(i);
                JBLog.debug("ArmstrongTask", "new Update sending image urls = " + item.image);
                if (item.image != null && (item.image.startsWith(ActivityUtil.getMealsDataPath(context5)) || item.image.contains("meal_placeholder"))) {
                    item.image = null;
                }
                items.add(item);
            }

            fields.put("items", Builder.generateJson(items));

            // Posts to the same user meals URL that GetMealsFromServer reads with GET.
            description = NudgeUrl.getUserMealsUrl();

            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setParams(fields);
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Food meal;

            // Database portion
            {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                try {
                    // Deleting the local row and saving the server copy share one transaction. A
                    // reply without an xid returns before the commit.
                    meal = Food.builder.query(db, mealId);

                    if (meal != null) {
                        meal.delete();
                    }

                    // Retrieve the new xid
                    Response<Food> res = Response.getBuilder(Food.class).createFromJson(body);
                    if (res == null || res.data == null || res.data.xid == null || res.data.xid.length() == 0)
                        return false;

                    // Saves the server version, which carries the server-assigned xid.
                    res.data.save();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                setResult(meal);
                return true;
            }

        }

    }

    /**
     * Queries the local DB to get the meal by its id or xid.
     * If unable to fetch reason is logged.
     */
    public static class GetMealFromDb extends ArmstrongTask<Meal> {
        private final long mealId;
        private final String mealXid;

        public GetMealFromDb(final Context context, long mealId, OnTaskResultListener<Meal> listener) {
            super(0, listener);
            this.mealId = mealId;
            this.mealXid = null;
        }

        public GetMealFromDb(final Context context, String xid, OnTaskResultListener<Meal> listener) {
            super(0, listener);
            this.mealId = -1;
            this.mealXid = xid;
        }

        @Override
        protected boolean execute() {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                // Same id-or-xid selection as GetMealImageFromServer.
                Meal meal = ((mealXid == null) ? Meal.builder.query(db, mealId) : Meal.builder.query(db, mealXid));

                if (meal == null) {
                    return false;
                }
                // The database row does not hold the User object, so the current user is attached
                // before the result is delivered.
                meal.user = User.getCurrent();

                setResult(meal);
                db.setTransactionSuccessful();
            } catch (Throwable exception) {
                JBLog.error("ArmstrongTask", "GetMealFromDb >>> SQLException: " + exception.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }
            return true;
        }
    }

    /**
     * Queries the local DB for the current user's meals created within one day.
     */
    public static class GetMealsFromDb extends ArmstrongTask<Meal[]> {

        /**
         * Start of the window in seconds, compared directly with time_created.
         */
        public final long dayStart;
        private final long dayEnd;

        public GetMealsFromDb(final Context context, long timestamp, OnTaskResultListener<Meal[]> listener) {
            super(0, listener);
            dayStart = timestamp;
            // The window is inclusive at both ends and spans 86400 seconds. For example, timestamp
            // 86400 gives dayEnd 172799.
            dayEnd = dayStart + 86400 - 1;
        }

        @Override
        protected boolean execute() {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                // The argument order must match the three ? placeholders: user xid, start, end.
                String[] selectionArgs = {Utils.getUserXid(context), Long.toString(dayStart), Long.toString(dayEnd)};
                Meal[] meals = Meal.builder.query(db, null, "user_xid = ? AND time_created >= ? AND time_created <= ?", selectionArgs, null, null);
                // Only a null array fails; an empty day is still delivered as a result.
                if (meals == null) {
                    return false;
                }
                // Need to augment each with USER object
                for (Meal meal : meals) {
                    meal.user = User.getCurrent();
                }
                setResult(meals);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        }
    }
}
