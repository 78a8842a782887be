/*
 * Mutable holder pairing a battery level and voltage with a timestamp.
 */
package com.pridarix.ble.common.protocol;

public class BatteryInfo {
    public int level;
    public long timestamp;
    public int voltage;
}
