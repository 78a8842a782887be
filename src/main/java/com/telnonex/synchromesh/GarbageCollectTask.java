/*
 * When bit 0x400 of session.stateFlags is clear, requests a JVM garbage collection and posts event
 * 12 to the session; when the bit is set, it does nothing.
 */
package com.telnonex.synchromesh;

class GarbageCollectTask implements Runnable {
    final BandSession session;

    GarbageCollectTask(final BandSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if ((this.session.stateFlags & 0x400) == 0) {
            System.gc();
            this.session.postEvent(12);
        }
    }
}
