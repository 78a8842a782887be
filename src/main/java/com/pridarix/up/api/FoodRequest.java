/*
 * Fetches a user's water record and a single meal with GET requests. The water response has save()
 * called on it before being handed on, while the meal response gets its owner's metrics attached
 * from local lookup so the listener receives both together.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UserMetrics;
import com.pridarix.up.datamodel.Water;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class FoodRequest {
    public static final String TAG = "armstrong.api.FoodRequest";

    public static class GetWaterRequest extends ArmstrongRequest<Water> {
        String userXid;

        public GetWaterRequest(Context context, String userXid, ArmstrongTask.OnTaskResultListener<Water> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
            this.userXid = userXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            // A missing user xid makes the request unavailable, so no call is made without one.
            if (!super.isProviderAvailable() || userXid == null) {
                return false;
            }

            String eventsUrl = NudgeUrl.getWaterUrl(userXid);

            apiRequest.withUrl(eventsUrl).withMethod("GET").disableRetry();

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            Response<Water> rsp = Response.getBuilder(Water.class).createFromJson(body);

            // Besides parse failure and missing data, a response that rsp.isValid() reports as
            // invalid is also rejected.
            if (rsp == null || rsp.data == null || !rsp.isValid()) {
                return false;
            }

            // save() runs before the result is set, so it happens whether or not a listener reads
            // the result.
            rsp.data.save();
            setResult(rsp.data);
            return true;
        }

    }

    public static class GetFoodRequest extends ArmstrongRequest<Food> {
        String foodXid;

        public GetFoodRequest(Context context, String foodXid, ArmstrongTask.OnTaskResultListener<Food> onTaskResultListener) {
            super(context, 0, onTaskResultListener);
            this.foodXid = foodXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getMealUrl(foodXid);

            apiRequest.withMethod("GET").disableRetry().withUrl(description);

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            JBLog.debug("ArmstrongTask", "received food response");

            Response<Food> rsp = Response.getBuilder(Food.class).createFromJson(body);

            if (rsp == null || rsp.data == null) {
                return false;
            }

            Food food = rsp.data;
            // Metrics are looked up by the xid of the food's user through
            // UserMetrics.getUserMetrics rather than taken from the response.
            food.metrics = UserMetrics.getUserMetrics(food.user().xid);

            setResult(food);

            return true;
        }
    }
}
