package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

import galmerio.ValueHolder;

/**
 * Reports the result of a band startRecording request
 */
class StartRecordingTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final ABDefs.ABRecordingType recordingType;


  /**
   * Construct a {@code StartRecordingTask} for a {@code BandSession}
   */
  StartRecordingTask(BandSession owner, ValueHolder result, ABDefs.ABRecordingType recordingType) {
    this.owner = owner;
    this.result = result;
    this.recordingType = recordingType;
  }

  @Override
  public void run() {
    // Nothing is sent to the band; result must already be set before this runs. The recording type
    // is passed on to listeners.
    owner.enqueueEvent(ABDefs.ABBandEventCode.START_RECORDING_RESULT, ABDefs.ABResult.getResultForError((ResultCode) result.getValue()), recordingType);
  }
}
