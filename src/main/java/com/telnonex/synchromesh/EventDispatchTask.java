package com.telnonex.synchromesh;

/**
 * Takes the next delayed event and passes it to the state machine.
 */
class EventDispatchTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;


  /**
   * Construct a {@code EventDispatchTask} for a {@code BandSession}
   */
  EventDispatchTask(BandSession owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    HSMBase.Event event;
    synchronized (owner.eventLock) {
      // Each run takes exactly one event, so one task must be scheduled per queued event.
      event = (HSMBase.Event) owner.delayedEvents.remove(0); // Removes top element
    }
    // Events with code 27 are dequeued without dispatch. Dispatch runs outside the lock.
    if (event.code != 27) {
      owner.hsmSync.dispatchAndNotify(event);
    }
  }
}
