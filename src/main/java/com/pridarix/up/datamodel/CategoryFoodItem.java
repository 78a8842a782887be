/*
 * Jackson-mapped food entry from a category listing; unknown JSON properties are ignored, so extra
 * fields in the input do not fail deserialization.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CategoryFoodItem
{
    public String name;
    public String type;
    public String sub_type;
    public String brand;
    public String food_xid;
    public String xid;
    /**
     * serving holds one nutrition entry and servings a list of them.
     */
    public FoodNutrition serving;
    public UpArray<FoodNutrition> servings;
    public String section;
    public String section_type;
    public String category_xid;
    public String image;
    public float calories;
}
