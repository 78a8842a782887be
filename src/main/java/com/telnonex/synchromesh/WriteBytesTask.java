package com.telnonex.synchromesh;

import galmerio.ValueHolder;

/**
 * Launches a send bytes request to the band
 */
class WriteBytesTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final byte[] data;


  /**
   * Construct a {@code WriteBytesTask} for a {@code BandSession}
   */
  WriteBytesTask(BandSession owner, ValueHolder result, byte[] data) {
    this.owner = owner;
    this.result = result;
    this.data = data;
  }

  @Override
  public void run() {
    // The bytes go to the owner's band record; the result is kept in the holder for the caller.
    result.setValue(owner.bandSession.sendData(owner.bandRecord, data));
  }
}
