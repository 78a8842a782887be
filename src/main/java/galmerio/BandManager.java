/*
 * Tracks bands in four lists (disconnecting, pending, connected, unconnected) and moves them
 * between the lists as bands ask to connect or disconnect. It also holds the counters Window that
 * bands update and an adapter state whose changes reach a ManagerListener through an executor. An
 * optional, reflectively created virtual band is what findBands returns for one fixed address.
 * create picks BluetoothScanner, a plain BandManager or NullSyncState depending on which classes
 * load. close releases every tracked band and nulls the lists.
 */
package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class BandManager
{
    /**
     * Bands move between these lists as they connect and disconnect; close sets all four to null.
     */
    protected ArrayList disconnectingBands;
    protected ArrayList pendingBands;
    protected ArrayList connectedBands;
    protected ArrayList unconnectedBands;
    protected ArrayList scanResults;
    protected boolean scanActive;

    protected TaskExecutor callbackExecutor;

    private AdapterState state;
    protected ManagerListener listener;

    protected Future scanFuture;
    protected int scanCount;
    private static final Logger log;

    TimerTask timerTask = null;
    Timer timer = new Timer();

    /**
     * Shared with bands through getCounters; BandConnection sets its initial value and maximum
     * from band packets.
     */
    protected Window counters;

    static {
        log = Logger.forClass(BandManager.class);
    }

    /**
     * Created reflectively from galmerio.gt when that class loads; otherwise null, and findBands
     * then returns nothing.
     */
    private BandConnection virtualBand;

    public BandManager() {
        this.scanResults = null;
        this.counters = null;
        this.virtualBand = null;
        try {
            // Any reflective failure is swallowed and leaves virtualBand null; the rest of
            // construction still runs.
            this.virtualBand = (BandConnection) Class.forName("galmerio.gt").getConstructor(BandManager.class).newInstance(this);
        }
        catch (ClassNotFoundException ex) {}
        catch (NoSuchMethodException ex) {}
        catch (InvocationTargetException ex) {}
        catch (InstantiationException ex) {}
        catch (IllegalAccessException ex) {}
        this.disconnectingBands = new ArrayList();
        this.pendingBands = new ArrayList();
        this.connectedBands = new ArrayList();
        this.unconnectedBands = new ArrayList();
        this.scanActive = false;
        this.callbackExecutor = null;
        this.state = AdapterState.UNKNOWN;
        this.counters = new Window(0, 0, false, 0);
    }
    
    public void setListener(final ManagerListener listener) {
        this.listener = listener;
    }
    
    public AdapterState getState() {
        return this.state;
    }
    
    /**
     * Releases every tracked band and nulls each list; the lists are not recreated afterwards.
     * removeBand null-checks each list, so bands released after close don't fail.
     */
    public void close() {
        this.scanResults = null;
        this.disconnectAll(this.disconnectingBands);
        this.disconnectingBands = null;
        this.disconnectAll(this.pendingBands);
        this.pendingBands = null;
        this.disconnectAll(this.connectedBands);
        this.connectedBands = null;
        this.disconnectAll(this.unconnectedBands);
        this.unconnectedBands = null;
        this.callbackExecutor = null;
        this.scanCount = 0;
        if (this.timer != null) {
            // Stops the Timer's background thread; the Timer can't schedule tasks afterwards.
            this.timer.cancel();
        }
    }
    
    public static BandManager create() {
        BandManager bandManager = null;
        try {
            final Class<?> clazz = Class.forName("galmerio.BluetoothScanner");
            bandManager = null;
            // BluetoothScanner is only tried on the Android stack, through its no-argument constructor.
            if (BluetoothStack.current == BluetoothStack.Android) {
                bandManager = (BandManager)clazz.getConstructor((Class<?>[])null).newInstance((Object[])null);
            }
        }
        catch (ClassNotFoundException ex) {}
        catch (NoSuchMethodException ex) {}
        catch (InvocationTargetException ex) {}
        catch (InstantiationException ex) {}
        catch (IllegalAccessException ex) {}
        if (bandManager == null) { // fall back to a plain manager when galmerio.gt is present
            try {
                Class.forName("galmerio.gt");
                bandManager = new BandManager();
            }
            catch (ClassNotFoundException ex) {}
        }
        // Last resort when neither class loads, so create never returns null.
        if (bandManager == null) {
            bandManager = new NullSyncState();
        }
        return bandManager;
    }
    
    public void setCallbackExecutor(final TaskExecutor callbackExecutor) {
        if (this.callbackExecutor != null) {
            this.callbackExecutor = null;
        }
        this.callbackExecutor = callbackExecutor;
    }
    
    protected void onBandConnected(final BandConnection band) {
        this.onUpdate();
    }
    
    protected void onBandDisconnected(final BandConnection band) {
        // A band still pending here moves to the disconnecting list.
        if (this.pendingBands.contains(band)) {
            this.pendingBands.remove(band);
            this.disconnectingBands.add(band);
        }
        this.onUpdate();
    }
    
    void onUpdate() {
    }
    
    void onPrepare() {
    }
    
    /**
     * Called from BandConnection.connect. The band is added to pending, then onBandDisconnected
     * moves it straight on, so a newly connecting band ends up only in disconnectingBands.
     */
    public void addPending(final BandConnection band) {
        this.onPrepare();
        this.pendingBands.add(band);
        this.onBandDisconnected(band);
    }
    
    public void disconnectBand(final BandConnection band, final boolean b) {
        // Null is ignored. The band's UNCONNECTED state and callback are queued first. The band is
        // then removed from disconnecting or, if it isn't there, from pending, but not from the
        // other two lists.
        if (band != null) {
            band.notifyDisconnected(b);
            if (this.disconnectingBands.contains(band)) {
                this.disconnectingBands.remove(band);
            }
            else if (this.pendingBands.contains(band)) {
                this.pendingBands.remove(band);
            }
            this.onUpdate();
        }
    }
    
    public void connectBand(final BandConnection band) {
        this.onPrepare();
        // Trace for a band in connectedBands: it is added to pending and removed from connected,
        // then disconnectBand queues onConnectionChanged(true) and removes it from pending,
        // leaving it in no list. Any other band is appended to unconnectedBands, even if it is
        // already there.
        if (this.connectedBands.contains(band)) {
            this.pendingBands.add(band);
            this.connectedBands.remove(band);
            this.disconnectBand(band, true);
        }
        else {
            this.unconnectedBands.add(band);
            this.onBandConnected(band);
        }
    }
    
    protected void removeBand(final BandConnection band) {
        // Each list is null-checked because close nulls them; removing a band that isn't present
        // does nothing.
        if (this.disconnectingBands != null) {
            this.disconnectingBands.remove(band);
        }
        if (this.pendingBands != null) {
            this.pendingBands.remove(band);
        }
        if (this.connectedBands != null) {
            this.connectedBands.remove(band);
        }
        if (this.unconnectedBands != null) {
            this.unconnectedBands.remove(band);
        }
    }

    protected void setState(AdapterState state) {
        // The listener is told through ManagerStateTask on callbackExecutor or
        // TaskExecutor.getDefault(); with no listener, only the field changes.
        this.state = state;
        if (this.listener != null) {
            final Runnable r = new ManagerStateTask(this);
            if (this.callbackExecutor != null) {
                this.callbackExecutor.submit(r);
            }
            else {
                TaskExecutor.getDefault().submit(r);
            }
        }
    }

    public boolean isScanning() {
        return false;
    }

    public void onReset() {
    }

    public ArrayList findBands(final ArrayList list) {
        // Returns virtualBand once for each entry equal to the fixed address, so duplicates in the
        // list give duplicates in the result. Any other entry, or a null virtualBand, adds
        // nothing. The list must hold only Strings.
        final ArrayList found = new ArrayList(1);
        for (final String anObject : (ArrayList<String>) list) {
            if (anObject != null && anObject.length() != 0 && anObject.equals("FF:FF:FF:00:00:00")) {
                if (this.virtualBand != null) {
                    found.add(this.virtualBand);
                }
            }
            if (this.virtualBand == null) {}
        }
        return found;
    }
    
    protected void disconnectAll(final ArrayList list) {
        if (list != null) {
            // Works on a copy and clears the original first, so removeBand calls made by release
            // don't change the list being walked. An unauthenticated band is released by the first
            // check, and its released flag then stops the second, so each band is released once.
            final ArrayList copy = new ArrayList(list);
            list.clear();
            for (final BandConnection band : (ArrayList<BandConnection>) copy) {
                if (!band.isAuthenticated()) {
                    band.release();
                }
                if (!band.isReleased()) {
                    band.release();
                }
            }
        }
    }

    public Window getCounters() {
        return this.counters;
    }

    /**
     * Skips all the setup above: the lists, counters and state stay null and virtualBand is not
     * created. Only timer and timerTask get their field initializers.
     */
    BandManager(boolean q) {
    }
}
