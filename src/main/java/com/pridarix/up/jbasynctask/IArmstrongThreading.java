/*
 * Backend contract for running tasks: call start before posting and stop afterwards. Both
 * implementations read postDelayed's delay in seconds, and the shared counter gives every thread
 * name a unique number.
 */
package com.pridarix.up.jbasynctask;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IArmstrongThreading {
    protected static final String TAG = "IArmstrongThreading";

    protected static final AtomicInteger counter = new AtomicInteger(1);

    IArmstrongThreading() {}

    protected static String newThreadName() {
        return "ArmstrongTask #" + counter.getAndIncrement();
    }

    abstract void start();
    abstract boolean post(Runnable task);
    abstract boolean postDelayed(Runnable task, long delay);
    abstract void stop();
    abstract boolean remove(Runnable task);
}
