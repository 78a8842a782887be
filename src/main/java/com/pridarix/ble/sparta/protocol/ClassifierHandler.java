/*
 * Declares the native classifySleep, which maps SleepTick records, two long bounds and an int
 * threshold to ProcessedTick records.
 */
package com.pridarix.ble.sparta.protocol;

public class ClassifierHandler {
    public static final int MAX_EPOCHS = 120;
    public static final int MIN_SLEEP_MINUTES = 80;
    public static final float SLEEP_THRESHOLD = 0.2f;

    public static native ProcessedTick[] classifySleep(SleepTick[] in, long then, long now, int threshold);
}
