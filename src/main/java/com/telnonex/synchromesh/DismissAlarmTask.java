package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

import galmerio.ValueHolder;

/**
 * Sends a dismiss alarm request and reports the result
 */
class DismissAlarmTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;
  final ValueHolder result;
  final boolean enable;


  /**
   * Construct a {@code DismissAlarmTask} for a {@code BandSession}
   */
  DismissAlarmTask(BandSession owner, ValueHolder result, boolean enable) {
    this.owner = owner;
    this.result = result;
    this.enable = enable;
  }

  @Override
  public void run() {
    result.setValue(owner.bandSession.setFlag(enable));
    if (result.getValue() != ResultCode.NOERR) {

    }
    // Listeners are notified on success and failure alike, with the requested flag boxed as the
    // extra value.
    owner.enqueueEvent(ABDefs.ABBandEventCode.DISMISS_ALARM_RESULT, ABDefs.ABResult.getResultForError((ResultCode) result.getValue()), Boolean.valueOf(enable));
  }
}
