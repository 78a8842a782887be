package com.pridarix.up.jbasynctask;

import com.pridarix.framework.utils.JBLog;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Thread Pool with a LIFO execution behavior
 */
public class ArmstrongLifoThreadPool extends IArmstrongThreading {
    /**
     * Upper bound for the core size, which tracks the number of active instances.
     */
    private static final int MAX_POOL_SIZE = 4;

    /*
     * Idle pool threads are discarded once the keep-alive timeout elapses.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, newThreadName() + " (Lifo)");
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    };

    /**
     * Threads beyond the core size are only created when the queue refuses a task, which this
     * unbounded queue never does. Concurrency is therefore set by start() and stop(), beginning at
     * 0. Idle threads above the core size exit after 5 s.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, MAX_POOL_SIZE, 5L, TimeUnit.SECONDS,
            new Stack(), threadFactory);

    /**
     * Guarded by lock, as is every change to the executor's core size.
     */
    private static Set<ArmstrongLifoThreadPool> activePools = new HashSet<ArmstrongLifoThreadPool>();
    private static Object lock = new Object();

    @Override
    void start() {
        synchronized (lock) {
            activePools.add(this);

            // Being a set, a repeated start() of the same instance is counted once. For example, 6
            // active instances keep the core size at 4.
            if (activePools.size() > executor.getCorePoolSize() && activePools.size() <= MAX_POOL_SIZE) {
                executor.setCorePoolSize(activePools.size()); // The requests
                // will now be
                // executed on a
                // thread from our
                // internal pool.
            }
        }
    }

    @Override
    void stop() {
        synchronized (lock) {
            activePools.remove(this);

            // Shrinks along with the active count; at 0, idle threads end after the keep-alive.
            if (activePools.size() < executor.getCorePoolSize()) {
                executor.setCorePoolSize(activePools.size());
            }

            if (activePools.size() == 0) { // No active instances. It is safe to
                // clean up the pool since there are no pending
                // requests
                executor.purge(); // Remove cancelled requests.
            }

            JBLog.info("IArmstrongThreading", "ArmstrongLifoThreadPool >>> " + activePools.size()
                    + " pending request(s) on " + executor.getCorePoolSize() + " thread(s).");
        }
    }

    @Override
    boolean post(Runnable r) {
        // The task is queued as given, so remove(r) finds it; reports true unless execute throws.
        executor.execute(r);
        return true;
    }

    @Override
    boolean postDelayed(Runnable r, long delayMs) {
        throw new RuntimeException("Not implemeted");
    }

    @Override
    boolean remove(Runnable r) {
        if (executor.remove(r)) {
            // A removed task never runs to stop its pool, so the removal stops it.
            stop();
            return true;
        }
        return false;
    }

    /*
     * Work queue that hands out the most recently queued element first, so the
     * executor runs its pending jobs in LIFO order.
     */
    @SuppressWarnings("serial")
    private static class Stack<E> extends LinkedBlockingDeque<E> {
        private static final long serialVersionUID = 935171224658776796L;

        /**
         * Creates a <tt>Stack</tt> with a queue capacity of {@link Integer#MAX_VALUE}.
         */
        public Stack() {
            super();
        }

        /*
         * The following methods take elements from the tail of the deque
         * instead of the head.
         */
        @Override
        public E element() throws NoSuchElementException {
            // Keeps the Queue contract: element() and remove() throw when empty, while peek() and
            // poll() return null.
            if (this.size() == 0) {
                throw new NoSuchElementException();
            } else {
                return peekLast();
            }
        }

        @Override
        public E remove() throws NoSuchElementException {
            // Inserts still go to the tail, so taking from the tail hands out the newest task
            // first.
            return removeLast();
        }

        @Override
        public E peek() {
            return peekLast();
        }

        @Override
        public E poll() {
            return pollLast();
        }

        @Override
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            return pollLast(timeout, unit);
        }

        @Override
        public E take() throws InterruptedException {
            // Blocks until a task exists, then takes the most recently queued one.
            return takeLast();
        }
    }
}
