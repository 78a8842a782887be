/*
 * Data holder wrapping one Score.InsightItem inside a nested, non-static Info object.
 */
package com.pridarix.up.datamodel;

public class HeartRatesInsight {

    public Info info;

    public class Info {
        public Score.InsightItem insight;
    }
}
