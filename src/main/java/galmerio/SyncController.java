/*
 * Control surface for a sync run: start, cancel, running state, listener.
 */
package galmerio;

public interface SyncController {
    void cancel();

    boolean isRunning();

    void setListener(Listener listener);

    void start();
}
