/*
 * Runnable queued by BandConnection.onConnected that tells the band's listener the band connected,
 * if a listener is set when it runs.
 */
package galmerio;

class BandConnectedTask implements Runnable
{
    final BandConnection band;

    BandConnectedTask(final BandConnection band) {
        super();
        this.band = band;
    }
    
    public void run() {
        this.band.log.warning("WB: bandIsConnected: in executor, notify connected");
        if (this.band.listener != null) {
            this.band.listener.onConnected(this.band);
        }
    }
}
