/*
 * Runs tasks on one process-wide ThreadPoolExecutor with a single thread of slightly raised
 * priority, taking queued tasks in compareTo order from a PriorityBlockingQueue. As in the other
 * pools, instances join a shared set on start and leave it on stop, and the core size follows the
 * set's size capped at one.
 */
package com.pridarix.up.api;

import com.pridarix.framework.utils.JBLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ArmstrongPriorityThreadPool extends IArmstrongThreading {

  private static final int maxPoolSize = 1;
  private static Set<ArmstrongPriorityThreadPool> activePools =
      new HashSet<ArmstrongPriorityThreadPool>();
  private static Object lock = new Object();
  private static final ThreadFactory threadFactory = new ThreadFactory() {

    @Override
    public Thread newThread(final Runnable runnable) {
      final Thread thread = new Thread(runnable, nextThreadName() + " (Priority)");
      thread.setPriority(Thread.NORM_PRIORITY + 1);
      return thread;
    }
  };
  /**
   * PriorityBlockingQueue orders by natural ordering, so every queued Runnable must be Comparable,
   * which ArmstrongTask is through IArmstrongTask; the smallest compareTo value is taken first.
   */
  private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, maxPoolSize, 5L,
      TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), threadFactory);

  @Override
  void start() {
    synchronized (lock) {
      activePools.add(this);
      // With a cap of one, the core size is only ever 0 or 1.
      if ((activePools.size() > executor.getCorePoolSize()) && (activePools.size() <= maxPoolSize)) {
        executor.setCorePoolSize(activePools.size());
      }
    }
  }

  @Override
  void stop() {
    synchronized (lock) {
      activePools.remove(this);
      if (activePools.size() < executor.getCorePoolSize()) {
        executor.setCorePoolSize(activePools.size());
      }
      if (activePools.size() == 0) {
        executor.purge();
      }
      JBLog.info(TAG, "ArmstrongLifoThreadPool >>> " + activePools.size() +
          " pending request(s) on " + executor.getCorePoolSize() + " thread(s).");
    }
  }

  @Override
  boolean execute(final Runnable task) {
    // The Runnable itself is queued, not a wrapper, which keeps it comparable in the priority
    // queue and findable by executor.remove.
    executor.execute(task);
    return true;
  }

  @Override
  boolean schedule(final Runnable task, final long delay) {
    throw new RuntimeException("Not implemeted");
  }

  @Override
  boolean cancel(final Runnable task) {
    if (executor.remove(task)) {
      // A removed task never runs to stop its backend, so the cancel stops it.
      stop();
      return true;
    }
    return false;
  }

}
