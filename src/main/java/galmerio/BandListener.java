/*
 * Callbacks a BandConnection makes about connection changes, challenge replies and incoming
 * packets.
 */
package galmerio;

public interface BandListener {
    void onConnected(BandConnection band);

    void onPacket(BandConnection band, PayloadWrapper packet);

    void onConnectionChanged(BandConnection band, boolean connected);

    void onNotification(BandConnection band, PayloadWrapper packet);
}
