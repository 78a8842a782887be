/*
 * Replaces the session's statusInfo with a given RecordingConfig when run, and makes no other call
 * on the session.
 */
package com.telnonex.synchromesh;

class AssignStateTask implements Runnable {
    final BandSession session;
    final RecordingConfig state;

    AssignStateTask(final BandSession session, final RecordingConfig state) {
        this.session = session;
        this.state = state;
    }

    @Override
    public void run() {
        this.session.statusInfo = this.state;
    }
}
