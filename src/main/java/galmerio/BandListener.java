package galmerio;

/**
 * onPacket is called on the receiving thread. The other callbacks go through the callback
 * executor.
 */
public interface BandListener {
    void onConnected(BandDevice2 band);

    void onPacket(BandDevice2 band, PayloadWrapper packet);

    void onConnectionChanged(BandDevice2 band, boolean connected);

    void onNotification(BandDevice2 band, PayloadWrapper packet);
}
