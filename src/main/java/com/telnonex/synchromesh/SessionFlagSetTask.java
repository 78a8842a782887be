/*
 * Calls clearAlarm on the session's band link and stores the result in the caller's ValueHolder.
 * Bit 0x2000 of stateFlags is set only when that result is NOERR.
 */
package com.telnonex.synchromesh;

import galmerio.ValueHolder;

class SessionFlagSetTask implements Runnable {
    final BandSession session;
    final ValueHolder callback;

    SessionFlagSetTask(final BandSession session, final ValueHolder callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.setValue(this.session.bandSession.clearAlarm());

        // On any other result the bit keeps its previous value.
        if (this.callback.getValue() == ResultCode.NOERR) {
            this.session.stateFlags |= 0x2000;
        }
    }
}
