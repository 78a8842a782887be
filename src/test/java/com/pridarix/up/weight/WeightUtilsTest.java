package com.pridarix.up.weight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The calorie adjustment behind the weight goal stays within its daily bounds; BMI and the healthy weight range agree. */
public class WeightUtilsTest {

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
}
