/*
 * Backend contract that ArmstrongTask drives. start comes before handing off a task, then execute
 * or schedule it with a delay in seconds, and stop once the task is done; cancel withdraws a
 * pending task.
 */
package com.pridarix.up.api;

import java.util.concurrent.atomic.AtomicInteger;

abstract class IArmstrongThreading {
  protected static final String TAG = "IArmstrongThreading";

  protected static final AtomicInteger threadCounter = new AtomicInteger(1);

  /**
   * The counter is shared by all backends and starts at 1, so the first thread is named
   * "ArmstrongTask #1".
   */
  protected static String nextThreadName() {
    return "ArmstrongTask #" + threadCounter.getAndIncrement();
  }

  abstract void start();

  abstract boolean execute(Runnable runnable);

  abstract boolean schedule(Runnable runnable, long seconds); // seconds is the delay

  abstract void stop();

  abstract boolean cancel(Runnable runnable);
}
