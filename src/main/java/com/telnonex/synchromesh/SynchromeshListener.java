/*
 * Listener contract for session notifications: a hook that receives an added session, and band
 * events carrying a code and a variable-length argument list.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

public interface SynchromeshListener {
    void onSessionAdded(BandSession sync);

    void onBandEvent(BandSession sync, ABDefs.ABBandEventCode event, Object... obj);
}
