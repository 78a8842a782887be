/*
 * Makes a given RecordingConfig the session's statusInfo and then calls syncBandRecord, so the
 * sync step already works from the new config.
 */
package com.telnonex.synchromesh;

class SetAndRefreshTask implements Runnable {
    final BandSession session;
    final RecordingConfig state;

    SetAndRefreshTask(final BandSession session, final RecordingConfig state) {
        this.session = session;
        this.state = state;
    }

    @Override
    public void run() {
        this.session.statusInfo = this.state;
        this.session.syncBandRecord();
    }
}
