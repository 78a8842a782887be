/*
 * Recycles Sample objects through a RingQueue created with size 32 and prefilled with 32
 * instances. obtain allocates a new Sample when the queue is empty, and both methods synchronize
 * on the class.
 */
package galmerio;

import com.telnonex.support.RingQueue;

class SamplePool {
    private static final RingQueue pool = new RingQueue(false, 32);

    static synchronized Sample obtain() {
        if (!pool.hasItems()) {
            return new Sample();
        }
        return (Sample) pool.dequeue();
    }

    static {
        for (int i = 0; i < 32; i++) {
            pool.enqueue(new Sample());
        }
    }

    static synchronized void recycle(Sample sample) {
        pool.enqueue(sample);
    }
}
