/*
 * Receives LocalBand's init, terminate and outgoing stat callbacks.
 */
package galmerio;

public interface LocalBandListener {

    void onInit();

    void onStat(PayloadWrapper wrapper);

    void onTerminate();

}
