/*
 * Shuts down a TaskExecutor's pool on its own thread: new tasks stop, a marker is queued that
 * stops the future consumer once reached, then up to 20 seconds for tasks, a forced shutdownNow
 * and another 20 seconds.
 */
package com.telnonex.support;

import java.util.concurrent.TimeUnit;

class ExecutorShutdownThread extends Thread {

    final TaskExecutor owner;

    ExecutorShutdownThread(TaskExecutor owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.executor.shutdown();
        this.owner.consumer.deposit(TaskExecutor.SHUTDOWN_MARKER);
        try {
            if (!this.owner.executor.awaitTermination(20L, TimeUnit.SECONDS)) {
                System.err.println("Executor did not terminate from shutdown");
                this.owner.executor.shutdownNow();
                if (!this.owner.executor.awaitTermination(20L, TimeUnit.SECONDS)) {
                    System.err.println("Executor did not terminate from shutdownNow");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during either wait forces the pool down at once.
            this.owner.executor.shutdownNow();
        }
    }
}
