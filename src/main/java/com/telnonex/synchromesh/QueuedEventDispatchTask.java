/*
 * Consumes one queued event per run from a BandSession, taking the oldest under the session's
 * eventLock and passing it to hsmSync.
 */
package com.telnonex.synchromesh;

class QueuedEventDispatchTask implements Runnable {
  final BandSession loop;

  QueuedEventDispatchTask(BandSession loop) {
    this.loop = loop;
  }

  @Override
  public void run() {
    HSMBase.Event next;
    synchronized (loop.eventLock) {
      next = (HSMBase.Event) loop.queuedEvents.remove(0);
    }
    // events with code 27 are not dispatched
    if (next.code != 27) {
      // Runs after the lock is released, so the handler never holds eventLock.
      loop.hsmSync.dispatch(next);
    }
  }
}
