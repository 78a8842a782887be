/*
 * Plain data holder for one sleep record: start and end values plus light-sleep and deep-sleep
 * minutes.
 */
package com.pridarix.ble.sparta.protocol;

public class SleepInfo {

    public int sleepStart, sleepEnd;
    public int lightSleepMinutes, deepSleepMinutes;

}
