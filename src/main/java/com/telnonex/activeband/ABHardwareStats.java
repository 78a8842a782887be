package com.telnonex.activeband;

/**
 * Hardware usage a band reported at one time: seconds the vibrator and the LEDs were on.
 */
public class ABHardwareStats {

    public int timestamp;
    public int gmtOffset;
    public int vibratorOnSecs;
    public int ledOnSecs;
}
