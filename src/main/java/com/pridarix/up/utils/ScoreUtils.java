/*
 * Turns nutrient figures into scores from 0 to 100 and supplies default goal values for a user.
 * mealScore and dailyScore each add eight terms weighted 0.125. Each term comes from
 * cappedPercent, which rewards reaching a target up to 100, or penalizedPercent, which also
 * subtracts for going over it. Targets come from a UserDRI built on each call from a UserMetrics's
 * age, sex, height and weight. goalValue maps the integer goal-type constants onto fixed defaults
 * or UserDRI values, and the nested MealGoal, SleepGoal and MoveGoal classes fall back to
 * goalValue whenever a stored goal is null or zero.
 */
package com.pridarix.up.utils;

import com.pridarix.up.datamodel.UserMetrics;

public class ScoreUtils {

    /**
     * Goal-type ids used as the case labels in goalValue, so each value must stay distinct.
     */
    public static final int STEPS_GOAL_TYPE = 1;
    public static final int ACTIVE_MINUTES_GOAL_TYPE = 2;
    public static final int SLEEP_DURATION_GOAL_TYPE = 3;
    public static final int SLEEP_MINIMUM_GOAL_TYPE = 4;
    public static final int BEDTIME_GOAL_TYPE = 5;
    public static final int PROTEIN_GOAL_TYPE = 6;
    public static final int CALORIES_GOAL_TYPE = 7;
    public static final int FAT_GOAL_TYPE = 8;
    public static final int WATER_GOAL_TYPE = 9;
    public static final int FIBER_GOAL_TYPE = 10;
    public static final int POTASSIUM_GOAL_TYPE = 11;
    public static final int CARBS_GOAL_TYPE = 12;
    public static final int SODIUM_GOAL_TYPE = 13;
    public static final int VITAMIN_GOAL_TYPE = 14;
    private static final int DEFAULT_STEPS_GOAL = 10000;
    private static final int DEFAULT_ACTIVE_MINUTES_GOAL = 20 * 60;
    /**
     * Returned by goalValue for any goal type it does not recognise.
     */
    private static final int ZERO_BASELINE = 0;
    private static final int HALF_DAY_SECONDS = 12 * 60 * 60;
    /**
     * Evaluates to 28800; goalValue returns it for SLEEP_DURATION_GOAL_TYPE.
     */
    private static final int EIGHT_HOURS_SECONDS = 8 * 3600;
    private static final int ZERO_OFFSET = 0;
    private static final int SIX_HOURS_SECONDS = 6 * 3600;
    private static final int FOUR_HOURS_SECONDS = 4 * 3600;
    private static final int ZERO_MINIMUM = 0;
    private static final int MINUTES_PER_DAY = 24 * 60;
    /**
     * Evaluates to 1320; goalValue returns it for BEDTIME_GOAL_TYPE.
     */
    private static final int TWENTY_TWO_HOURS_MINUTES = 22 * 60;

    /**
     * Uses float division, then truncates toward zero: achieved 7500 with goal 10000 gives 75, and
     * 1 of 3 gives 33. The result is not capped, so 15000 of 10000 gives 150. A goal of 0 returns
     * 0 instead of dividing.
     */
    public static int percent(int achieved, int goal) {
        return (int) (goal == 0 ? 0.0f : 100.0f * achieved / goal);
    }

    /**
     * With goal 20, observed 15 gives 75 and observed 30 is capped to 100. There is no zero-goal
     * check: float division gives Infinity, which is capped to 100, or NaN when observed is also
     * 0.
     */
    protected static float cappedPercent(float goal, float observed) {
        return Math.min(100, 100 * observed / goal);
    }

    /**
     * Handles three cases. With goal 0, each unit observed costs coef points: observed 5 with coef
     * 1 gives 95. Above the goal, the excess as a percent of the goal times coef is subtracted:
     * goal 20, observed 25 gives 100 - 5*100/20 = 75. There is no lower bound, so observed 50
     * gives -50. At or below the goal, it behaves like cappedPercent.
     */
    protected static float penalizedPercent(float goal, float observed, float coef) {
        if (goal == 0) {
            return 100 - observed * coef;
        } else if (observed > goal) {
            // exceeding the goal is penalized
            return 100 - (observed - goal) * coef * 100 / goal;
        } else {
            return cappedPercent(goal, observed);
        }
    }

    public static int mealScore(ScoreCalculator.MealComponents target, ScoreCalculator.MealComponents meal) {
        // equal-weight average of eight nutrient scores; an empty meal scores zero
        float score = 0;
        if (!meal.isEmpty()) {
            // Fiber, unsatFat, protein and calcium use the capped form, so more never lowers their
            // term; satFat, sodium, sugar and carbs are penalized above their target.
            score += cappedPercent(target.fiber, meal.fiber) * 0.125f;
            score += penalizedPercent(target.satFat, meal.satFat, 1f) * 0.125f;
            score += cappedPercent(target.unsatFat, meal.unsatFat) * 0.125f;
            score += penalizedPercent(target.sodium, meal.sodium, 1f) * 0.125f;
            score += penalizedPercent(target.sugar, meal.sugar, 1f) * 0.125f;
            score += cappedPercent(target.protein, meal.protein) * 0.125f;
            score += penalizedPercent(target.carbs, meal.carbs, 1f) * 0.125f;
            score += cappedPercent(target.calcium, meal.calcium) * 0.125f;
        }
        // Each term is at most 12.5, so the sum never passes 100. Penalties can push it negative,
        // so the int cast truncates toward zero and the result is then clamped at 0: -3.7 becomes
        // -3, then 0.
        return Math.max((int) score, 0);
    }

    /**
     * All nine parameters must be non-null. The Float values are unboxed, so a null throws
     * NullPointerException.
     */
    public static int dailyScore(UserMetrics u,
                                 Float sodium,
                                 Float calories,
                                 Float fatTotal,
                                 Float waterIntake,
                                 Float fiber,
                                 Float potassiumMg,
                                 Float protein,
                                 Float muscleMass
    ) {
        float score = 0;

        // do not score if no data
        if (sodium.intValue() + calories.intValue() + fatTotal.intValue() + waterIntake.intValue() + fiber.intValue()
                + potassiumMg.intValue() + protein.intValue() + muscleMass.intValue() == 0) {
            // The check adds truncated int values, so a day with only fractional amounts, such as
            // 0.4 fiber alone, counts as empty and returns 0.
            return 0;
        }

        // The values are divided by 1000 before comparison. potassiumG is compared with
        // potassiumFactor() (2.3) and sodiumG with ageFactor() (1 to 1.3), so 2300 potassiumMg
        // earns a full term.
        float sodiumG = sodium / 1000;
        float potassiumG = potassiumMg / 1000;

        // u must be non-null, because the targets below read its age, sex, height and weight.
        UserDRI nutrientMacro = new UserDRI(u); // Dietary Reference Intake
        // Each line pairs one input with one UserDRI value. fatTotal, waterIntake and sodiumG use
        // the capped form; the other five are penalized when they go over.
        score += cappedPercent(nutrientMacro.fatTarget(), fatTotal) * 0.125f;
        score += penalizedPercent(nutrientMacro.fiberTarget(), fiber, 1.0f) * 0.125f;
        score += penalizedPercent(nutrientMacro.leanMassTarget(), muscleMass, 1.0f) * 0.125f;
        score += penalizedPercent(nutrientMacro.potassiumFactor(), potassiumG, 1.0f) * 0.125f;
        score += penalizedPercent(nutrientMacro.proteinTarget(), protein, 1.0f) * 0.125f;
        score += cappedPercent(nutrientMacro.waterTarget(), waterIntake) * 0.125f;
        // Example: with energyTarget 2000, calories 2200 gives 100 - 200*100/2000 = 90, which adds
        // 11.25 to the score.
        score += penalizedPercent(nutrientMacro.energyTarget(), calories, 1.0f) * 0.125f;
        score += cappedPercent(nutrientMacro.ageFactor(), sodiumG) * 0.125f;

        return Math.max((int) score, 0);
    }

    /**
     * The UserDRI constructor only stores the reference. A null userMetrics therefore works as
     * long as only types 1 to 5 are asked for, since those return constants. SleepGoal and
     * MoveGoal depend on this. Unknown ids return 0.
     */
    public static float goalValue(UserMetrics userMetrics, int i) {
        UserDRI nutrientMacro = new UserDRI(userMetrics);
        switch (i) {
            case STEPS_GOAL_TYPE:
                return DEFAULT_STEPS_GOAL;
            case ACTIVE_MINUTES_GOAL_TYPE:
                return DEFAULT_ACTIVE_MINUTES_GOAL;
            case SLEEP_DURATION_GOAL_TYPE:
                return EIGHT_HOURS_SECONDS;
            case SLEEP_MINIMUM_GOAL_TYPE:
                return FOUR_HOURS_SECONDS;
            case BEDTIME_GOAL_TYPE:
                return TWENTY_TWO_HOURS_MINUTES;
            case VITAMIN_GOAL_TYPE:
            	// fiberFactor() is the constant 0.3, so this returns 300.
            	return nutrientMacro.fiberFactor() * 1000.0f;
            case PROTEIN_GOAL_TYPE:
            	// ageFactor() is 1, 1.2 or 1.3 by age band, so this returns 1000, 1200 or 1300.
            	return nutrientMacro.ageFactor() * 1000.0f;
            case CALORIES_GOAL_TYPE:
            	return nutrientMacro.energyTarget();
            case FAT_GOAL_TYPE:
            	return nutrientMacro.fatTarget();
            case WATER_GOAL_TYPE:
                return nutrientMacro.waterTarget();
            case FIBER_GOAL_TYPE:
                return nutrientMacro.fiberTarget();
            case POTASSIUM_GOAL_TYPE:
                // potassiumFactor() is 2.3, so this returns 2300.
                return nutrientMacro.potassiumFactor() * 1000.0f;
            case CARBS_GOAL_TYPE:
            	// Returns proteinTarget(), which is 76 for women and 85 otherwise.
            	return nutrientMacro.proteinTarget();
            case SODIUM_GOAL_TYPE:
                return nutrientMacro.leanMassTarget();
            default:
                return ZERO_BASELINE;
        }
    }

    // Dietary Reference Intake
    public static class UserDRI {
        /**
         * Read on every target call rather than cached, so changes to the UserMetrics show up in
         * later calls.
         */
        UserMetrics metrics;

        public UserDRI(UserMetrics metrics) {
            this.metrics = metrics;
        }
        
        public float fiberFactor() {return 0.3f;}
    	public float potassiumFactor() {return 2.3f;}
        /**
         * Age bands: under 19 gives 1.3, over 50 gives 1.2, and 19 to 50 gives 1.
         */
        public float ageFactor() {int age = metrics.age(); return age < 19 ? 1.3f : (age > 50 ? 1.2f : 1f);}
    	/**
    	 * Same age bands as ageFactor: 3 under 19, 2 over 50, and 2.5 in between.
    	 */
    	public float sodiumFactor() {int age = metrics.age(); return age < 19 ? 3f : (age > 50 ? 2f : 2.5f);}

        public float fiberTarget() {return 20;}
        public float sugarTarget() {return baselineTarget();}
        public float fatTarget() {return baselineTarget();}
        public float proteinTarget() {return metrics.isFemale() ? 76f : 85f;}
    	public float basalEnergyEstimate() {return calorieEstimate(false);}
    	public float energyTarget() {return calorieEstimate(true);}
    	public float leanMassTarget() {return hydrationEstimate(true);}
    	public float muscleTarget() {return hydrationEstimate(false);}
    	public float waterTarget() {return Utils.round(metrics.weight() * 1.1f, 10f);}
        
        /**
         * For women the age >= 19 test is implied by age > 50, so only women over 50 get 20 and
         * all others get 25. For everyone else, under 14 or over 50 gives 30, and 14 to 50 gives
         * 40.
         */
        private float baselineTarget() {
            float baseline = 25f;
            int age = metrics.age();
            if (metrics.isFemale()) {
                if (age >= 19 && age > 50 ) {
                    baseline = 20f;
                }
            } else {
                baseline = age < 14 ? 30f : age > 50 ? 30f : 40f;
            }
            return baseline;
        }

        // linear estimate from age, height and weight, rounded to a step of 10;
        // scaled by 1.445 unless unscaled is set
		private float calorieEstimate(boolean unscaled) {
            float ageFactor;
            float weightFactor;
            float heightFactor;
            float offset;
            int age = metrics.age();
             
            if (metrics.isFemale()) {
            	ageFactor = -0.75f;
            	heightFactor = 0.817f;
            	weightFactor = 1.053f;
            	offset = 74f;
            } else {
            	ageFactor = -1.07f;
            	heightFactor = 0.608f;
            	weightFactor = 1.79f;
            	offset = 39f;
            }
            // Example: a woman aged 30 with height 165 and weight 60 gives 74 - 22.5 + 134.805 +
            // 63.18 = 249.485 before rounding.
            float total = offset + ageFactor * age + heightFactor * metrics.height() + weightFactor * metrics.weight();
            total = Utils.round(total, 10);
            // energyTarget passes true and gets this unscaled total; basalEnergyEstimate passes
            // false and gets the 1.445-scaled value.
            if (unscaled) return total;
            return Utils.round(total * 1.445f, 10f);
        }

		/**
		 * leanMassTarget passes true and gets the unscaled total. muscleTarget gets it scaled by
		 * 1.75 for women or 1.749 otherwise. Example: a man aged 40, height 180, weight 80 gives
		 * 15 - 8.4 + 21.6 + 28.32 = 56.52 before rounding.
		 */
		private float hydrationEstimate(boolean leanMass) {
			float offset;
			float ageFactor;
			float heightFactor;
			float weightFactor;
			float total;
            int age = metrics.age();
			if (metrics.isFemale()) {
				ageFactor = -0.15f;
				heightFactor = 0.161f;
				weightFactor = 0.208f;
				offset = 8;
				total = offset + ageFactor * age + heightFactor * metrics.height() + weightFactor * metrics.weight();
				total = Utils.round(total, 10);
				if (leanMass) return total;
				return Utils.round(1.75f * total, 10f);
			} else {
				ageFactor = -0.21f;
				heightFactor = 0.12f;
				weightFactor = 0.354f;
				offset = 15;
				total = offset + ageFactor * age + heightFactor * metrics.height() + weightFactor * metrics.weight();
				total = Utils.round(total, 10);
				if (leanMass) return total;
				return Utils.round(1.749f * total, 10f);
			}
		}    
    }

    /**
     * Each method returns the stored goal when it is non-null and non-zero. Otherwise it returns
     * goalValue for the type constant written in its call, which can differ from the method's
     * name: calorieGoalOrDefault falls back to POTASSIUM_GOAL_TYPE, so 2300.
     */
    public static class MealGoal {
      
    	public static float proteinGoalOrDefault(Float goal, UserMetrics userMetrics) {
            // The comparison with 0 unboxes the Float, so 0.0 and -0.0 both count as unset. The
            // fallbacks that read age, sex, height or weight need a non-null userMetrics.
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, FAT_GOAL_TYPE);
        }

        public static float sodiumGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, SODIUM_GOAL_TYPE);
        }

        public static float potassiumGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, FIBER_GOAL_TYPE);
        }

        public static float calorieGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, POTASSIUM_GOAL_TYPE);
        }

        public static float carbsGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, CARBS_GOAL_TYPE);
        }

        public static float waterGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, WATER_GOAL_TYPE);
        }

        public static float fatGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, CALORIES_GOAL_TYPE);
        }

        public static float fiberGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, VITAMIN_GOAL_TYPE);
        }
        
        public static float vitaminGoalOrDefault(Float goal, UserMetrics userMetrics) {
            return (goal != null && goal != 0) ? goal : goalValue(userMetrics, PROTEIN_GOAL_TYPE);
        }
   }

    /**
     * Passes null metrics to goalValue; this works because the sleep types return constants
     * without touching UserDRI.
     */
    public static class SleepGoal {
        
    	public static int sleepDurationGoalOrDefault(Integer goalSleepDuration) {
            // An unset or zero goal becomes 28800.
            return (goalSleepDuration != null && goalSleepDuration != 0) ? goalSleepDuration : (int) goalValue(null, SLEEP_DURATION_GOAL_TYPE);
        }

        public static int bedtimeGoalOrDefault(Integer bedtimeGoal) {
            // An unset or zero goal becomes 1320.
            return (bedtimeGoal != null && bedtimeGoal != 0) ? bedtimeGoal : (int) goalValue(null, BEDTIME_GOAL_TYPE);
        }
    }

    public static class MoveGoal {
        
    	public static int stepsGoalOrDefault(Integer goalSteps) {
            // An unset or zero goal becomes 10000.
            return (goalSteps != null && goalSteps != 0) ? goalSteps : (int) goalValue(null, STEPS_GOAL_TYPE);
        }

        public static int activeMinutesGoalOrDefault(Integer goalMinutes) {
            // An unset or zero goal becomes 1200.
            return (goalMinutes != null && goalMinutes != 0) ? goalMinutes : (int) goalValue(null, ACTIVE_MINUTES_GOAL_TYPE);
        }
    }
}
