/*
 * Wraps the Android Bluetooth adapter to scan for bands over Bluetooth Low Energy and to track
 * their connections. The constructor picks an adapter, applies its current power state, registers
 * for later state changes, and builds the GattCallbackHandler and the Window counters.
 * Advertisements pass through onLeScan, matchesFilter and handleScanResult. Unknown bands are
 * handed to a ScanResultTask on an executor. GATT events from GattCallbackHandler move bands
 * between the pending, disconnecting and connected lists through promoteToConnected and
 * removeDevice. startScan and stopScan must be called in pairs. close must be the last call
 * because it nulls fields that the other methods dereference.
 */
package galmerio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanner extends BandManager implements android.bluetooth.BluetoothAdapter.LeScanCallback {

	private static final Logger log = Logger.forClass(BluetoothScanner.class);
	/**
	 * Guards unconnectedBands and scanCount in takePendingDevice and when onAdapterStateChanged
	 * clears the lists.
	 */
	protected final Object lock = new Object();
	/**
	 * Set by isScanning and cleared by onReset; handleScanResult reports bands only while it is
	 * true.
	 */
	protected boolean scanning;
	protected BroadcastReceiver stateReceiver;
	static final Comparator signalComparator = new RssiComparator();	
	protected GattCallbackHandler gattCallback;
	protected ArrayList foundBands;
	protected BluetoothAdapter adapter;
	BluetoothManager bluetoothManager;
	private ArrayList devices = new ArrayList();
	private Timer cleanupTimer = new Timer();
	private TimerTask cleanupTask;
	/**
	 * Number of outstanding startScan calls. The adapter scans only while this is above zero.
	 */
	private int scanRefCount;

	public BluetoothScanner() {
		DeviceAddressStore.init();
		foundBands = new ArrayList();
		scanning = false;
		// BluetoothManager exists only from API 18, so older systems use the default adapter
		// directly.
		if(Build.VERSION.SDK_INT <= 17) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			Object val = AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if(val != null) {
				BluetoothManager manager = (BluetoothManager)val;
				adapter = manager.getAdapter();
			}
			else {
				adapter = BluetoothAdapter.getDefaultAdapter();
			}
		}
		stateReceiver = new AdapterStateReceiver(this);
		// Applies the state the adapter already has, so scanActive is correct before any broadcast
		// arrives.
		onAdapterStateChanged(adapter.getState());
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		AppContext.getContext().registerReceiver(stateReceiver, filter);
		bluetoothManager = (BluetoothManager) AppContext.getContext().getSystemService(android.content.Context.BLUETOOTH_SERVICE);
		gattCallback = new GattCallbackHandler(this);
		boolean atomized = true;
		String release = Build.VERSION.RELEASE;
		// Releases 4.3.x and 4.4 through 4.4.2 construct the Window with atomized false; every
		// other release passes true.
		if(release.startsWith("4.3") || release.equals("4.4") || release.equals("4.4.1") || release.equals("4.4.2")) {
			atomized = false;
		}
		final int MAX_ATTEMPTS = 7;
		final int WINDOW_MSEC = 20000;
		counters = new Window(4, MAX_ATTEMPTS, atomized, WINDOW_MSEC);
	}

	@Override
	public void close() {
		// Unregisters the receiver and stops the LE scan whatever scanRefCount holds.
		super.close();
		disconnectAll(foundBands);
		foundBands = null;
		AppContext.getContext().unregisterReceiver(stateReceiver);
		stateReceiver = null;
		adapter.stopLeScan(this);
		adapter = null;
	    gattCallback = null;
		bluetoothManager = null;
		cleanupTimer.cancel();
		cleanupTimer = null;
		scanFuture = null;
	}
	
	/**
	 * Only the first caller starts the adapter scan. For example, two startScan calls followed by
	 * one stopScan leave the scan running; the second stopScan ends it.
	 */
	synchronized void startScan()
	{
		if(scanRefCount == 0) {
			adapter.startLeScan(this);
		}
		scanRefCount++;
	}
	
	synchronized void stopScan()
	{
		// Clamps at zero, so an unmatched stopScan does not leave later calls off by one.
		scanRefCount--;
		if(scanRefCount < 0)
			scanRefCount = 0;
		if(scanRefCount == 0) {
			adapter.stopLeScan(this);
		}
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		final RecordParser record = new RecordParser(scanRecord);		
		if(matchesFilter(record)) {
			handleScanResult(device, rssi, record);
		}
	}

	/**
	 * Accepts a record that contains any entry of ServiceUuids.SERVICE_UUID_BYTES. An empty table
	 * rejects every record.
	 */
	private boolean matchesFilter(RecordParser record) {
		boolean passed = false;
		byte[][] arr = ServiceUuids.SERVICE_UUID_BYTES;
		for(int i = 0;i < arr.length;++i) {
			byte[] elem = arr[i];
			if(record.containsEntry(elem)) {
				passed = true;
				break;
			}
		}
		return passed;
	}
	
	@Override
	protected void onBandConnected(BandConnection device) {
		super.onBandConnected(device);
		BluetoothGatt gatt = ((GattBand)device).getGatt();
		BluetoothDevice remoteDevice = ((GattBand)device).getDevice();
		int state = bluetoothManager.getConnectionState(remoteDevice,  BluetoothProfile.GATT);
		if(state == BluetoothProfile.STATE_DISCONNECTED) {	//	The stack already reports the link as down: deliver the disconnect
			gattCallback.onConnectionStateChange(gatt, 514, BluetoothProfile.STATE_DISCONNECTED);
			if(device.getState() == ConnectionState.PENDING_CONNECT && gatt != null) {
				gatt.disconnect();
			}
		}
		else if(state != BluetoothProfile.STATE_DISCONNECTING) {	//	Any state other than disconnecting: drop the gatt connection
			if(gatt != null) {
				gatt.disconnect();
			}
		}
	}

	@Override
	protected void onBandDisconnected(BandConnection device) {
		int state = bluetoothManager.getConnectionState(((GattBand)device).getDevice(),  BluetoothProfile.GATT);
		removeBond(((GattBand)device).getDevice());
		if(state != BluetoothProfile.STATE_CONNECTED && state != BluetoothProfile.STATE_CONNECTING) {
			if(state == BluetoothProfile.STATE_DISCONNECTED) {
				gattCallback.setConnected();
				BluetoothGatt gatt = ((GattBand)device).getGatt();
				if(gatt == null) {
					// Uses autoConnect false and stores the gatt so later reconnects call connect
					// on the same object.
					gatt = ((GattBand)device).getDevice().connectGatt(AppContext.getContext(), false, gattCallback);
					((GattBand)device).setGatt(gatt);
				}
				else {
					gatt.connect();
				}
				cancelTimeout();
				onGattChanged(gatt);
			}
		}
		else {
			BluetoothGatt gatt = ((GattBand)device).getGatt();
			if(gatt != null) {
				gatt.disconnect();
			}
		}
	}

    /**
     * Does nothing when no cleanup task is pending. Otherwise it cancels the task, purges it from
     * the timer and clears scanFuture.
     */
    synchronized void cancelTimeout() {
		if(cleanupTask != null) {
			cleanupTask.cancel();
			cleanupTimer.purge();
			cleanupTask = null;
			scanFuture = null;
		}
	}	

	private synchronized void onGattChanged(BluetoothGatt gatt) {
	}

	@Override
	public ArrayList findBands(ArrayList arr) {
		ArrayList bands = super.findBands(arr);
		if(bands.size() == 0) {	//	Fall back to building bands from the given addresses
			ArrayList remoteDevices = new ArrayList();
			for(Iterator i = arr.iterator();i.hasNext();) {
				String s = (String)i.next();
				BluetoothDevice d = null;
				try {
					d = adapter.getRemoteDevice(s);
				}
				catch(IllegalArgumentException ex) {
				}
				if(d != null) {
					remoteDevices.add(d);
				}
			}
			bands = createDevices(remoteDevices);
		}
		return bands;
	}
	
	/**
	 * Returns null on any stack other than Android, so callers can receive null entries.
	 */
	protected GattBand createDevice(BluetoothDevice d) {
		GattBand gattBand = null;
		switch(BluetoothStack.current) {
		case Android:
			gattBand = new GattBand(d, this); break;
		default:	break;
		}
		return gattBand;
	}

	@Override
	public boolean isScanning() {
		scanResults = null;
		if(scanActive && !scanning) {
			foundBands.clear();
			scanning = true;
			startScan();
		}
		return scanning;
	}

	@Override
	public void onReset() {
		stopScan();
		scanning = false;
	}

	/**
	 * Matches by equals, or by both devices being null. band is reset after each mismatch, so the
	 * method returns null when nothing matches.
	 */
	protected GattBand findDevice(BluetoothDevice d, ArrayList arr) {
		GattBand band = null;
		for(Iterator i = arr.iterator();i.hasNext();) {
			band = (GattBand)i.next();
			if(band.device == null ? d == null : band.device.equals(d)) {
				break;
			}
			band = null;
		}
		return band;
	}
	
	/**
	 * A null device yields the fixed placeholder address instead of a null.
	 */
	private String addressOf(BluetoothDevice device) {
		String address = "FF:FF:FF:00:00:00";
		if(device != null) {
			address = device.getAddress();
		}
		return address;
	}
	
	protected String nameOf(BluetoothDevice device) {
		String name = "FF:FF:FF:00:00:00";
		if(device != null) {
			name = device.getName();
		}
		return name;
	}

	/**
	 * Any band in devices for this device is notified first, whatever the scan state. A report is
	 * queued only while scanning, and only when the address is in none of the three band lists.
	 */
	protected void handleScanResult(BluetoothDevice device, int rssi, RecordParser scanRecord) {
		GattBand band= findDevice(device, devices);		
		if(band != null) {
			band.notifyWriteDone();
		}		
		if(scanning) {
			String address = addressOf(device);
			nameOf(device);
			if(rssi <= -20) {	//	Readings above -20 are ignored
				if(address != null && address.length() != 0) {
					//	Bands already known in any list are not reported again
					for(Iterator<BandConnection> i = pendingBands.iterator();i.hasNext();) {
						if(address.equals(i.next().getAddress())) {
							return;
						}
					}
					for(Iterator<BandConnection> i = disconnectingBands.iterator();i.hasNext();) {
						if(address.equals(i.next().getAddress())) {
							return;
						}
					}
					for(Iterator<BandConnection> i = connectedBands.iterator();i.hasNext();) {
						if(address.equals(i.next().getAddress())) {
							return;
						}
					}
				}
				
				// Delivery happens off the scan callback thread, on callbackExecutor when set,
				// otherwise on the default TaskExecutor.
				if(listener != null) {
					ScanResultTask task = new ScanResultTask(this, device, rssi, scanRecord);
					if(callbackExecutor != null) {
						callbackExecutor.submit(task);
					}
					else {
						TaskExecutor.getDefault().submit(task);				
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the device is pending. Otherwise it moves the band into
	 * disconnectingBands, records it in DeviceAddressStore and marks it connected.
	 */
	public void promoteToConnected(BluetoothDevice device) {
		GattBand gattBand = findDevice(device, pendingBands);
		if(gattBand != null) {
			disconnectingBands.add(gattBand);
			pendingBands.remove(gattBand);
			DeviceAddressStore.rememberDevice(gattBand);
			gattBand.setConnected();
		}
	}

	/**
	 * Always takes the device out of unconnectedBands first. Bands in connectedBands are never
	 * notified or removed here. Otherwise the band found in disconnectingBands or pendingBands
	 * wins over the unconnected one and is notified with the unpair flag.
	 */
	public void removeDevice(BluetoothDevice device, boolean unpair) {
		BandConnection d = takePendingDevice(device);

		if(device != null && findDevice(device, connectedBands) == null) {
			//	Check again in list of disconnecting bands.
			BandConnection f = findDevice(device, disconnectingBands);
			if(f == null) {	//	Not in the disconnecting list; try the pending list
				f = findDevice(device, pendingBands);
			}
			if(f != null) {	//	Prefer the instance found in either list
				d = f;
			}
			if(d != null) {
				d.notifyDisconnected(unpair);

				if(disconnectingBands.contains(d)) {
					disconnectingBands.remove(d);
				}
				else if(pendingBands.contains(d)) {
					pendingBands.remove(d);
				}
			}
		}
	}

	/**
	 * With a device, it removes and returns the first unconnected band whose device matches or is
	 * null. With a null device, it counts one scan miss instead.
	 */
	private BandConnection takePendingDevice(BluetoothDevice d) {
		synchronized(lock) {
			BandConnection band = null;
			if(d != null) {
				for(Iterator i = unconnectedBands.iterator();i.hasNext();) {
					band = (BandConnection)i.next();
					if(((GattBand)band).getDevice() == null || ((GattBand)band).getDevice().equals(d)) {
						unconnectedBands.remove(band);
						break;
					}
					band = null;
				}
			}
			else {
				scanCount++;
			}
			// For example, with three unconnected bands, the third null-device call brings
			// scanCount to 3 and removes all three.
			if(scanCount != 0 && scanCount == unconnectedBands.size()) {
				// Iterates over a copy because removeDevice re-enters this method and removes from
				// unconnectedBands. The lock is reentrant, so this does not block.
				ArrayList remaining = new ArrayList(unconnectedBands);
				scanCount = 0;
				for(Iterator i = remaining.iterator();i.hasNext();) {
					BandConnection unconnectedBand = (BandConnection)i.next();
					removeDevice(((GattBand)unconnectedBand).getDevice(), false);
				}
			}
			return band;
		}
	}
	
	/**
	 * Bonded devices only: removeBond is looked up and called by reflection, and any exception is
	 * discarded.
	 */
	private void removeBond(BluetoothDevice remoteDevice){
	    if (BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(remoteDevice)) {
	      try {   
	        Method m = remoteDevice.getClass().getMethod("removeBond", (Class[])null);
	        m.invoke(remoteDevice, (Object[])null);
	      } catch(Exception e) {}
	    }
	}

	/**
	 * Keeps the input order, one entry per device, including null entries from createDevice.
	 */
	protected ArrayList createDevices(ArrayList arr) {
		ArrayList bands = new ArrayList(arr.size());
		for(Iterator i = arr.iterator();i.hasNext();) {
			BluetoothDevice d = (BluetoothDevice)i.next();
			bands.add(createDevice(d));
		}
		return bands;
	}
	
	/**
	 * Only STATE_ON makes scanActive true; every other state, transitional ones included, makes it
	 * false. When the adapter leaves the active state, every band list is emptied.
	 */
	protected void onAdapterStateChanged(int newstate) {
		boolean wasActive = scanActive;
		scanActive = false;
		switch(newstate) {
		case BluetoothAdapter.STATE_OFF:
			setState(AdapterState.POWERED_OFF);
			break;
		case BluetoothAdapter.STATE_ON:
			setState(AdapterState.READY);
			scanActive = true;
			break;
		default:
			break;
		}
		if(wasActive && !scanActive) {
			synchronized(lock) {
				unconnectedBands.clear();
			}
			foundBands.clear();
			pendingBands.clear();
			disconnectingBands.clear();
			connectedBands.clear();
		}
	}

	/**
	 * Returns false after close, because the adapter is then null.
	 */
	boolean isBluetoothEnabled() {
		return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
	}	
}
