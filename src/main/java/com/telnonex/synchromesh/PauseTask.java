package com.telnonex.synchromesh;

/**
 * Waits up to ten seconds on the owner's notify lock.
 */
class PauseTask implements Runnable {
  /**
   * The {@code BandSession} that launched this class
   */
  final BandSession owner;


  /**
   * Construct a {@link PauseTask} for the given {@code BandSession}
   */
  PauseTask(BandSession owner) {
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
