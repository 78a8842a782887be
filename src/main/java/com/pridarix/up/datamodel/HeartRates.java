/*
 * A list of HeartRatesItem entries that also carries links and an info block with insight items.
 */
package com.pridarix.up.datamodel;

public class HeartRates extends UpArray<HeartRatesItem> {
    
    public Links links;
    
    public HeartRatesInfo info;
}
