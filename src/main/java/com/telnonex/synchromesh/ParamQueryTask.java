package com.telnonex.synchromesh;

import galmerio.RecordingMode;
import galmerio.ValueHolder;

/**
 * Launches a request to query parameters
 */
class ParamQueryTask implements Runnable {
  /**
   * The {@code SyncController2} who owns this task
   */
  final SyncController2 owner;
  final ValueHolder result;
  final RecordingMode item;


  /**
   * Construct a {@code ParamQueryTask} for a {@code SyncController2}
   */
  ParamQueryTask(SyncController2 owner, ValueHolder result, RecordingMode item) {
    this.owner = owner;
    this.result = result;
    this.item = item;
  }

  @Override
  public void run() {
    // The result is left in the holder for whoever scheduled this task; no listener is notified.
    result.setValue(owner.bandSession.setMode(item));
    if (result.getValue() != ResultCode.NOERR) {
    }
  }
}
