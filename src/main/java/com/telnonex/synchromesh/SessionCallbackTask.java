/*
 * Calls the session's disconnectBand on whatever thread runs it; BandMessageHandler submits it to
 * the default TaskExecutor for header 8202.
 */
package com.telnonex.synchromesh;

class SessionCallbackTask implements Runnable {
    final BandMessageHandler dispatcher;

    SessionCallbackTask(final BandMessageHandler bandMessageHandler) {
        this.dispatcher = bandMessageHandler;
    }

    @Override
    public void run() {
        this.dispatcher.session.disconnectBand();
    }
}
