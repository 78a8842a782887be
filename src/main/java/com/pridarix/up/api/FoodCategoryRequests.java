/*
 * Groups GET requests for food browsing: the category list, the user's frequent meals, the foods
 * in one category and a text search. The two item-list requests page the same way, where a
 * relative next-page path from setNextUrl replaces the first-page URL. Each parseBody rejects a
 * response that failed to parse, is an error or reports isNull(), and otherwise hands rsp.data on
 * unchanged.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.FoodCategory;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FoodCategoryRequests {
    public static class CategoriesRequest extends ArmstrongRequest<FoodCategory.FoodCategories> {

        public CategoriesRequest(Context context,
                ArmstrongTask.OnTaskResultListener<FoodCategory.FoodCategories> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();

            description = NudgeUrl.getFoodCategoriesUrl();

            apiRequest.withUrl(description).withMethod("GET").disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            JBLog.debug("ArmstrongTask", "commit ");
            Response<FoodCategory.FoodCategories> rsp = Response.getBuilder(
                    FoodCategory.FoodCategories.class)
                    .createFromJson(body);
            // A response is accepted only if it parsed, is not flagged as an error and isNull() is
            // false; any of the three makes the request fail with no result set.
            if (rsp == null || rsp.isError() || rsp.isNull()) {
                return false;
            }

            setResult(rsp.data);

            return true;
        }

    }

    /**
     * Lists the items returned by the frequent-meals URL; unlike the other item requests it has no
     * next-page path.
     */
    public static class MyPicksRequest extends ArmstrongRequest<FoodCategory.FoodItems> {

        public MyPicksRequest(Context context, ArmstrongTask.OnTaskResultListener<FoodCategory.FoodItems> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();

            description = NudgeUrl.getFrequentMealsUrl();

            apiRequest.withUrl(description).withMethod("GET").disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<FoodCategory.FoodItems> rsp = Response.getBuilder(
                    FoodCategory.FoodItems.class)
                    .createFromJson(body);
            if (rsp == null || rsp.isError() || rsp.isNull()) {
                return false;
            }

            setResult(rsp.data);
            return true;
        }
    }


    public static class CategoryFoodItemsRequest extends ArmstrongRequest<FoodCategory.FoodItems> {
        /**
         * categoryId is fixed for the request; only the page changes, through nextUrl.
         */
        private final String categoryId;
        private String nextUrl = null;

        public CategoryFoodItemsRequest(Context context, String categoryId,
                ArmstrongTask.OnTaskResultListener<FoodCategory.FoodItems> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
            this.categoryId = categoryId;
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();


            if (nextUrl != null) {
                // A next-page path is appended to the base URL unchanged, and categoryId is then
                // not used at all.
                description = NudgeUrl.getBaseUrl() + nextUrl;
            } else {
                description = NudgeUrl.getFoodItemsUrl(categoryId);
            }

            apiRequest.withUrl(description).withMethod("GET").disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            JBLog.debug("ArmstrongTask", "commit ");
            Response<FoodCategory.FoodItems> rsp = Response.getBuilder(
                    FoodCategory.FoodItems.class)
                    .createFromJson(body);
            if (rsp == null || rsp.isError() || rsp.isNull()) {
                return false;
            }

            setResult(rsp.data);

            return true;
        }

        /**
         * The URL is read from nextUrl when the request is prepared, so the path has to be set
         * before the request runs.
         */
        public void setNextUrl(String url) {
            nextUrl = url;
        }
    }

    public static class FoodSearchRequest extends ArmstrongRequest<FoodCategory.FoodItems> {
        /**
         * Holds the raw search text until the first page is prepared, after which it holds the
         * encoded text.
         */
        private String query;
        private String nextUrl = null;

        public FoodSearchRequest(Context context, String query,
                ArmstrongTask.OnTaskResultListener<FoodCategory.FoodItems> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
            this.query = query;
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();


            // A next-page path is appended to the base URL as sent and replaces the search URL.
            if (nextUrl != null) {
                description = NudgeUrl.getBaseUrl() + nextUrl;
            } else {
                try {
                    // The stored query is replaced by its URL-encoded form, e.g. "apple pie"
                    // becomes "apple+pie". UTF-8 is always supported in Java, so the catch branch,
                    // which falls back to the raw query, does not run in practice.
                    query = URLEncoder.encode(query, "utf-8");
                    description = NudgeUrl.getFoodSearchUrl(query);
                } catch (UnsupportedEncodingException e) {
                    description = NudgeUrl.getFoodSearchUrl(query);
                }
            }
            apiRequest.withUrl(description).withMethod("GET").disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            JBLog.debug("ArmstrongTask", "commit ");
            Response<FoodCategory.FoodItems> rsp = Response.getBuilder(
                    FoodCategory.FoodItems.class)
                    .createFromJson(body);
            if (rsp == null || rsp.isError() || rsp.isNull()) {
                return false;
            }

            setResult(rsp.data);

            return true;
        }

        /**
         * As with CategoryFoodItemsRequest, a set path makes the search query unused for that
         * request.
         */
        public void setNextUrl(String url) {
            nextUrl = url;
        }
    }
}
