/*
 * Sets the given recording type on the session's status info when run; the status info object is
 * looked up at run time, not when the task is built.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

class RecordingTypeTask implements Runnable {
    final BandSession session;
    final ABDefs.ABRecordingType recordingType;

    RecordingTypeTask(final BandSession session, final ABDefs.ABRecordingType abRecordingType) {
        this.session = session;
        this.recordingType = abRecordingType;
    }

    @Override
    public void run() {
        this.session.getStatusInfo().setRecordingType(this.recordingType);
    }
}
