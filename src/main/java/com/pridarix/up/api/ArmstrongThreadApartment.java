/*
 * Gives one task its own HandlerThread and posts or delays it there through a Handler; execute and
 * schedule return false before start and after stop, since the handler is null then.
 */
package com.pridarix.up.api;

import android.os.Handler;
import android.os.HandlerThread;

class ArmstrongThreadApartment extends IArmstrongThreading {
  private Handler handler;
  private HandlerThread thread = new HandlerThread(nextThreadName() + " (Apartment)");

  @Override
  void start() {
    thread.start();
    // getLooper waits until the thread has prepared its Looper, so the Handler is bound to the new
    // thread.
    handler = new Handler(thread.getLooper());
  }

  @Override
  void stop() {
    this.handler = null;
    if ((thread != null) && (thread.getLooper() != null)) {
      thread.getLooper().quit();
      // Nulling the thread makes a second stop a no-op.
      thread = null;
    }
  }

  @Override
  boolean execute(final Runnable runnable) {
    return (handler == null) ? false : handler.post(runnable);
  }

  @Override
  boolean schedule(final Runnable runnable, final long seconds) {
    // Seconds become milliseconds, so a 180-second retry posts with a 180,000 ms delay.
    return (handler == null) ? false : handler.postDelayed(runnable, 1000 * seconds);
  }

  @Override
  boolean cancel(final Runnable runnable) {
    if (handler == null) {
      return false;
    }
    handler.removeCallbacks(runnable);
    // A cancelled task never runs to stop its apartment, so the cancel stops it.
    stop();
    return true;
  }
}
