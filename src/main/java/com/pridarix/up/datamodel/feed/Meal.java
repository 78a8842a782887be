/*
 * Feed event tagged with type "meal" that holds a place name, a note and a nested Details record.
 */
package com.pridarix.up.datamodel.feed;

public class Meal extends Event 
{
    /**
     * Plain holder for a meal's food_score, its time zone and integer nutrient amounts, filled
     * field by field with no checks.
     */
    public static class Details
    {
        public double food_score;
        public String tz;
        public int calories;
        public int protein;
        public int carbohydrate;
        public int fiber;
        public int sugar;
        public int sodium;
        public int calcium;
        public int saturated_fat;
        public int unsaturated_fat;
    }
    
    public String place_name;
    public String note;
    public Details details;

    public Meal() {
        super();
        type = "meal";
    }
}
