/*
 * Runnable queued by BandConnection.notifyDisconnected that passes the band and its boolean flag
 * to the listener's onConnectionChanged, or skips the call if no listener is set.
 */
package galmerio;

class ConnectionStateTask implements Runnable
{
    final BandConnection band;
    final boolean connected;

    ConnectionStateTask(final BandConnection band, final boolean connected) {
        super();
        this.band = band;
        this.connected = connected;
    }

    @Override
    public void run() {
        if (band.listener != null) {
            band.listener.onConnectionChanged(band, connected);
        }
    }
}
