/*
 * Sends setThreshold(100) to the session's band link and stores the result in the caller's
 * ValueHolder. The result has no further effect inside this task.
 */
package com.telnonex.synchromesh;

import galmerio.ValueHolder;

class TimedCommandTask implements Runnable {
    final BandSession session;
    final ValueHolder callback;

    TimedCommandTask(final BandSession session, final ValueHolder callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.setValue(this.session.bandSession.setThreshold(100));

        if (this.callback.getValue() != ResultCode.NOERR) {
        }
    }
}
