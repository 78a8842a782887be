/*
 * Consumer thread for EventBus that takes each deposited QueuedEvent and passes its type and
 * payload to every listener of its owning bus, in registration order.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;

import java.util.ArrayList;

class EventConsumer extends ConsumerThread {

    final EventBus owner;

    EventConsumer(final EventBus bus, final boolean daemon, final int maxObjects, final Object[] markerObject) {
        super(daemon, maxObjects, markerObject);
        this.owner = bus;
    }

    @Override
    protected void process(final Object object, final int isEOF) {
        final EventBus.QueuedEvent event = (EventBus.QueuedEvent)object;
        // Holding the bus lock for the whole loop makes addListener and removeListener wait until
        // delivery of this event ends.
        synchronized (owner.lock) {
            for (final MessageHandler next : (ArrayList<MessageHandler>) owner.listeners) {
                next.handle(event.type, event.payload);
            }
        }
    }
}
