package com.telnonex.synchromesh;

/**
 * Waits up to ten seconds on the owner's notify lock.
 */
class PauseTask implements Runnable {
  /**
   * The {@code SyncController2} that launched this class
   */
  final SyncController2 owner;


  /**
   * Construct a {@link PauseTask} for the given {@code SyncController2}
   */
  PauseTask(SyncController2 owner) {
    this.owner = owner;
  }

  @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
  @Override
  public void run() {
    try {
      synchronized (owner.notifyLock) {
        // Returns after a notify on the lock, after 10 seconds, or on interrupt, whichever comes
        // first.
        owner.notifyLock.wait(10000L);
      }
    } catch (InterruptedException e) {
    }
  }
}
