package com.telnonex.activeband;

/**
 * Public view of a SleepSlotSummary; implemented by galmerio.SleepSlotSummaryImpl.
 */
public interface ABSleepSlotSummary extends ABSlotSummary {

    int timeToSleepSecs();
    int totalSleepSecsLight();
    int totalSleepSecsDeep();
    int totalSleepSecsAwake();
    ABSleepSlot[] sleepSlotArray();
    void setSleepSlots(ABSleepSlot[] slots);
}
