package com.telnonex.synchromesh;

import galmerio.RecordingMode;
import galmerio.ValueHolder;

/**
 * Launches a request to query parameters
 */
class ParamQueryTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final RecordingMode item;


  /**
   * Construct a {@code ParamQueryTask} for a {@code BandSession}
   */
  ParamQueryTask(BandSession owner, ValueHolder result, RecordingMode item) {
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
