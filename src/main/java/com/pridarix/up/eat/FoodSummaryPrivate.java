/*
 * Loads a user's events for one date, folds them into one combined Food for the
 * FoodReviewActivity, and hands both the combined food and the separate foods to the activity's
 * views. load enqueues a UserEventsTask whose result goes to the inner EventsResultHandler. That
 * handler rebuilds the foods list, sums the nutrition details, attaches metrics and goals, and
 * binds everything to the activity. findFoodXid reads the foods list the handler fills, so it
 * finds matches only after a load has completed, and cancelLoad stops the latest pending task.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.pridarix.up.R;
import com.pridarix.up.api.UserEventsTask;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserMetrics;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.recordingviews.FoodTimeSummaryView;
import com.pridarix.up.utils.ScoreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FoodSummaryPrivate
{
    private static final String TAG = "armstrong.eat.FoodSummaryPrivate";
    private FoodReviewActivity activity;

    private UserEventsTask.GetActivitiesForDate activityTask;
    private EventsResultHandler resultHandler;
    private String userXid;
    /**
     * Holds the separate foods from the most recent result, in result order; it is cleared and
     * refilled on each non-null result and is what findFoodXid searches.
     */
    ArrayList<Food> foods = new ArrayList<Food>();

    public void load() {
        // A new task replaces the field on every call without cancelling the previous one, so
        // cancelLoad only reaches the latest task.
        activityTask = new UserEventsTask.GetActivitiesForDate(activity, userXid, resultHandler);
        activityTask.setFilter(2);
        activityTask.enqueue();
    }

    public void cancelLoad() {
        if (activityTask != null) {
            activityTask.cancel();
        }
        // Clearing the field means a second call, or a call before any load, does nothing more.
        activityTask = null;
    }

    /**
     * Returns the xid of the first food in foods whose item list holds an item with the given xid.
     * It returns null for a null or empty xid, when nothing matches, and before any result has
     * filled foods.
     */
    protected String findFoodXid(String foodItemXid)
    {
        if (foodItemXid == null || foodItemXid.length() == 0)
        {
            return null;
        }
        else
        {
            for (Food food : foods)
            {
                for (Iterator<FoodItem> it = food.getItems().items.iterator(); it.hasNext(); )
                {
                    FoodItem foodItem = it.next();
                    if (foodItemXid.equals(foodItem.xid))
                    {
                        return food.xid;
                    }
                }
            }
        }
        return null;
    }


    /**
     * The handler is built once here and reused by every task that load creates.
     */
    public FoodSummaryPrivate(FoodReviewActivity foodReview, String xid) {
        userXid = xid;
        this.activity = foodReview;

        resultHandler = new EventsResultHandler(foodReview);
    }

    /**
     * Replaces each goal field of the food with the value of a ScoreUtils.MealGoal helper, given
     * the second element of the matching array in the user's stored score goals and the score's
     * user metrics. With no stored score for userXid, the food's goals are left as they were.
     */
    public void applyGoals(Food food) {

        Score score = Score.getScore(userXid);

        if(score != null) {
            food.goals.fiber = ScoreUtils.MealGoal.proteinGoalOrDefault(score != null ?
                            score.meals.goals.fiber[1] : null,
                    score.user_metrics);
            food.goals.unsat_fat = ScoreUtils.MealGoal.sodiumGoalOrDefault(score != null ?
                            score.meals.goals.unsat_fat[1] : null,
                    score.user_metrics);
            food.goals.sat_fat = ScoreUtils.MealGoal.potassiumGoalOrDefault(score != null ?
                            score.meals.goals.sat_fat[1] : null,
                    score.user_metrics);
            food.goals.sodium = ScoreUtils.MealGoal.calorieGoalOrDefault(score != null ?
                            score.meals.goals.sodium[1] : null,
                    score.user_metrics);
            food.goals.sugar = ScoreUtils.MealGoal.carbsGoalOrDefault(score != null ?
                            score.meals.goals.sugar[1] : null,
                    score.user_metrics);
            food.goals.protein = ScoreUtils.MealGoal.waterGoalOrDefault(score != null ?
                            score.meals.goals.protein[1] : null,
                    score.user_metrics);
            food.goals.carbs = ScoreUtils.MealGoal.fatGoalOrDefault(score != null ?
                            score.meals.goals.carbs[1] : null,
                    score.user_metrics);
            food.goals.cholesterol = ScoreUtils.MealGoal.fiberGoalOrDefault(score != null ?
                            score.meals.goals.cholesterol[1] : null,
                    score.user_metrics);

        }
    }

    /**
     * Receives the task result with the activity and turns the list of events into what the review
     * screen shows.
     */
    private class EventsResultHandler extends TaskHandler
    {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            // The result is cast without a check, and every element is later cast to Food, so a
            // non-Food event would throw ClassCastException.
            handleEvents((List<UserEvent>) result, task);
        }

        public EventsResultHandler(Activity activity) {
            super(activity);
        }

        public void handleEvents(List<UserEvent> result, ArmstrongTask<List<UserEvent>> task) {
            if (result != null) {

                // parentFood is a synthetic total that holds all the items and the summed details
                // of every food in the result.
                Food parentFood = new Food();
                parentFood.setItems(new UpArrayList<FoodItem>());
                parentFood.details = new Food.Details();
                List<UserEvent> foodResults = result;
                // Clearing first keeps foods from piling up entries across repeated loads.
                foods.clear();
                for (int i = 0; i < foodResults.size(); i++) {
                    Food nextFood = (Food) foodResults.get(i);

                    UpArrayList<FoodItem> nextItems = nextFood.getItems();


                    // A food without an item list still adds its details to the totals.
                    if (nextItems != null) {
                        for (Iterator<FoodItem> it = nextItems.items.iterator(); it.hasNext(); ) {
                            FoodItem foodItem = it.next();
                            parentFood.getItems().addItem(foodItem);
                        }
                    }

                    parentFood.details.calcium += nextFood.details.calcium;
                    parentFood.details.calories += nextFood.details.calories;
                    parentFood.details.fiber += nextFood.details.fiber;

                    parentFood.details.unsaturated_fat += nextFood.details.unsaturated_fat;
                    parentFood.details.carbohydrate += nextFood.details.carbohydrate;
                    parentFood.details.protein += nextFood.details.protein;
                    parentFood.details.sugar += nextFood.details.sugar;
                    parentFood.details.saturated_fat += nextFood.details.saturated_fat;
                    parentFood.details.sodium += nextFood.details.sodium;
                    parentFood.details.cholesterol += nextFood.details.cholesterol;

                    parentFood.details.num_drinks += nextFood.details.num_drinks;
                    parentFood.details.num_food += nextFood.details.num_food;
                    parentFood.details.num_foods += nextFood.details.num_foods;
                    // These two values are overwritten on each pass, so the total ends up with the
                    // time and time zone of the last food in the list; for an empty list they keep
                    // whatever new Food() set.
                    parentFood.time_created = nextFood.time_created;
                    parentFood.details.tz = nextFood.details.tz;

                    foods.add(nextFood);
                }

                // Metrics come from the currently signed-in user, not from userXid.
                parentFood.metrics = UserMetrics.getUserMetrics(User.getCurrent().xid);
                parentFood.processGoals();

                activity.setContentVisible(false);
                activity.showContent();

                // Goals are applied before bindFood, so the bound total already carries them.
                applyGoals(parentFood);

                activity.bindFood(parentFood);
                activity.showFoodLocations(foods);

                FoodTimeSummaryView summary = (FoodTimeSummaryView) activity
                        .findViewById(R.id.lK);
                summary.populate(foods);
                // Tapping a food in the summary opens that single event by its xid.
                summary.setClickListener(new FoodTimeSummaryView.OnFoodClickListener() {

                    @Override
                    public void onFoodClick(View view, Food food) {

                        activity.openEvent(food.xid);

                    }
                });
            } else {
                // Show some error message
                activity.finish();
                // On a null result the activity is finished and a long toast is shown instead of
                // any content.
                Toast.makeText(activity, R.string.eH, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
