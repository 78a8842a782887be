/*
 * Runnable that delivers a band packet to the listener's onNotification; the listener is checked
 * for null before the task is queued, not when it runs.
 */
package galmerio;

class EventNotifyTask implements Runnable
{
    final BandConnection band;
    final PayloadWrapper packet;

    EventNotifyTask(final BandConnection band, final PayloadWrapper packet) {
        super();
        this.band = band;
        this.packet = packet;
    }

    public void run() {
        band.listener.onNotification(band, packet);
    }
}
