/*
 * Runs on its own thread: after a 100 ms pause it wraps the stored message in a NestedRecord and
 * sends it through the connection. It then posts event 5 to the session when sendPdu returns
 * NOERR, or event 17 on any other result.
 */
package com.telnonex.synchromesh;

import galmerio.BandConnection;
import galmerio.ErrorCode;
import galmerio.NestedRecord;
import galmerio.PayloadWrapper;
import galmerio.Record;

class DeviceConnectThread extends Thread {
    final BandSession session;
    final PayloadWrapper message;
    final BandConnection connector;

    DeviceConnectThread(final BandSession session, final PayloadWrapper payloadWrapper, final BandConnection connector) {
        this.session = session;
        this.message = payloadWrapper;
        this.connector = connector;
    }

    @Override
    public void run() {
        try {
            // An interrupt only ends the pause early; the send still goes ahead.
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}

        final Record[] objArray = new Record[1];
        // objArray is a one-slot holder for a reply record, and 5 is passed to sendPdu along with
        // it; only the returned ErrorCode decides which event is posted.
        final boolean b = this.connector.sendPdu(new NestedRecord(this.message), objArray, 5) == ErrorCode.NOERR;

        if (b) {
            this.session.postEvent(5);
            return;
        }

        this.session.postEvent(17);
    }
}
