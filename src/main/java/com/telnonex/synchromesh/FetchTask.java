package com.telnonex.synchromesh;

import galmerio.ValueHolder;

/**
 * Launches a fetch request from the band
 */
class FetchTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;


  /**
   * Construct a {@code FetchTask} for a {@code BandSession}
   */
  FetchTask(BandSession owner, ValueHolder result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void run() {
    // The result is kept in the holder for the caller; no listener is told.
    result.setValue(owner.bandSession.sendQuery());
    if (result.getValue() != ResultCode.NOERR) {
    }
  }
}
