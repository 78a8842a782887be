package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

import galmerio.ValueHolder;

/**
 * Reports the result of a band stopRecording request
 */
class StopRecordingTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;


  /**
   * Construct a {@code StopRecordingTask} for a {@code BandSession}
   */
  StopRecordingTask(BandSession owner, ValueHolder result) {
    this.result = result;
    this.owner = owner;
  }

  @Override
  public void run() {
    // Nothing is sent to the band; result must be set before this task runs.
    owner.enqueueEvent(ABDefs.ABBandEventCode.STOP_RECORDING_RESULT, ABDefs.ABResult.getResultForError((ResultCode) result.getValue()));
  }
}
