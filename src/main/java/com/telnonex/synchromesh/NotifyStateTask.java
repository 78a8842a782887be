/*
 * Resets the session and then passes it to its status listener for removal, along with whether bit
 * 0x400 of stateFlags was clear.
 */
package com.telnonex.synchromesh;

class NotifyStateTask implements Runnable {
    final BandSession session;

    NotifyStateTask(final BandSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Sampled before resetState is called, so the flag value from before the reset decides
        // whether removal also deletes timeline tasks.
        final boolean b = (this.session.stateFlags & 0x400) == 0;
        this.session.resetState();
        this.session.statusListener.removeSession(this.session, b);
    }
}
