/*
 * Power nap settings with durations in seconds. Of the three durations, only
 * mxCalculatedDurationSecs has no setter.
 */
package com.telnonex.activeband;

/**
 * Public view of a PowerNap; implemented by galmerio.PowerNapAdapter.
 */
public interface ABPowerNap {

    boolean useMXCalculatedOptimalDuration();
    int defaultDurationSecs();
    int maxDurationSecs();
    int mxCalculatedDurationSecs();
    void setUseMXCalculatedOptimalDuration(boolean duration);
    void setDefaultDurationSecs(int duration);
    void setMaxDurationSecs(int duration);
    boolean needsSync();
}
