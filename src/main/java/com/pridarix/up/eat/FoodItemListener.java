/*
 * Callbacks the host activity provides to the eat fragments. The search fragment casts its
 * activity to this type in onAttach and uses it to register itself, read cached search results,
 * hand over selections through addFoodScan or addToDraft, and switch tabs and screens. The other
 * methods cover food scans by meal type, loading and toolbar state, and the current place.
 */
package com.pridarix.up.eat;

import android.app.Fragment;
import android.os.Bundle;

import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.Place;

import java.util.ArrayList;
import java.util.List;

public interface FoodItemListener {

	void saveFoodScan(int mealType, FoodScanData food);

	void saveFoodScanAt(int mealType, FoodScanData food, int position);

	void updateFoodScan(int mealType, FoodScanData food);

	void updateFoodScanAt(int mealType, FoodScanData food, int position);

	void resetFoodScans();

	void commitFoodScans();

	void removeFoodScan(FoodScanData food);

	void addFoodScan(FoodScanData food);


	ArrayList<FoodScanData> getSelectedFoodScans();

	ArrayList<FoodScanData> getSavedFoodScans();

	ArrayList<FoodScanData> getRecentFoodScans();

	void addToDraft(FoodScanData food);

	void setCurrentFragment(Fragment currentFragment);

	void setLoading(boolean loading);

	void setTitle(String title);

	void setToolbarMode(int mode);

	void showSearch(String query);

	void setSearchResults(List<CategoryFoodItem> items);

	void setActiveTab(int currentTab);

	void showScreen(int currentScreen, Bundle args);

	void loadFoodById(long foodId);

	/**
	 * The search fragment calls size() on this list, so it must not return null; an empty list
	 * leaves the search list unchanged.
	 */
	List<CategoryFoodItem> getSearchResults();

	void clearSearch();

	Place getPlace();

	void setPlace(Place loadingPlace);

	void setMealType(int mealType);

}
