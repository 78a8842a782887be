/*
 * Thread that waits under MotionHub.LOCK until the hub is running, then calls signalReady on its
 * dispatcher. An interrupt ends the wait early, but the dispatcher is still signalled.
 */
package galmerio;

class StartupWaiter extends Thread {
    final EventDispatcher owner;
    
    StartupWaiter(final EventDispatcher owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        synchronized (MotionHub.LOCK) {
            try {
                if (!MotionHub.isRunning()) {
                    MotionHub.LOCK.wait();
                }
            }
            catch (InterruptedException ex) {}
            this.owner.signalReady();
        }
    }
}
