/*
 * Delivers one band event to one listener as a Runnable, holding the lock on the session's
 * listeners list so that the membership check and the callback happen together.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

class BandEventDispatchTask implements Runnable {
    final BandSession session;
    final SynchromeshListener listener;
    final ABDefs.ABBandEventCode eventCode;
    final Object[] eventArgs;

    BandEventDispatchTask(final BandSession session, final SynchromeshListener listener, final ABDefs.ABBandEventCode abBandEventCode, final Object[] objects) {
        this.session = session;
        this.listener = listener;
        this.eventCode = abBandEventCode;
        this.eventArgs = objects;
    }

    @Override
    public void run() {
        synchronized (this.session.listeners) {
            // A listener that left the session's list after this task was created receives
            // nothing, and the event is simply dropped.
            if (this.session.listeners.contains(this.listener)) {
                this.listener.onBandEvent(this.session, this.eventCode, this.eventArgs);
            }
        }
    }
}
