/*
 * Passes each processed count it receives to the owning manager's listener through its onError
 * method.
 */
package com.telnonex.synchromesh;

class TimedCallback implements ProgressTracker.ProgressListener {

    final SynchromeshManager owner;

    TimedCallback(SynchromeshManager manager) {
        this.owner = manager;
    }

    @Override
    public void onProgress(int processed) {
        owner.listener.onError(processed);
    }
}
