package com.pridarix.up.weight;

import static org.junit.Assert.assertEquals;

import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calorie adjustment behind the weight goal stays within its daily bounds; BMI and the healthy weight range agree. */
@RunWith(RobolectricTestRunner.class)
public class WeightUtilsTest {

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void adjustmentIsClampedToDailyBounds() {
        float base = WeightUtils.maxCalorieTarget() - WeightUtils.minDailyAdjustment();
        assertEquals(WeightUtils.minDailyAdjustment(), WeightUtils.clampAdjustment(base - 1000));
        assertEquals(WeightUtils.maxDailyAdjustment(), WeightUtils.clampAdjustment(base + 10000));
        int inside = (WeightUtils.minDailyAdjustment() + WeightUtils.maxDailyAdjustment()) / 2;
        assertEquals(inside, WeightUtils.clampAdjustment(base + inside));
    }

    @Test
    public void healthyRangeMatchesBmiBounds() {
        float height = 1.8f;
        assertEquals(WeightUtils.MIN_BMI, WeightUtils.bmi(WeightUtils.minWeightForHeight(height), height), 0.001f);
        assertEquals(WeightUtils.MAX_BMI, WeightUtils.bmi(WeightUtils.maxWeightForHeight(height), height), 0.001f);
    }

    @Test
    public void aMetricUserLosingFiveKilogramsNeedsTheDaysOfElevenPounds() {
        SignedIn.user();
        User.getCurrent().basic_info().metric = 1;
        // 80 kg now, goal 75 kg, a daily adjustment of 500 kcal: about 11.02 lb at 3500 kcal a pound is 78 days
        assertEquals(78, WeightUtils.daysToGoal(75f, Utils.WeightGoalType.LOSE_WEIGHT, 80f, 2000f));
    }
}
