/*
 * Carries the insight items for a set of heart rates as a Score.InsightItem array.
 */
package com.pridarix.up.datamodel;

public class HeartRatesInfo {
    public Score.InsightItem[] insight;
}
