/*
 * Calls resetHand on the session's band link and stores the result in the caller's ValueHolder.
 * Bit 0x2000 of stateFlags is cleared only when that result is NOERR.
 */
package com.telnonex.synchromesh;

import galmerio.ValueHolder;

class SessionFlagClearTask implements Runnable {
    final BandSession session;
    final ValueHolder callback;

    SessionFlagClearTask(final BandSession session, final ValueHolder callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.setValue(this.session.bandSession.resetHand());

        // On any other result the bit keeps its previous value.
        if (this.callback.getValue() == ResultCode.NOERR) {
            this.session.stateFlags &= ~0x2000;
        }
    }
}
