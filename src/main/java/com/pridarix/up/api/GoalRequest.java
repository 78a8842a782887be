/*
 * Sends the user's eat, sleep and move goals to the server in one POST. Callers add each goal they
 * want to change to a list of name-value pairs, and that list becomes the post body when the
 * request is configured.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoalRequest {
    public static class GoalsUpdate extends ArmstrongRequest<Boolean> {
        /**
         * Pairs are appended, never replaced: calling addEatGoal twice leaves two eat_goal entries
         * in the list.
         */
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        public GoalsUpdate(Context context,
                           OnTaskResultListener<Boolean> resultListener) {
            super(context, 0, resultListener);
        }

        public void addEatGoal(int caloriesGoal) {
            params.add(new BasicNameValuePair("eat_goal", String.valueOf(caloriesGoal)));
        }

        public void addSleepGoal(int sleepGoal) {
            params.add(new BasicNameValuePair("sleep_goal", String.valueOf(sleepGoal)));
        }

        public void addMoveGoal(int stepsGoal) {
            params.add(new BasicNameValuePair("move_goal", String.valueOf(stepsGoal)));
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }
            description = NudgeUrl.getUserGoalsUrl();
            apiRequest.withPostParams(params);
            apiRequest.withUrl(description);
            apiRequest.withMethod("POST");

            return true;
        }

        /**
         * The response body is not read; reaching this point sets the result to true.
         */
        @Override
        protected boolean parseBody(String response) {
            setResult(true);
            return true;
        }
    }


}
