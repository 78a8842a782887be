/*
 * Delivers internal events to registered MessageHandler listeners on a separate consumer thread,
 * through a process-wide singleton. post and postWithPayload wrap the event in a QueuedEvent and
 * hand it to an EventConsumer. The consumer later calls handle on every listener while holding the
 * bus lock, the same lock that guards addListener and removeListener. reset stops that consumer,
 * clears the listeners and drops the instance, so the next getInstance builds a fresh bus with a
 * new consumer and no listeners.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;

import java.util.ArrayList;

/**
 * Simple event bus that delivers posted events to the registered listeners
 * on a consumer thread.
 */
public class EventBus {

    private static EventBus INSTANCE;

    /**
     * Raw list shared with EventConsumer; every access to it here and in the consumer goes through
     * lock.
     */
    final ArrayList listeners = new ArrayList();
    final Object lock = new Object();

    private final ConsumerThread consumer = new EventConsumer(this, false, 100, null);

    private EventBus() {
        // Do Nothing
    }

    public static EventBus getInstance() {
        if (INSTANCE == null) {
            synchronized(EventBus.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventBus();
                }
            }
        }
        return INSTANCE;
    }

    public static void reset() {
        if (INSTANCE != null) {
            INSTANCE.consumer.stopConsuming();
            synchronized(INSTANCE.lock) {
                INSTANCE.listeners.clear();
            }
        }
        INSTANCE = null;
    }

    public void addListener(final MessageHandler listener) {
        synchronized(lock) {
            // Adding the same listener twice is ignored, so it is called once per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final MessageHandler listener) {
        synchronized(lock) {
            listeners.remove(listener);
        }
    }

    public void post(final InternalEventType type) {
        consumer.deposit(new QueuedEvent(type));
    }

    public void postWithPayload(final InternalEventType type, final Object payload) {
        consumer.deposit(new QueuedEvent(type, payload));
    }

    class QueuedEvent {
        final InternalEventType type;
        Object payload;

        private QueuedEvent(final InternalEventType type) {
            this.type = type;
        }

        private QueuedEvent(final InternalEventType type, final Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }
}
