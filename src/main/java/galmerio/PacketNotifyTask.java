/*
 * Runnable that BandConnection.handlePacket queues for 8193 packets; it forwards the packet to the
 * listener's onNotification.
 */
package galmerio;

class PacketNotifyTask implements Runnable
{
    final BandConnection band;
    final PayloadWrapper packet;

    PacketNotifyTask(final BandConnection band, final PayloadWrapper packet) {
        super();
        this.band = band;
        this.packet = packet;
    }
    
    public void run() {
        band.listener.onNotification(band, this.packet);
    }
}
