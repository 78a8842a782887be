/*
 * Runs tasks on one executor shared by all instances and sizes its core thread count to the number
 * of started instances, capped at four. Each instance keeps the futures of its own posts, so it
 * can cancel them by task and stop itself afterwards.
 */
package com.pridarix.up.jbasynctask;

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

public class ArmstrongThreadPool extends IArmstrongThreading {
    private static Set<ArmstrongThreadPool> pools = new HashSet<ArmstrongThreadPool>();
    private static Object lock = new Object();

    private static final int MAX_CORE_THREADS = 4;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return new Thread(r, IArmstrongThreading.newThreadName() + " (Pool)");
        }
    };

    /**
     * Core size is 0 at first and start and stop adjust it; the 500 ms keep-alive lets idle
     * threads above the core count end.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(0, threadFactory);

    static {
        executor.setKeepAliveTime(500L, TimeUnit.MILLISECONDS);
    }

    private final Map<Future<?>, Runnable> futures = new HashMap<Future<?>, Runnable>();

    /**
     * Finished futures are pruned on each call, so the map holds only this instance's pending or
     * running work.
     */
    private boolean track(Future<?> future, Runnable task) {
        synchronized (futures) {
            Iterator<Future<?>> it = futures.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            futures.put(future, task);
        }
        return future != null;
    }

    @Override
    void start() {
        synchronized (lock) {
            pools.add(this);
            // With three started pools the core size is 3; a fifth pool leaves it at 4. Starting
            // the same instance a second time changes nothing, since pools is a set.
            if (pools.size() > executor.getCorePoolSize() && pools.size() <= MAX_CORE_THREADS) {
                executor.setCorePoolSize(pools.size());
            }
        }
    }

    @Override
    void stop() {
        synchronized (lock) {
            pools.remove(this);
            // The core size shrinks to the live count, so two pools left with core 4 gives core 2;
            // at zero, purge drops cancelled tasks from the queue.
            if (pools.size() < executor.getCorePoolSize()) {
                executor.setCorePoolSize(pools.size());
            }
            if (pools.size() == 0) {
                executor.purge();
            }
            JBLog.info(TAG, "ArmstrongThreadPool >>> " + pools.size() + " pending request(s) on " + executor.getCorePoolSize() + " thread(s).");
        }
    }

    @Override
    boolean post(Runnable task) {
        return track(executor.submit(task), task);
    }

    @Override
    boolean postDelayed(Runnable task, long delay) {
        return track(executor.schedule(task, delay, TimeUnit.SECONDS), task);
    }

    @Override
    boolean remove(Runnable task) {
        boolean removed = false;
        synchronized (futures) {
            Iterator<Map.Entry<Future<?>, Runnable>> it = futures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Future<?>, Runnable> e = it.next();
                if (e.getValue().equals(task)) {
                    it.remove();
                    // cancel(false) does not interrupt a task that is already running; the future
                    // is taken out of the executor queue only when cancel succeeds.
                    if (e.getKey().cancel(false)) {
                        executor.remove((Runnable) e.getKey());
                        removed = true;
                    }
                }
            }
        }
        if (removed) {
            // A removed task never runs to stop its pool, so the removal stops it.
            stop();
        }
        return removed;
    }
}
