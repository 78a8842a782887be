/*
 * Battery defaults that Configuration.getBattery returns when no battery section exists.
 */
package com.pridarix.up.datamodel;

public class BatteryThresholds
{
    public float low_battery_threshold = 2.995f;

    public float fresh_battery_threshold = 3.1f;

    public String drain_model = "x/21.2766";
}
