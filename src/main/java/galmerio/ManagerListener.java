package galmerio;

import java.util.ArrayList;

/**
 * onStateChanged is delivered on the manager's callback executor, or on the default one.
 */
public interface ManagerListener
{
    void onStateChanged(final BandManager p0);
    
    void onBandsFound(final ArrayList p0);
}
