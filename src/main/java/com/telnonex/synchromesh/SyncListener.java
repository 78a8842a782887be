/*
 * Declares callbacks to reset, set a timestamp and receive indexed records.
 */
package com.telnonex.synchromesh;

import galmerio.DataRecord;

public interface SyncListener {
    void reset();
    void setTimestamp(long timestamp);
    void onEvent(DataRecord dr, int index, boolean newConnection);
}
