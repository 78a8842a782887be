/*
 * Callbacks a BandManager makes on adapter state changes and found bands.
 */
package galmerio;

import java.util.ArrayList;

public interface ManagerListener
{
    void onStateChanged(final BandManager manager);
    
    void onBandsFound(final ArrayList bands);
}
