package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

public interface SynchromeshListener {
    void onSessionAdded(SyncController2 sync);

    /**
     * The extra args depend on the event code, and some events pass none.
     */
    void onBandEvent(SyncController2 sync, ABDefs.ABBandEventCode event, Object... obj);
}
