/*
 * Installs a given RecordingConfig as the session's statusInfo and then calls syncBandRecord, so
 * the sync step already works from the new config.
 */
package com.telnonex.synchromesh;

class AssignAndRefreshTask implements Runnable {
    final BandSession session;
    final RecordingConfig state;

    AssignAndRefreshTask(final BandSession session, final RecordingConfig state) {
        this.session = session;
        this.state = state;
    }

    @Override
    public void run() {
        this.session.statusInfo = this.state;
        this.session.syncBandRecord();
    }
}
