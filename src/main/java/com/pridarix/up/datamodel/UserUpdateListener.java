/*
 * Callback with one no-argument method, for reacting when the current band changes.
 */
package com.pridarix.up.datamodel;

public interface UserUpdateListener {
    void onCurrentBandChanged();
}
