/*
 * Background thread that takes items put in a RingQueue by deposit and passes them to the
 * subclass's process, singly or, when a slots array is given, in batches copied into it. Producers
 * and consumer lock and wait/notify on the queue object. A Completion from flushAndNotify is a
 * barrier whose await returns once everything deposited before it is processed. The thread starts
 * in the constructor; stopConsuming ends the loop.
 */
package com.telnonex.support;

public abstract class ConsumerThread extends Thread {

    private static final Object STOP_MARKER = new Object();
    private final RingQueue queue;
    private final Object[] slots;
    private final int waitMillis;
    private boolean stopRequested;

    public ConsumerThread(boolean overwrite, int maxKeys, Object[] slots) {
        this(overwrite, maxKeys, slots, 0);
    }

    public ConsumerThread(boolean overwrite, int maxKeys, Object[] slots, int waitMillis) {
        this.queue = new RingQueue(overwrite, maxKeys);
        this.slots = slots;
        // 0 makes the consumer wait until notified; a positive value lets it wake by itself and
        // take what has gathered.
        this.waitMillis = waitMillis < 0 ? 0 : waitMillis;
        this.start();
    }

    public final void deposit(Object payload) {
        synchronized (this.queue) {
            if (!this.stopRequested) {
                if (payload != STOP_MARKER) {
                    this.queue.enqueue(payload);
                }
                // Completions wake the consumer at once; ordinary items do so only without a
                // timeout, since a wait of 0 would otherwise never end.
                if (payload == STOP_MARKER || payload instanceof Completion || this.waitMillis == 0) {
                    this.queue.notify();
                }
            }
        }
    }

    public final void flush() {
        synchronized (this.queue) {
            this.queue.notify();
        }
    }

    public final Completion flushAndNotify() {
        Completion token = new Completion();
        this.deposit(token);
        return token;
    }

    public final void stopConsuming() {
        synchronized (this.queue) {
            this.stopRequested = true;
            this.queue.notify();
        }
    }

    @Override
    public final void run() {
        Object single = null;
        while (!this.stopRequested) {
            int batchSize = 0;
            synchronized (this.queue) {
                if (!this.queue.hasItems()) {
                    try {
                        this.queue.wait(this.waitMillis);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Checked again because the wait can also end by timeout, flush or stop with
                // nothing queued.
                if (this.queue.hasItems()) {
                    if (this.slots != null) {
                        batchSize = this.queue.drainTo(this.slots);
                        single = this.slots;
                    } else {
                        single = this.queue.dequeue();
                        batchSize = 1;
                    }
                }
            }
            if (this.slots != null) {
                for (int i = 0; i < batchSize; ++i) {
                    // With slots [a, C, b, c]: at i = 1 process gets a, C is marked done, b and c
                    // move to the front, batchSize becomes 2 and the scan restarts; a Completion
                    // at index 0 calls process with count 0.
                    if (this.slots[i] instanceof Completion) {
                        this.process(single, i);
                        ((Completion) this.slots[i]).markDone();
                        int remainder = batchSize - i - 1;
                        if (remainder > 0) {
                            System.arraycopy(this.slots, i + 1, this.slots, 0, remainder);
                            batchSize = remainder;
                        } else {
                            batchSize = 0;
                        }
                        // restart the scan at index 0 after the loop increment
                        i = -1;
                    }
                }
                if (batchSize > 0) {
                    this.process(single, batchSize);
                }
                continue;
            }
            if (batchSize == 0) {
                continue;
            }
            // In single mode a Completion is never passed to process.
            if (single instanceof Completion) {
                ((Completion) single).markDone();
                continue;
            }
            this.process(single, 1);
        }
        // Anything still queued after a stop request is dropped unprocessed.
        this.queue.clear();
    }

    protected abstract void process(Object work, int count);

    public class Completion {

        private boolean signaled;

        private Completion() {
        }

        private synchronized void markDone() {
            this.signaled = true;
            this.notifyAll();
        }

        public synchronized void await() {
            while (!this.signaled) {
                try {
                    // The timed wait re-checks the flag and interrupts are ignored, so await
                    // returns only after markDone.
                    this.wait(1000L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
