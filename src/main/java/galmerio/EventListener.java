/*
 * A Listener that also receives event codes when they are raised, cleared, or delivered as a list.
 */
package galmerio;

import java.util.List;

public interface EventListener extends Listener {
    void onEvent(EventCode eventCode);

    void onEventCleared(EventCode eventCode);

    void onEvents(List list);
}
