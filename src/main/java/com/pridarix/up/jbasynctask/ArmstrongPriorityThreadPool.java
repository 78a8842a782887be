package com.pridarix.up.jbasynctask;

import com.pridarix.framework.utils.JBLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread Pool with a Priority Execution behavior.
 */
class ArmstrongPriorityThreadPool extends IArmstrongThreading
{
    
    /**
     * A single thread, so queued tasks run one after another in queue order.
     */
    private static final int MAX_POOL_SIZE = 1;
    
    private static final ThreadFactory threadFactory = new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, newThreadName() + " (Priority)");
            // Runs one step above normal priority, ahead of the LIFO pool's threads.
            t.setPriority(Thread.NORM_PRIORITY + 1);
            return t;
        }
    };
    
    /**
     * The core size starts at 0; start() raises it to 1 while any instance is active.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, MAX_POOL_SIZE, 5,
            TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), threadFactory);
    
    private static Set<ArmstrongPriorityThreadPool> activePools = new HashSet<ArmstrongPriorityThreadPool>();

    private static Object lock = new Object();

    @Override
    void start()
    {
        synchronized (lock)
        {
            activePools.add(this);

            // Only the first active instance changes the core size (0 to 1); later ones leave it
            // at 1.
            if ((activePools.size()) > executor.getCorePoolSize() && (activePools.size() <= MAX_POOL_SIZE))
            {
                executor.setCorePoolSize(activePools.size()); // The requests will now be executed on the single thread.                
            }
        }
    }
    
    @Override
    void stop()
    {
        synchronized (lock)
        {
            activePools.remove(this);

            // Drops to 0 when the last instance stops; the thread then exits after the 5 s
            // keep-alive.
            if (activePools.size() < executor.getCorePoolSize())
            {
                executor.setCorePoolSize(activePools.size());
            }
            if (activePools.size() == 0)
            { // No active instances. It is safe to clean up the pool since there
                // are no pending requests
                executor.purge(); // Remove cancelled tasks/requests.
            }

            JBLog.info("IArmstrongThreading", "ArmstrongLifoThreadPool >>> " + activePools.size()
                    + " pending request(s) on " + executor.getCorePoolSize() + " thread(s).");
        }
    }
    
    
    @Override
    boolean post(Runnable r)
    {
        // The task is queued as given, so the priority queue orders it directly; reports true unless execute throws.
        executor.execute(r);
        return true;
    }
    
    @Override
    boolean postDelayed(Runnable r, long delayMs)
    {
        throw new RuntimeException("Not implemeted");
    }
    
    @Override
    boolean remove(Runnable r)
    {
        if (executor.remove(r))
        {
            // A removed task never runs to stop its pool, so the removal stops it.
            stop();
            return true;
        }
        return false;
    }
}
