/*
 * Groups the nutrient amounts shared by meal totals and food items, all as primitive floats. Each
 * is a DatabaseField, so Food.Details, which extends this class, carries them into the database,
 * and FoodItem inherits the same fields. Being primitives, unset values read as 0 and never null.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.DatabaseField;

public class FoodNutrition {
    @DatabaseField
    public float calories;
    @DatabaseField
    public float fat;
    @DatabaseField
    public float sodium;
    @DatabaseField
    public float calcium;
    @DatabaseField
    public float iron;
    @DatabaseField
    public float vitamin_a;
    @DatabaseField
    public float vitamin_c;
    @DatabaseField
    public float potassium;
    @DatabaseField
    public float fiber;
    @DatabaseField
    public float sugar;
    @DatabaseField
    public float carbohydrate;
    @DatabaseField
    public float protein;
    @DatabaseField
    public float saturated_fat;
    @DatabaseField
    public float unsaturated_fat;
    @DatabaseField
    public float monounsaturated_fat;
    @DatabaseField
    public float cholesterol;
    @DatabaseField
    public float polyunsaturated_fat;
}
