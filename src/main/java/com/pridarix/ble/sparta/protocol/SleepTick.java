/*
 * Builds a sleep sample from a RawRecord: the low 32 bits of startDate become the int timestamp
 * and the two activity states are copied as stage bytes.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.sparta.datamodel.RawRecord;

public class SleepTick {
    public int timestamp;
    public byte sleepStage0;
    public byte sleepStage1;

    public SleepTick(RawRecord record) {
        Tick.ActivityData activityData = record.getActivityData();
        this.timestamp = (int) (record.startDate & 0xFFFFFFFFL);
        this.sleepStage0 = activityData.stateA;
        this.sleepStage1 = activityData.stateB;
    }
}
