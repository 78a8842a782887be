/*
 * Runnable queued by BandManager.setState that calls the manager listener's onStateChanged.
 */
package galmerio;

class ManagerStateTask implements Runnable
{
    final BandManager manager;
    
    ManagerStateTask(final BandManager manager) {
        super();
        this.manager = manager;
    }
    
    public void run() {
        this.manager.listener.onStateChanged(this.manager);
    }
}
