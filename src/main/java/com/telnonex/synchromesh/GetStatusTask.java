package com.telnonex.synchromesh;

import galmerio.ValueHolder;

/**
 * Runs resetCancel on the band session
 */
class GetStatusTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;


  /**
   * Construct a {@code GetStatusTask} for a {@code BandSession}
   */
  GetStatusTask(BandSession owner, ValueHolder result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void run() {

    // This calls resetCancel; the result is kept in the holder and no listener is notified.
    result.setValue(owner.bandSession.pollOnce());
    if (result.getValue() != ResultCode.NOERR) {
    }

  }
}
