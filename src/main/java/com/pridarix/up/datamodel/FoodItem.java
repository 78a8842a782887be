/*
 * Describes one food or serving: nutrient values inherited from FoodNutrition plus identifiers,
 * serving measures and catalog data. The ingredients list holds further FoodItem objects, so an
 * item can form a tree; Food keeps lists of these as JSON.
 */
package com.pridarix.up.datamodel;

public class FoodItem extends FoodNutrition  {
    public String serving_xid;
    public String measurement;
    public int metric_amount;
    public String metric_unit;
    public Double multiplier_min;
    public Double multiplier_max;
    public Integer sub_type;

    public String xid;
    public String name;
    public String category_xid;
    public String type;
    public String barcode;
    public String description;
    public String image;
    public String[] food_categories;
    public String food_xid;
    public double amount;
    public int saturated_fat;
    public int trans_fat;

    public UpArrayList<FoodItem> ingredients;
}
