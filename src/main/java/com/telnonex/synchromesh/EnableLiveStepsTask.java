package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

import galmerio.ValueHolder;

/**
 * Sends an enable live steps request, starts or stops live steps if the band succeeded and reports the result
 */
class EnableLiveStepsTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final boolean enable;


  /**
   * Construct a {@code EnableLiveStepsTask} for a {@code BandSession}
   */
  EnableLiveStepsTask(BandSession owner, ValueHolder result, boolean enable) {
    this.owner = owner;
    this.enable = enable;
    this.result = result;
  }

  @Override
  public void run() {
    result.setValue(owner.bandSession.setEnabled(enable));
    // Live steps change only when the band reports success. Listeners are notified on every
    // outcome, including errors.
    if (result.getValue() == ResultCode.NOERR) {
      if (enable) {
        owner.getStatusInfo().markReady();
      } else {
        owner.getStatusInfo().markNotReady();
      }
    }
    owner.enqueueEvent(ABDefs.ABBandEventCode.ENABLE_LIVE_STEPS_RESULT, ABDefs.ABResult.getResultForError((ResultCode) result.getValue()));
  }
}
