/*
 * Holds what is known about one scanned or looked-up product: identifiers, barcode text, image,
 * its list of servings with an int position currentIndexOfServing, and the edited FoodItem.
 */
package com.pridarix.up.datamodel;

public class FoodScanData {

    public String type;
    public String sub_type;
    public String brand; 
    public String name;
    public String category; 
    public String food_xid;  
    public String category_xid;  
    public UpArray<FoodItem> servings;
    public int currentIndexOfServing; 
    
    public String barcodeString;
    public FoodItem updatedFoodItem;
    
    public String image;
}
