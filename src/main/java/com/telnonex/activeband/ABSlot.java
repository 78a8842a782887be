package com.telnonex.activeband;

/**
 * Public view of a Slot; implemented by galmerio.SlotBase.
 */
public interface ABSlot {

    int timeGMTSecs();
    int gmtOffsetToDeviceLocal();
    ABDefs.ABLocation location();
}
