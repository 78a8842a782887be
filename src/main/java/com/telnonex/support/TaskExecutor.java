/*
 * Wraps an ExecutorService so that futures from submit and scheduleDelayed go to a
 * FutureConsumerThread, which waits on each and prints failures shouldReport accepts.
 * submitAndWait blocks the caller instead and is not tracked. shutdown sets a flag, cancels the
 * future being waited on and leaves pool termination to a separate thread; getDefault lazily
 * builds one shared instance on a single-thread scheduled pool.
 */
package com.telnonex.support;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static final Logger LOG = Logger.forClassWithSuffix(TaskExecutor.class, "AcmeExecutor");
    static final Object SHUTDOWN_MARKER = new Object();
    private static TaskExecutor instance;
    final ExecutorService executor;
    final ConsumerThread consumer;
    boolean shuttingDown;
    private Future currentFuture;

    public TaskExecutor(ExecutorService pool) {
        this.executor = pool;
        // No slots array, so the consumer takes futures one at a time.
        this.consumer = new FutureConsumerThread(this, false, 100, null);
    }

    public Future submit(Runnable task) {
        Future future = null;
        try {
            // A rejected task, as after shutdown, makes this return null and nothing is queued.
            future = this.executor.submit(task);
        } catch (RejectedExecutionException ignored) {
        }
        if (future != null) {
            this.consumer.deposit(future);
        }
        return future;
    }

    public Future submitAndWait(Runnable task) {
        Future future = null;
        try {
            future = this.executor.submit(task);
        } catch (RejectedExecutionException ignored) {
        }
        if (future != null) {
            try {
                // Blocks the caller until the task ends; this future never reaches the consumer,
                // so shutdown cannot cancel it through currentFuture.
                future.get();
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause();
                Throwable reported = cause != null ? cause : ee;
                if (this.shouldReport(reported)) {
                    reported.printStackTrace();
                }
            } catch (Exception e) {
                Throwable cause = e.getCause();
                Throwable reported = cause != null ? cause : e;
                if (this.shouldReport(reported)) {
                    reported.printStackTrace();
                }
            }
        }

        return future;
    }

    public Future scheduleDelayed(Runnable task, int delay, TimeUnit unit) {
        Future future = null;
        try {
            if (this.executor instanceof ScheduledThreadPoolExecutor) {
                future = ((ScheduledThreadPoolExecutor) this.executor).schedule(task, delay, unit);
            } else {
                // Without a scheduled pool the task runs as soon as possible and delay and unit
                // are ignored.
                future = this.executor.submit(task);
            }
        } catch (RejectedExecutionException ignored) {
        }
        if (future != null) {
            this.consumer.deposit(future);
        }

        return future;
    }

    public void startShutdownThread() {
        new ExecutorShutdownThread(this).start();
    }

    public void shutdown() {
        // The flag is set first so the consumer cancels, instead of waiting on, any future it
        // reaches from now on.
        this.shuttingDown = true;
        this.cancelCurrent();
        this.startShutdownThread();
    }

    public static synchronized TaskExecutor getDefault() {
        if (instance == null) {
            instance = new TaskExecutor(Executors.newScheduledThreadPool(1));
        }
        return instance;
    }

    boolean shouldReport(Throwable throwable) {
        // Only a throwable whose trace is exactly two frames matching this class and method
        // pattern is kept quiet; everything else, null included, is reported.
        if (throwable != null && throwable.getStackTrace().length == 2) {
            StackTraceElement e0 = throwable.getStackTrace()[0];
            StackTraceElement e1 = throwable.getStackTrace()[1];
            if (e0.getClassName().contains("ExecutorLoggingService")) {
                if (e0.getMethodName().equals("process")) {
                    if (e1.getClassName().contains("ConsumerThread")) {
                        if (e1.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    synchronized void setCurrentFuture(Future future) {
        this.currentFuture = future;
    }

    private synchronized void cancelCurrent() {
        Future future = this.currentFuture;
        if (future != null && !future.isCancelled() && !future.isDone()) {
            // cancel(false) lets a running task finish; the field is cleared only when a cancel is
            // made here.
            future.cancel(false);
            this.currentFuture = null;
        }
    }
}
