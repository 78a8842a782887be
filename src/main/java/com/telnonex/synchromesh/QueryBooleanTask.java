/*
 * Asks the band through sendConfig for a boolean and marks the session's status info ready or not
 * ready to match it. Nothing changes when there is no bandSession or the call does not return
 * NOERR.
 */
package com.telnonex.synchromesh;

import galmerio.ValueHolder;

class QueryBooleanTask implements Runnable {
    final BandSession session;

    QueryBooleanTask(final BandSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        final ValueHolder valueHolder = new ValueHolder();

        if (this.session.bandSession == null) {
            return;
        }

        if (this.session.bandSession.sendConfig(valueHolder) == ResultCode.NOERR) {
            // The ValueHolder's content is unboxed as a Boolean: true calls markReady and false
            // calls markNotReady.
            if ((Boolean)valueHolder.getValue()) {
                this.session.getStatusInfo().markReady();
            }
            else {
                this.session.getStatusInfo().markNotReady();
            }
        }
    }
}
