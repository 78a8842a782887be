/*
 * A band manager that always reports UNSUPPORTED, starts with zeroed counters and does nothing on
 * close.
 */
package galmerio;

public class NullSyncState extends BandManager {
    public NullSyncState() {
        super(false);
        counters = new Window(0,0,false, 0);
    }

    @Override
    public AdapterState getState() {
        return AdapterState.UNSUPPORTED;
    }

    @Override
    public void close() {

    }
}
