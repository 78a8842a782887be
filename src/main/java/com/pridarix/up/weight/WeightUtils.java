/*
 * Static calorie and body-mass arithmetic for weight goals. calorieBalanceAdjustment reads the
 * current user's weight intent and a Score's BMR, movement and meal calories to produce a daily
 * calorie adjustment. clampAdjustment bounds such an adjustment to 100–500, and daysToGoal divides
 * the calories needed for a weight change by that bounded rate. The BMI helpers compute weight
 * divided by height squared and its inverse, in whatever units the caller supplies.
 */
package com.pridarix.up.weight;

import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;

public class WeightUtils {
	
	public static final float MIN_BMI = 18.5f;
	public static final float MAX_BMI = 25.0f;
	
	public static final int CALORIES_PER_POUND = 3500;
	public static final int DAYS_PER_WEEK = 7;		
	
	public static final int DEFAULT_PERCENT = 50;
	
	private static final int MIN_DAILY_ADJUSTMENT = 100;
	private static final int MAX_DAILY_ADJUSTMENT = 500;
	private static final float MAX_CALORIE_TARGET = 1300;
	static final float DEFAULT_CALORIE_BASE = 950;
	
	private static final int BASE_ADJUSTMENT = 250;
	
	public static int minDailyAdjustment() {
		return MIN_DAILY_ADJUSTMENT;
	}
	
	public static int maxDailyAdjustment() {
		return MAX_DAILY_ADJUSTMENT;
	}
	
	public static float maxCalorieTarget() {
		return MAX_CALORIE_TARGET;
	}
	
	public static float defaultCalorieTarget() {
		return DEFAULT_CALORIE_BASE;
	}
	
	public static int baseAdjustment() {
		return BASE_ADJUSTMENT;
	}	

	public static int calorieBalanceAdjustment(Score score) {
		User user = User.getCurrent();

		final float bmr = score.move.bmr_calories_day;
		final float total = score.move.calories + bmr;
		// delta is 1300 - 100 = 1200, the calorie threshold that the lose-weight branch and
		// clampAdjustment measure from.
		final float delta = maxCalorieTarget() - minDailyAdjustment();
		float target = 0;
		
		float previousTarget = score.meals.calories;
		
		Utils.WeightGoalType goal = Utils.WeightGoalType.fromValue(user.up_goals().body.weight_intent);
		switch(goal) {
		
		// For BMR under 1300, the target is -100 only when total burn reaches 1300, otherwise 0.
		// For BMR from 1300 up to 1700 the target is -(bmr - 1200); for example, BMR 1500 gives
		// -300. Above that it is -500.
		case LOSE_WEIGHT:
			if (bmr < maxCalorieTarget()) {
				if (total >= maxCalorieTarget()) {
					target = -minDailyAdjustment();
				}
			} else if (bmr < maxDailyAdjustment() + delta){
				target = -(bmr - (maxCalorieTarget() - minDailyAdjustment()));
			} else {
				target = -maxDailyAdjustment();
			}
			break;
			
		case GAIN_WEIGHT:
			// When total burn is under 950, the target raises intake toward 1200; for example,
			// total 800 gives 400. Otherwise the target is a flat 250.
			if (total < defaultCalorieTarget()) {
				target = maxCalorieTarget() - minDailyAdjustment() - total;
			} else {
				target = baseAdjustment();
			}
			break;

		// Any other intent leaves the target at 0, so the result is just total burn minus meal
		// calories.
		default:
			break;
		}
		// Burn minus eaten plus the goal target. For example, BMR 1500 plus movement 400 gives
		// total 1900; with meals of 1600 and target -300 the result is 0. The value is rounded
		// through Utils.round and then cast.
		float adjustment = total - previousTarget + target;
		return (int)Utils.round(adjustment);
	}

	public static float weightFromBmi(float bmi, float height) {
		return height*height*bmi;
	}
	
	public static float minWeightForHeight(float height) {
		return weightFromBmi(MIN_BMI, height);
	}

	public static float maxWeightForHeight(float height) {
		return weightFromBmi(MAX_BMI, height);
	}

	public static float bmi(float weight, float height) {
		return weight/(height*height);
	}

	/*
	 * Takes the amount above (maxCalorieTarget - minDailyAdjustment) and clamps it
	 * between minDailyAdjustment and maxDailyAdjustment.
	 */
	public static int clampAdjustment(float adjustment) {
		// Examples: 1500 becomes 300; 2000 becomes 800 and is capped at 500; 1250 becomes 50 and
		// is raised to 100. The result is never below 100, so it can be used as a divisor.
		int value = (int) (adjustment - (maxCalorieTarget() - minDailyAdjustment()));
		if (value > maxDailyAdjustment()) {
			value = maxDailyAdjustment();
		} else if (value < minDailyAdjustment()) {
			value = minDailyAdjustment();
		}
		return value;
	}

	public static int daysToGoal(float current, Utils.WeightGoalType intent, float delta, float adjustment) {
		User user = User.getCurrent();
		// A metric setting of 0 means pounds, so delta is converted from kilograms before being
		// compared with current.
		final boolean english = user.basic_info().metric()==0;
		if (english) {
			delta = Common.kgToPounds(delta);
		}
		if (intent == Utils.WeightGoalType.LOSE_WEIGHT) {
			// diff is the gap between current and the rounded delta, and target is that gap in
			// pounds. For example, 10 lb at a clamped 500 per day gives ceil(35000/500) = 70 days.
			// Intents other than losing weight return 0.
			final float diff = Math.abs(Math.round(delta) - current);
			final float target = english ? diff : Common.kgToPounds(diff);
			return (int) Math.ceil(target*CALORIES_PER_POUND/clampAdjustment(adjustment));
		}
		return 0;
	}
}
