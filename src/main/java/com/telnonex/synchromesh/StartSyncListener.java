/*
 * Receives each synced record with its progress, then the final time span, each with the caller's
 * token.
 */
package com.telnonex.synchromesh;

import galmerio.TimeSpan;
import galmerio.DataRecord;

public interface StartSyncListener {
    public void onRecord(DataRecord record, int progress, boolean isError, Object token);

    public void onComplete(TimeSpan span, Object token);
}
