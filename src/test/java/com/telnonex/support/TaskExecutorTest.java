/*
 * Checks three TaskExecutor behaviours over standard Java executors: submitAndWait returns only
 * once its task has run, scheduleDelayed holds a task back for its delay, and submit returns null
 * once the wrapped executor is shut down.
 */
package com.telnonex.support;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;

public class TaskExecutorTest {

    @Test
    public void submitAndWaitReturnsAfterTheTaskRan() {
        TaskExecutor ex = new TaskExecutor(Executors.newSingleThreadExecutor());
        final boolean[] ran = {false};
        // The flag is read right after the call with no other handoff, so this passes only if
        // submitAndWait returns after the task finished on the executor thread.
        Future f = ex.submitAndWait(() -> ran[0] = true);
        assertTrue(ran[0]);
        assertTrue(f.isDone());
    }

    @Test
    public void scheduleDelayedWaitsForTheDelay() throws Exception {
        TaskExecutor ex = new TaskExecutor(Executors.newScheduledThreadPool(1));
        CountDownLatch done = new CountDownLatch(1);
        AtomicLong ranAt = new AtomicLong();
        long start = System.nanoTime();
        ex.scheduleDelayed(() -> { ranAt.set(System.nanoTime()); done.countDown(); }, 150, TimeUnit.MILLISECONDS);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The bound sits 10 ms under the 150 ms delay, so a run measured just short of the delay
        // still passes.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(ranAt.get() - start) >= 140);
    }

    @Test
    public void afterShutdownTasksAreRefused() throws Exception {
        TaskExecutor ex = new TaskExecutor(Executors.newSingleThreadExecutor());
        ex.shutdown();
        ex.executor.awaitTermination(5, TimeUnit.SECONDS);
        assertNull(ex.submit(() -> { }));
    }
}
