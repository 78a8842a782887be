/*
 * Default backend, in which all instances share one ScheduledThreadPoolExecutor for immediate and
 * delayed tasks. Instances join a shared set on start and leave it on stop, and the core size
 * follows the set's size up to eight. Each submitted task's Future is kept in a shared map so that
 * cancel can find it, and finished Futures are pruned whenever a new one is tracked.
 */
package com.pridarix.up.api;

import com.pridarix.framework.utils.JBLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class ArmstrongThreadPool extends IArmstrongThreading {

  private static final int maxPoolSize = 8;
  private static Set<ArmstrongThreadPool> activePools = new HashSet<ArmstrongThreadPool>();
  private static Object lock = new Object();
  /**
   * Keyed by the task itself, so scheduling the same task again, as a retry does, replaces its
   * earlier Future.
   */
  private static final Map<Runnable, Future<?>> futures = new HashMap<Runnable, Future<?>>();
  private static final ThreadFactory threadFactory = new ThreadFactory() {

    @Override
    public Thread newThread(final Runnable runnable) {
      return new Thread(runnable, nextThreadName() + " (Pool)");
    }
  };
  /**
   * This executor does not grow past its core size except to start one thread when the core is 0,
   * so start and stop in effect set the thread count.
   */
  private static final ScheduledThreadPoolExecutor executor =
      new ScheduledThreadPoolExecutor(0, threadFactory);

  static {
    // Lets threads above the core size, such as those left after stop shrinks it, exit after half
    // a second idle.
    executor.setKeepAliveTime(500, TimeUnit.MILLISECONDS);
  }

  @Override
  void start() {
    synchronized (lock) {
      activePools.add(this);
      // Example: a ninth concurrent start leaves the core size at eight.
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
      JBLog.info(TAG, "ArmstrongThreadPool >>> " + activePools.size() +
          " pending request(s) on " + executor.getCorePoolSize() + " thread(s).");
    }
  }

  @Override
  boolean execute(final Runnable task) {
    // submit wraps the task, so cancel must go through the tracked Future rather than
    // executor.remove.
    return track(task, executor.submit(task));
  }

  @Override
  boolean schedule(final Runnable task, final long delay) {
    return track(task, executor.schedule(task, delay, TimeUnit.SECONDS));
  }

  @Override
  boolean cancel(final Runnable task) {
    final Future<?> future;
    synchronized (futures) {
      future = futures.remove(task);
    }
    // cancel(false) fails for a task already running or done, so a running task is not interrupted
    // and no extra stop happens.
    if ((future != null) && future.cancel(false)) {
      // A cancelled task never runs to stop its backend, so the cancel stops it.
      stop();
      return true;
    }
    return false;
  }

  private static boolean track(final Runnable task, final Future<?> future) {
    synchronized (futures) {
      // Pruning here keeps the map from holding every finished task, and it runs under the same
      // lock as cancel's lookup.
      final Iterator<Future<?>> it = futures.values().iterator();
      while (it.hasNext()) {
        if (it.next().isDone()) {
          it.remove();
        }
      }
      futures.put(task, future);
    }
    return future != null;
  }
}
