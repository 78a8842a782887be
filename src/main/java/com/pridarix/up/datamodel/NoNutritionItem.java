/*
 * Plain holder of ids, name, image and an optional sub_type, which as an Integer can be null.
 */
package com.pridarix.up.datamodel;

public class NoNutritionItem
{
        public String image;
        public String xid;
        public String name;
        public Integer sub_type;
        public String food_xid;
        public String category_xid;
        public String serving_xid;
}
