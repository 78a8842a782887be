/*
 * Calls setHandPosition on the session's bandSession with the given hand and slot, and stores the
 * returned result in the caller's ValueHolder. A caller can then read the outcome once the task
 * has run.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABHand;

import galmerio.ValueHolder;

class HandStatusTask implements Runnable {
    final BandSession session;
    final ValueHolder callback;
    final ABHand hand;
    final int slot;

    HandStatusTask(final BandSession session, final ValueHolder callback, final ABHand abHand, final int slot) {
        this.session = session;
        this.callback = callback;
        this.hand = abHand;
        this.slot = slot;
    }

    @Override
    public void run() {
        this.callback.setValue(this.session.bandSession.setHandPosition(this.hand, this.slot));
    }
}
