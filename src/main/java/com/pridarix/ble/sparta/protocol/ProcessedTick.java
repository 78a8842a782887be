/*
 * Holds one sleep interval; duration() is endTime minus startTime, negative if reversed.
 */
package com.pridarix.ble.sparta.protocol;

public class ProcessedTick {
    public byte sleepType;
    public int startTime;
    public int endTime;

    public int duration() {
        return endTime - startTime;
    }
}
