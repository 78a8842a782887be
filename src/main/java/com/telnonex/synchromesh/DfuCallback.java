/*
 * Passes each progress value it receives to the owning manager's listener through onError.
 */
package com.telnonex.synchromesh;

class DfuCallback implements ProgressTracker.ProgressListener {

    final SynchromeshManager owner;

    DfuCallback(SynchromeshManager manager) {
        this.owner = manager;
    }

    @Override
    public void onProgress(int value) {
        owner.listener.onError(value);
    }
}
