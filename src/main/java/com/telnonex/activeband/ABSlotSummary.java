package com.telnonex.activeband;

import galmerio.SlotProvider;

/**
 * Public view of a SlotSummary; implemented by galmerio.SlotSummaryBase.
 */
public interface ABSlotSummary {

    int secsPerArrayEntry();
    void setSlotProvider(SlotProvider dataSource);
}
