package com.telnonex.synchromesh;

import galmerio.ValueHolder;

/**
 * Runs resetCancel on the band session
 */
class GetStatusTask implements Runnable {
  /**
   * The {@code SyncController2} who owns this task
   */
  final SyncController2 owner;
  final ValueHolder result;


  /**
   * Construct a {@code GetStatusTask} for a {@code SyncController2}
   */
  GetStatusTask(SyncController2 owner, ValueHolder result) {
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
