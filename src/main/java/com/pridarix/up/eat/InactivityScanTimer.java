/*
 * Finishes the given activity once five minutes pass without resetTimer being called. Each reset
 * cancels the pending task and schedules a new FinishListener on a single daemon thread. destroy
 * cancels the task and shuts the executor down; after that, a reset's schedule call is rejected
 * and the exception is only printed.
 */
package com.pridarix.up.eat;

import android.app.Activity;

import com.google.zxing.client.android.FinishListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an activity after a period of inactivity.
 */
public class InactivityScanTimer
{

    private static final int TIMEOUT_SECONDS = 5 * 60; // five minutes

    private final Activity activity;
    /**
     * Daemon threads do not keep the JVM from exiting, even if destroy is never called.
     */
    private final ScheduledExecutorService executor = Executors
            .newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private ScheduledFuture<?> timeoutFuture = null;

    public InactivityScanTimer(Activity activity)
    {
        this.activity = activity;
        resetTimer();
    }

    void resetTimer()
    {
        cancelTimeout();
        try
        {
            timeoutFuture = executor.schedule(new FinishListener(activity),
                    TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void cancelTimeout()
    {
        if (timeoutFuture != null)
        {
            // Passing true interrupts the finish task if it is already running.
            timeoutFuture.cancel(true);
            timeoutFuture = null;
        }
    }

    void destroy()
    {
        cancelTimeout();
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }
    }

}
