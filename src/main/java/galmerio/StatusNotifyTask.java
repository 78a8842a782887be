/*
 * Runnable that handlePacket queues for 8213 packets after the counters' maximum is set; it
 * forwards the packet to onNotification.
 */
package galmerio;

class StatusNotifyTask implements Runnable
{
    final BandConnection band;
    final PayloadWrapper packet;

    StatusNotifyTask(final BandConnection band, final PayloadWrapper packet) {
        super();
        this.band = band;
        this.packet = packet;
    }
    
    public void run() {
        band.listener.onNotification(band, this.packet);
    }
}
