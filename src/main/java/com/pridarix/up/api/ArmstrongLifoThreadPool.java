/*
 * Runs tasks on one process-wide ThreadPoolExecutor whose queue hands out the newest waiting task
 * first. Each instance joins a shared set on start and leaves it on stop, and the executor's core
 * size follows the set's size up to five. So threads appear as callers start and become surplus as
 * they stop. Callers call start before execute and stop once afterwards, and cancel calls stop
 * itself when it pulls a task from the queue.
 */
package com.pridarix.up.api;

import com.pridarix.framework.utils.JBLog;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ArmstrongLifoThreadPool extends IArmstrongThreading {

  private static final int maxPoolSize = 5;
  private static Set<ArmstrongLifoThreadPool> activePools = new HashSet<ArmstrongLifoThreadPool>();
  private static Object lock = new Object();
  private static final ThreadFactory threadFactory = new ThreadFactory() {

    @Override
    public Thread newThread(final Runnable runnable) {
      final Thread thread = new Thread(runnable, nextThreadName() + " (Lifo)");
      thread.setPriority(Thread.NORM_PRIORITY);
      return thread;
    }
  };
  /**
   * The unbounded queue never fills, so the executor adds a thread above the core size only when
   * it has none at all. That leaves start's and stop's core-size updates in control of the thread
   * count, and threads above the core exit after 5 idle seconds.
   */
  private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, maxPoolSize, 5L,
      TimeUnit.SECONDS, new Stack<Runnable>(), threadFactory);

  @Override
  void start() {
    synchronized (lock) {
      activePools.add(this);
      // Example: with 3 pools active the core size is 3, and a sixth start leaves it at 5 because
      // 6 exceeds maxPoolSize.
      if ((activePools.size() > executor.getCorePoolSize()) && (activePools.size() <= maxPoolSize)) {
        executor.setCorePoolSize(activePools.size());
      }
    }
  }

  @Override
  void stop() {
    synchronized (lock) {
      activePools.remove(this);
      // Shrinking the core lets surplus threads exit once they have been idle for the keep-alive
      // time.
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
    // The task is queued as is, not wrapped, which lets cancel find it with executor.remove.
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

  /**
   * ThreadPoolExecutor adds work with offer, which lands at the tail, and these overrides make
   * every peek, poll and take read from the tail too, so the most recently queued task runs first.
   */
  private static class Stack<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = 935171224658776796L;

    public E element() throws NoSuchElementException {
      if (size() == 0) {
        throw new NoSuchElementException();
      } else {
        return peekLast();
      }
    }

    public E remove() throws NoSuchElementException {
      return removeLast();
    }

    public E peek() {
      return peekLast();
    }

    public E poll() {
      return pollLast();
    }

    public E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
      return pollLast(timeout, unit);
    }

    public E take() throws InterruptedException {
      return takeLast();
    }
  }
}
