/*
 * Pairs an int estimate with its int confidence; both are 0 until set.
 */
package com.pridarix.up.datamodel;

public class HeartRateConfidenceReading {
    public int confidence;
    public int estimate;
}
