package com.telnonex.activeband;

/**
 * One battery reading of a band: GMT seconds, charge in percent and cell voltage.
 */
public class ABBatteryInfo {

    public int date;
    public float percentCharge;
    public float voltage;
}
