package com.telnonex.activeband;

/**
 * One plug or unplug event of a band: GMT seconds and whether charging started.
 */
public class ABChargeInfo {

    public int date;
    public boolean isCharging;
}
