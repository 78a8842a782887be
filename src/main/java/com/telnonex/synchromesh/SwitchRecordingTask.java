/*
 * Applies a new count level to the band through setLevel and mirrors it into the status info on
 * success. The task does nothing when the level is already in place or the status info reports it
 * is active.
 */
package com.telnonex.synchromesh;

class SwitchRecordingTask implements Runnable {
    final BandSession session;
    final int value;

    SwitchRecordingTask(final BandSession session, final int count) {
        this.session = session;
        this.value = count;
    }

    @Override
    public void run() {
        if (this.session.getStatusInfo().getCount() == this.value) {
            return;
        }

        if (this.session.getStatusInfo().isActive()) {
            return;
        }

        // The status count changes only after setLevel returns NOERR, so the status info never
        // holds a level the band rejected.
        if (this.session.bandSession.setLevel(this.value) == ResultCode.NOERR) {
            this.session.getStatusInfo().setCount(this.value);
        }
    }
}
