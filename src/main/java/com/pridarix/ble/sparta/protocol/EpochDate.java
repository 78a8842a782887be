package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.sparta.datamodel.Epoch;

public class EpochDate {
    public final long startTime;
    public final long endTime;
    public final boolean verified;

    /**
     * With a null epoch the result is all zeros and unverified, and tick is not read. A non-null
     * verified argument overrides epoch.isVerified.
     */
    public EpochDate(Epoch epoch, Tick.TickRecord tick, Boolean verified) {
        if (epoch != null) {
            // & ~0 keeps every bit, so only the time offset (field0) is added.
            startTime = (long) (epoch.startTime & ~0) + tick.field0;
            // endTime is startTime plus duration. For example, start 1000, offset 60 and duration
            // 30 give 1060 and 1090.
            endTime = startTime + tick.field2;
            this.verified = verified != null ? verified : epoch.isVerified;
        } else {
            startTime = 0;
            endTime = 0;
            this.verified = false;
        }
    }

    public EpochDate(Epoch epoch, Tick.TickRecord tick) {
        this(epoch, tick, null);
    }
}
