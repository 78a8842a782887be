package com.pridarix.up.datamodel;

/**
 * HeartRateProgressEvent models a heart rate progress update
 */
public class HeartRateProgressEvent {
    /**
     * Plain holder for a heart rate progress update; no range is enforced on any field.
     */
    public long timestamp;
    public int progress;
    public int confidence;
    public int estimate;
    public int state;
}
