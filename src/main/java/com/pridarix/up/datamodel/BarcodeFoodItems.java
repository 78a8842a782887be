/*
 * Scan result that adds the scanned barcode string to FoodScanData.
 */
package com.pridarix.up.datamodel;

public class BarcodeFoodItems extends FoodScanData
{
    public String barcodeString;

    public BarcodeFoodItems()
    {
    }
}
