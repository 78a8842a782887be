package com.telnonex.activeband;

/**
 * Public view of a SleepSlot; implemented by galmerio.SleepSlotImpl.
 */
public interface ABSleepSlot extends ABSlot {

    ABDefs.ABSleepType sleepType();
}
