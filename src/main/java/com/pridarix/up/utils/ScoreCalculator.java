/*
 * Computes display scores for a day's move, sleep and meal data held in a Score. Overall builds a
 * MoveScore, a SleepScore and a MealScore from the Score's parts and its shared UserMetrics. Each
 * of those constructors writes default goals back into the Score's goal arrays, so later readers
 * of that Score see the defaulted values. In each goal array, index 0 holds the achieved or
 * minimum value and index 1 the goal. Each sub-score caches its percentage on the first getScore
 * call and returns null while hidden, and Overall combines the raw values against the summed
 * goals.
 */
package com.pridarix.up.utils;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.ScoreCommonUtils;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserMetrics;

public class ScoreCalculator {

    private static final String LOG_TAG = "armstrong.datamodel.JSonObjectScore";

    public static class MealComponents {

        public float carbs;
        public float protein;
        public float unsatFat;
        public float satFat;
        public float fiber;
        public float sugar;
        public float sodium;
        public float calcium;

        /**
         * True only when all eight components are exactly zero.
         */
        public boolean isEmpty() {
            return calcium == 0 && carbs == 0 && fiber == 0 && protein == 0 && satFat == 0 && sodium == 0
                    && sugar == 0 && sugar == 0 && unsatFat == 0;
        }

    }

    public static class Overall {

        public MoveScore move;
        public SleepScore sleep;
        public MealScore meal;

        /**
         * The sub-scores hold parts of this Score and change their goal arrays in place.
         */
        public final Score score;
        public UserMetrics userMetrics;

        /*
         *
         * ######################################################################
         *
         * Constructor
         *
         * ######################################################################
         */

        public Overall(Score score) {
            // The constructors below default goals in place, so they must run before any score is
            // read; all three share the same UserMetrics.
            this.score = score;
            userMetrics = score.user_metrics;
            move = new MoveScore(score.move, userMetrics);
            sleep = new SleepScore(score.sleep, userMetrics);
            meal = new MealScore(score.meals, userMetrics);
        }

        public int getOverallScore() {
            float stepGoal = move.getStepGoal();
            float sleepGoal = sleep.getTargetTotal();
            float mealGoal = meal.getMaxScore();
            float totalGoal = stepGoal + sleepGoal + mealGoal;

            float stepValue = move.getSteps();
            float sleepValue = sleep.getTotal();
            float mealValue = meal.getMinScore();
            float totalValue = stepValue + sleepValue + mealValue;

            // Sums the raw values and the goals of all three areas: steps 5000 of 10000, sleep
            // 21600 of 28800 and meal 50 of 100 give 26650 * 100 / 38900, truncated to 68. A zero
            // goal sum returns 0.
            int score = totalGoal == 0 ? 0 : (int) ((totalValue * 100) / (totalGoal));
            JBLog.debug(LOG_TAG, "Over All score " + score);

            return score;
        }

        public int getOverallScoreWithDenominator(float denominator) {
            float stepValue = move.getSteps();
            float sleepValue = sleep.getTotal();
            float mealValue = meal.getMinScore();
            float totalValue = stepValue + sleepValue + mealValue;

            // Uses the same numerator as getOverallScore but divides by the caller's value, so the
            // result exceeds 100 when the denominator is below the summed values; a denominator of
            // 0 returns 0.
            int score = denominator == 0 ? 0 : (int) ((totalValue * 100) / (denominator));
            JBLog.debug(LOG_TAG, "Over All score " + score);

            return score;
        }

        public static class MealScore {

            UserMetrics userMetrics;
            private Score.Meals meals;

            /**
             * Filled on the first getScore call while not hidden and never cleared, so later
             * changes to the goal arrays do not change it.
             */
            private Integer cachedScore;

            /*
             * ######################################################################
             *
             * Constructor
             *
             * ######################################################################
             */

            public MealScore(Score.Meals meals, UserMetrics userMetrics) {
                this.userMetrics = userMetrics;
                this.meals = meals;
                applyGoalDefaults();
            }

            /*
             * ######################################################################
             *
             * Public APIs
             *
             * ######################################################################
             */

            public Integer getScore() {
                if (isHidden()) {
                    return null;
                }
                if (cachedScore == null) {
                    // Scored from the goal components against the minimums, and the result is
                    // kept.
                    cachedScore = ScoreUtils.mealScore(goalComponents(), minimumComponents());
                }
                return cachedScore;
            }

            public float getMinScore() {
                // This and getMaxScore both pass the user-metric components first and differ only
                // in using the minimums here and the goals there; getOverallScore uses them as the
                // meal value and the meal goal.
                return ScoreUtils.mealScore(metricComponents(userMetrics), minimumComponents());
            }

            public float getMaxScore() {
                return ScoreUtils.mealScore(metricComponents(userMetrics), goalComponents());
            }

            public boolean isHidden() {
                return meals.hidden;
            }

            public int getCalories() {
                return (int) meals.calories;
            }

            /*
             * ######################################################################
             *
             * Internals
             *
             * ######################################################################
             */

            private void applyGoalDefaults() {
                // Fills only the index-1 entries that are null, each with the goalValue result for
                // the same number that metricComponents uses for that component, so a defaulted
                // goal equals the matching metric component.
                if (meals.goals.calcium[1] == null) {
                    meals.goals.calcium[1] = ScoreUtils.goalValue(userMetrics, 6);
                }

                if (meals.goals.carbs[1] == null) {
                    meals.goals.carbs[1] = ScoreUtils.goalValue(userMetrics, 7);
                }

                if (meals.goals.fiber[1] == null) {
                    meals.goals.fiber[1] = ScoreUtils.goalValue(userMetrics, 8);
                }

                if (meals.goals.protein[1] == null) {
                    meals.goals.protein[1] = ScoreUtils.goalValue(userMetrics, 9);
                }

                if (meals.goals.sat_fat[1] == null) {
                    meals.goals.sat_fat[1] = ScoreUtils.goalValue(userMetrics, 10);
                }

                if (meals.goals.sodium[1] == null) {
                    meals.goals.sodium[1] = ScoreUtils.goalValue(userMetrics, 11);
                }

                if (meals.goals.sugar[1] == null) {
                    meals.goals.sugar[1] = ScoreUtils.goalValue(userMetrics, 12);
                }

                if (meals.goals.unsat_fat[1] == null) {
                    meals.goals.unsat_fat[1] = ScoreUtils.goalValue(userMetrics, 13);
                }
            }

            private MealComponents metricComponents(UserMetrics userMetrics) {
                MealComponents components = new MealComponents();
                // Built fresh on each call from the user metrics alone, without reading the meal
                // data.
                components.calcium = ScoreUtils.goalValue(userMetrics, 6);
                components.carbs = ScoreUtils.goalValue(userMetrics, 7);
                components.fiber = ScoreUtils.goalValue(userMetrics, 8);
                components.protein = ScoreUtils.goalValue(userMetrics, 9);
                components.satFat = ScoreUtils.goalValue(userMetrics, 10);
                components.sodium = ScoreUtils.goalValue(userMetrics, 11);
                components.sugar = ScoreUtils.goalValue(userMetrics, 12);
                components.unsatFat = ScoreUtils.goalValue(userMetrics, 13);
                return components;
            }

            private MealComponents goalComponents() {
                MealComponents components = new MealComponents();
                // Index-1 values are unboxed here; the constructor has already replaced the null
                // ones with goalValue results.
                components.calcium = meals.goals.calcium[1];
                components.carbs = meals.goals.carbs[1];
                components.fiber = meals.goals.fiber[1];
                components.protein = meals.goals.protein[1];
                components.satFat = meals.goals.sat_fat[1];
                components.sodium = meals.goals.sodium[1];
                components.sugar = meals.goals.sugar[1];
                components.unsatFat = meals.goals.unsat_fat[1];
                return components;
            }

            private MealComponents minimumComponents() {
                MealComponents components = new MealComponents();
                // Index-0 values are optional minimums, and a null one counts as 0.
                components.calcium = toFloatOrZero(meals.goals.calcium[0]);
                components.carbs = toFloatOrZero(meals.goals.carbs[0]);
                components.fiber = toFloatOrZero(meals.goals.fiber[0]);
                components.protein = toFloatOrZero(meals.goals.protein[0]);
                components.satFat = toFloatOrZero(meals.goals.sat_fat[0]);
                components.sodium = toFloatOrZero(meals.goals.sodium[0]);
                components.sugar = toFloatOrZero(meals.goals.sugar[0]);
                components.unsatFat = toFloatOrZero(meals.goals.unsat_fat[0]);
                return components;
            }

            private static float toFloatOrZero(Float f) {
                return orDefault(f, 0.0f);
            }

            private static float orDefault(Float value, float defaultValue) {
                return value != null ? value : defaultValue;
            }

        }

        public static class SleepScore {

            private Score.Sleep sleep;

            private Integer cachedScore;
            private UserMetrics userMetrics;

            public SleepScore(Score.Sleep sleep, UserMetrics userMetrics) {
                this.sleep = sleep;
                this.userMetrics = userMetrics;
                applyGoalDefaults();
            }

            /*
             * ######################################################################
             *
             * Internals
             *
             * ######################################################################
             */

            private void applyGoalDefaults() {
                // Overwrites index 1 of total and bedtime with the results of the OrDefault
                // helpers, writing into the shared Score.
                sleep.goals.total[1] = ScoreUtils.SleepGoal.sleepDurationGoalOrDefault(sleep.goals.total[1]);
                sleep.goals.bedtime[1] = ScoreUtils.SleepGoal.bedtimeGoalOrDefault(sleep.goals.bedtime[1]);

            }

            /*
             * ######################################################################
             *
             * Public API
             *
             * ######################################################################
             */

            public boolean isHidden() {
                return sleep.hidden;
            }

            public Integer getScore() {
                if (isHidden()) {
                    return null;
                }
                if (cachedScore == null) {
                    // The target goes through the default helper again before dividing; 25200 of
                    // 28800 gives 87.5, truncated to 87, and a zero target gives 0.
                    float total = ScoreUtils.SleepGoal.sleepDurationGoalOrDefault(getTargetTotal());
                    float totalValue = getTotal();
                    cachedScore = (int) (total != 0 ? ((totalValue / total) * 100) : 0);
                }
                return cachedScore;
            }

            public Integer getTargetTotal() {
                // Index 1 of the total array, already defaulted by the constructor.
                return sleep.goals.total[1];
            }

            /**
             * getTotal and getTotalValue read the same index-0 entry, one boxed and one as a
             * float.
             */
            public Integer getTotal() {
                return sleep.goals.total[0];
            }

            public float getTotalValue() {
                return sleep.goals.total[0];
            }

            /**
             * The score as whole points, 0 while hidden.
             */
            public int getPoints() {
                Integer score = getScore();
                return score == null ? 0 : score;
            }

            /**
             * The meter's count: the night's total sleep in seconds.
             */
            public float getProgress() {
                return getTotalValue();
            }

            /**
             * True once the score reaches 100 percent of the goal.
             */
            public boolean isGoalReached() {
                Integer score = getScore();
                return score != null && score >= 100;
            }

        }

        public static class MoveScore {


            private Score.Move move;

            private Integer cachedScore;

            private UserMetrics userMetrics;

            /*
             * ######################################################################
             *
             * Constructor
             *
             * ######################################################################
             */

            public MoveScore(Score.Move move, UserMetrics userMetrics) {
                this.move = move;
                this.userMetrics = userMetrics;
                applyGoalDefaults();
            }

            /*
             * ######################################################################
             *
             * Internals
             *
             * ######################################################################
             */

            private void applyGoalDefaults() {

                // Overwrites index 1 of steps and workout_time with the results of the default
                // helpers, writing into the shared Score.
                move.goals.steps[1] = ScoreUtils.MoveGoal.stepsGoalOrDefault(move.goals.steps[1]);
                move.goals.workout_time[1] = ScoreUtils.MoveGoal.activeMinutesGoalOrDefault(move.goals.workout_time[1]);

            }

            /*
             * ######################################################################
             *
             * Public APIs
             *
             * ######################################################################
             */

            public boolean isHidden() {
                return move.hidden;
            }

            public Integer getScore() {
                if (isHidden()) {
                    return null;
                }
                if (cachedScore == null) {
                    int movement = getSteps();
                    int goal = getStepGoal();
                    // The percentage comes from ScoreCommonUtils.calculatePercent over steps and
                    // the step goal and is kept for later calls.
                    cachedScore = ScoreCommonUtils.calculatePercent(movement, goal);
                }
                return cachedScore;
            }

            public int getSteps() {
                return move.goals.steps[0];
            }

            public int getStepGoal() {
                return move.goals.steps[1];
            }

            /**
             * Reads the same index-0 entry as getSteps.
             */
            public int getStepCount() {
                return move.goals.steps[0];
            }

            /**
             * The score as whole points, 0 while hidden.
             */
            public int getPoints() {
                Integer score = getScore();
                return score == null ? 0 : score;
            }

            /**
             * The meter's count: the day's steps.
             */
            public float getProgress() {
                return getSteps();
            }

            /**
             * True once the score reaches 100 percent of the goal.
             */
            public boolean isGoalReached() {
                Integer score = getScore();
                return score != null && score >= 100;
            }


        }

    }
}
