/*
 * Models a food category that is itself a CategoryFoodItem and carries its items. FoodCategories
 * and FoodItems are UpArray lists of categories and items, each with a static Builder bound to its
 * own class, and FoodItems also carries links.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.Builder;

public class FoodCategory extends CategoryFoodItem  {
	
	public FoodItems items; 
	
	public static class FoodCategories extends UpArray<FoodCategory> {
		public static final Builder<FoodCategories> builder = new Builder<FoodCategory.FoodCategories>(FoodCategories.class);
	}
	
	public static class FoodItems extends UpArray<CategoryFoodItem> {
		public static final Builder<FoodItems> builder = new Builder<FoodCategory.FoodItems>(FoodItems.class);
		public Links links;
	}
}
