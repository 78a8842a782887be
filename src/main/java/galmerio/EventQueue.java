/*
 * Moves event handling off the caller's thread: post logs the event and queues a task on a
 * TaskExecutor backed by a single-thread executor. That worker then calls
 * ModeController.handleEvent for each event.
 */
package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;
import java.util.concurrent.Executors;

class EventQueue {

    private static final TaskExecutor executor = new TaskExecutor(
            Executors.newSingleThreadExecutor());
    private static final Logger log = Logger.forClass(EventQueue.class);

    /**
     * Returns without waiting for handling. type must not be null, since name() is called while
     * logging.
     */
    public static void post(EventType2 type) {
        log.info("Added event: %s", type.name());
        executor.submit(new EventTask(type));
    }

    /**
     * Carries one event to the worker thread and holds no other state.
     */
    static class EventTask implements Runnable {
        final EventType2 event;

        public EventTask(EventType2 event) {
            this.event = event;
        }

        @Override
        public void run() {
            ModeController.getInstance().handleEvent(event);
        }
    }
}
