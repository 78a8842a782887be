/*
 * Consumer for TaskExecutor that takes each deposited Future in turn and blocks until it ends, so
 * task failures surface here through shouldReport instead of going unread; the shutdown marker
 * stops it.
 */
package com.telnonex.support;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class FutureConsumerThread extends ConsumerThread {

    final TaskExecutor owner;

    FutureConsumerThread(TaskExecutor owner, boolean allowDuplicates, int scheduleQArraySize, Object[] queueObjectsArray) {
        super(allowDuplicates, scheduleQArraySize, queueObjectsArray);
        this.owner = owner;
    }

    @Override
    protected void process(Object work, int num) {
        // Compared by reference to the shared marker; num is not used, as each call carries one
        // item when no slots array is given.
        if (work == TaskExecutor.SHUTDOWN_MARKER) {
            this.stopConsuming();
        } else {
            Future future = (Future) work;
            // Recorded so TaskExecutor.shutdown can cancel the future this thread is waiting on.
            this.owner.setCurrentFuture(future);
            try {
                // After shutdown, queued futures are cancelled without interrupting running tasks.
                // Otherwise get blocks this thread until the task ends. Exceptions are
                // swallowed unless the owner asks for them to be reported.
                if (this.owner.shuttingDown) {
                    future.cancel(false);
                } else {
                    future.get();
                }
            } catch (InterruptedException e) {
            } catch (CancellationException ce) {
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause();
                Throwable report = cause != null ? cause : ee;
                if (this.owner.shouldReport(report)) {
                    report.printStackTrace();
                }
            } catch (Exception e) {
                // Other exceptions, such as runtime failures from get, get the same cause
                // unwrapping and filter.
                Throwable cause = e.getCause();
                Throwable reportExSm = cause != null ? cause : e;
                if (this.owner.shouldReport(reportExSm)) {
                    reportExSm.printStackTrace();
                }
            }
        }
    }
}
