package com.telnonex.activeband;

/**
 * Public view of an ActivitySlot; implemented by galmerio.ActivitySlot.
 */
public interface ABActivitySlot extends ABSlot {

    int steps();
    int activeTimeSecs();
    double speedMetersSecond();
    double kiloCalories();
    double kiloCaloriesRMR();
    double distanceMeters();
    boolean aerobic();
}
