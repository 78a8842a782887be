package com.telnonex.synchromesh;

import galmerio.ValueHolder;

/**
 * Launches a request to set an int on the band
 */
class SetIntTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final int value;


  /**
   * Construct a {@code SetIntTask} for a {@code BandSession}
   */
  SetIntTask(BandSession owner, ValueHolder result, int value) {
    this.owner = owner;
    this.result = result;
    this.value = value;
  }

  @Override
  public void run() {
    // The outcome is kept in the holder for the caller; no listener is notified.
    result.setValue(owner.bandSession.setInterval(value));
    if (result.getValue() != ResultCode.NOERR) {
    }
  }
}
