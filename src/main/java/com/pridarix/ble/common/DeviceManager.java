/*
 * Central registry and event hub for Bluetooth LE band devices. A subclass assigns the singleton;
 * it holds live device objects keyed by product id and picks and reflectively builds the right
 * device class for advertised system info. It steers a DeviceScanner through foreground,
 * background and pairing transitions, and saves paired devices as DeviceInfo rows. Device work
 * runs on a private io looper reached through post and postAtFront, while a second callback looper
 * runs delayed tasks and delivers each DeviceEvent to weakly held listeners in posting order. A
 * broadcast receiver registered in the constructor feeds bond, pairing and adapter changes back
 * in, and destroy tears both loopers down, after which getInstance throws.
 */
package com.pridarix.ble.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.datamodel.EventLog;
import com.pridarix.framework.utils.JBLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeviceManager {
    public static final String TAG = DeviceManager.class.getSimpleName();
    public static final String TAG_ALT = DeviceManager.TAG + "Alt";
    public static final String PREF_ENABLE_SCAN_FILTER = "SP_SPARTA_ENABLE_SCAN_FILTER";
    public static final String PREF_SEAMLESS_BONDING = "SP_SPARTA_SEAMLESS_BONDING";
    /**
     * Every notification that listeners can receive. postDeviceEvent treats the connection,
     * pairing and sync values specially; every other value is passed straight through to
     * listeners.
     */
    public static enum DeviceEvent {
        IDLE,

        DISCOVERY_STARTED,
        DISCOVERY_STOPPED,
        DISCOVERY_FAILED,
        FOUND_PAIRABLE,
        NO_DEVICE_FOUND,
        TOO_MANY_DEVICES,
        GATT_CONNECTED,
        GATT_CONNECTING,
        GATT_CONNECT_TIMEOUT,
        GATT_DISCONNECTED,
        PAIRED,
        PAIRING,
        PAIR_TIMEOUT,
        PAIR_FAILED,
        PAIRED_BAND_NOT_FOUND,


        CONNECTED,
        CONNECTING,
        CONNECT_TIMEOUT,
        DISCONNECTED,

        BATTERY_READING,

        ALARM_FIRED_INITIAL,
        ALARM__FIRED_SNOOZE,
        ALARM_FIRED_DISABLED,

        REMINDER_SLEEP,
        REMINDER_MOVE,
        REMINDER_WATER,
        REMINDER_HEART,
        REMINDER_MEAL,
        REMINDER_PILL,
        REMINDER_GENERIC,

        NFC_ID,

        BEGIN_WALKING,
        END_WALKING,

        BAND_EVENT_START_ACTIVITY,
        BAND_EVENT_STOP_ACTIVITY,
        BAND_EVENT_START_SLEEP,
        BAND_EVENT_STOP_SLEEP,
        BAND_EVENT_START_MODE_FAILED,
        BAND_EVENT_STOP_MODE_FAILED,
        BAND_EVENT_SLEEP_MODE,
        BAND_EVENT_ACTIVITY_MODE,
        BAND_EVENT_RESET_MODE,
        BAND_EVENT_MODE_FAILED,
        BAND_EVENT_TIMESTAMP,
        DAILY_SUMMARY,
        NEW_ERROR_RECORD,

        DELETED,

        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_PROGRESS,
        SYNC_START,
        SLEEP_SYNC_START,
        SLEEP_SYNC_SUCCEEDED,

        COMMAND_SYNC_START,
        COMMAND_SYNC_END,
        COMMAND_SYNC_FAILED,

        HEART_RATE_CURRENT_SYNC_START,
        HEART_RATE_CURRENT_SYNC_SUCCEEDED,
        HEART_RATE_LAST_SYNC_START,
        HEART_RATE_LAST_SYNC_SUCCEEDED,
        HEART_RATE_CANCEL_START,
        HEART_RATE_CANCEL_SUCCEEDED,

        HEART_RATE_PROGRESS,

        HEART_RATE_CURRENT_SYNC_FAILED,
        HEART_RATE_LAST_SYNC_FAILED,
        HEART_RATE_CANCEL_FAILED,


        SYNC_GAP_FOUND,

        ALARM_SYNC_START,
        ALARM_SYNC_SUCCEEDED,
        ALARM_SYNC_FAILED,

        IDLE_ALERT_SYNC_START,
        IDLE_ALERT_SYNC_SUCCEEDED,
        IDLE_ALERT_SYNC_FAILED,

        REMINDER_SYNC_START,
        REMINDER_SYNC_SUCCEEDED,
        REMINDER_SYNC_FAILED,

        SET_PHONE_CALLER_ID_SYNC_START,
        SET_PHONE_CALLER_ID_SYNC_SUCCEEDED,
        SET_PHONE_CALLER_ID_SYNC_FAILED,

        SET_SMS_DATA_SYNC_START,
        SET_SMS_DATA_SYNC_SUCCEEDED,
        SET_SMS_DATA_SYNC_FAILED,

        SET_PERSON_SYNC_START,
        SET_PERSON_SYNC_FAILED,
        SET_PERSON_SYNC_SUCCEEDED,

        DAILY_GOALS_SYNC_START,
        DAILY_GOALS_SYNC_SUCCEEDED,
        DAILY_GOALS_SYNC_FAILED,


        RESET_OK,
        RESET_FAIL,

        OTA_PUSH_START,
        OTA_PUSH_COMPLETED,
        OTA_PUSH_PAUSED,
        OTA_PUSH_RESUMED,
        OTA_PUSH_PROGRESS,
        OTA_PUSH_FAILED,
        OTA_PUSH_TIMEOUT,

        OTA_UPGRADE_START,
        OTA_UPGRADE_SUCCEEDED,
        OTA_UPGRADE_FAILED,

        SPEED_FAST_CHANGED,
        SPEED_NORMAL_CHANGED,
        PROTOCOL_VERSION_READ,
        SIGNAL_STRENGTH_CHANGED,

        LONG_SYNC_START,
        LONG_SYNC_FAILED,
        LONG_SYNC_END,

        BT_STATE_CHANGE
    }

    /**
     * Signal floor in dBm used by getDevices(true): a device at -60 is kept, while one at -61 or
     * weaker is hidden.
     */
    static final int MIN_RSSI = -60;
    /**
     * Assigned by subclasses. getInstance throws while it is null, and destroy sets it back to
     * null after shutting the instance down.
     */
    protected static DeviceManager instance = null;

    protected final Context context;
    protected String userXid;
    /**
     * Weak references, so registering does not keep a listener alive. Cleared references are
     * pruned while notifying. All access is guarded by synchronizing on this list itself.
     */
    private final List<WeakReference<OnDeviceEventListener>> eventListeners = new ArrayList<WeakReference<OnDeviceEventListener>>();
    /**
     * Live device objects keyed by product id, also called serial hash. It is concurrent because
     * the io thread, the callback thread and callers read it while entries are added or removed
     * elsewhere.
     */
    private final ConcurrentHashMap<Integer, PridarixDevice> devices = new ConcurrentHashMap<Integer, PridarixDevice>();
    private final Handler callbackHandler;

    /**
     * Looper behind callbackHandler. Delayed tasks and every event delivery run here, so listeners
     * are called one event at a time in posting order.
     */
    private final HandlerThread callbackThread = new HandlerThread("pridarix_device_manager");

    /**
     * Separate looper for device work sent through post and postAtFront, keeping that work off the
     * event delivery thread.
     */
    private final HandlerThread ioThread = new HandlerThread("pridarix_device_io");

    private final Handler ioHandler;

    private final DeviceScanner scanner;
    /**
     * Candidate device classes in registration order. findDeviceClass returns the first class
     * whose static isAdvertised accepts the advertised info.
     */
    private final Queue<Class<? extends PridarixDevice>> deviceClasses = new ConcurrentLinkedQueue<Class<? extends PridarixDevice>>();

    /**
     * Foreground flag. The previous value, returned by getAndSet, is passed to each device as the
     * second argument of setAlertFlags.
     */
    private AtomicBoolean foreground = new AtomicBoolean(false);

    protected DeviceManager(Context context) {
        // Make sure we get a valid app context
        this.context = context.getApplicationContext();
        // HandlerThread.getLooper returns null unless the thread has been started, so each start
        // must come before its Handler is built.
        this.callbackThread.start();
        callbackHandler = new Handler(this.callbackThread.getLooper());
        this.ioThread.start();
        this.ioHandler = new Handler(ioThread.getLooper());
        this.scanner = new DeviceScanner(this, BluetoothAdapter.getDefaultAdapter());

        JBLog.debug(TAG, "AppCONNECT: DeviceManager:construct:stopDiscovery");
        // Stops the scanner as soon as it exists, so the manager begins with no scan running.
        stopDiscovery();

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Only bond changes, pairing requests and adapter state changes are acted on in receiver.
        // Every received action, including these, is first logged with its extras.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context; shutdown holds the matching unregister call.
        this.context.registerReceiver(receiver, filter);
    }

    static DeviceManager getInstance() {
        // Reads the static field once into a local, so the null check and the return see the same
        // value.
        final DeviceManager dm = instance;
        if (dm == null) {
            throw new RuntimeException("DeviceManager not initialized");
        }
        return dm;
    }

    protected static void destroy() {
        // Shuts the current instance down before clearing the field. After this, getInstance
        // throws until a new instance is assigned.
        if (instance != null) {
            instance.shutdown();
        }
        instance = null;
    }

    protected void shutdown() {
        // Order matters. The receiver is removed first, devices are disconnected while both
        // loopers still exist, and then the loopers quit, which drops any messages still queued on
        // them.
        context.unregisterReceiver(receiver);
        resetAll();
        callbackHandler.getLooper().quit();
        ioHandler.getLooper().quit();
    }

    /**
     * Gets the user associated with this device manager.
     */
    public String getUserXid() {
        return userXid;
    }

    /**
     * Stops scanning, disconnects all devices and drops them from the in-memory registry.
     * Does not un-pair any devices.
     */
    public void resetAll() {
        // Stops the scanner before the registry is walked and emptied.
        stopScanning();
        // Each key is re-read because another thread may remove its entry between keySet and get.
        // A null entry is skipped.
        for (Integer key : devices.keySet()) {
            PridarixDevice device = devices.get(key);
            if (device != null) {
                device.disconnect(FabricLog.DisconnectReason.RESET);
            }
        }
        devices.clear();
    }

    /**
     * Updates or inserts the current user's row for the device's product id in one transaction. An
     * existing row has its key, class name, battery, address and id fields copied from the device;
     * otherwise a new DeviceInfo is built from the device. Either way the row ends up active and
     * owned by userXid.
     */
    protected synchronized void saveDevice(PridarixDevice device) {
        SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            DeviceInfo info = DeviceInfo.fromDb(getUserXid(), device.getProductId());
            if (info != null) {
                info.key = device.getPairingKey();
                info.deviceClass = device.getClass().getSimpleName();
                info.batteryPercent = device.getBatteryLevel();
                info.serialNumber = device.getFirmwareVersion();
                info.serialHash = device.getProductId();
                info.lastAddress = device.getAddress();
            }
            else {
                info = new DeviceInfo(device);
            }
            info.userXid = userXid;
            info.active = true;
            // The transaction commits only when save reports success; otherwise endTransaction
            // rolls the write back.
            if (info.save()) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        // Runs after the transaction has ended, whether or not it committed.
        DeviceInfo.dump();
    }

    public synchronized boolean hasActiveDevice() {
        // Delegates to the stored DeviceInfo rows for the current user rather than checking the
        // in-memory registry.
        return DeviceInfo.hasActive(getUserXid());
    }

    public synchronized boolean isDeviceActive(PridarixDevice device) {
        return DeviceInfo.isActive(device);
    }

    public boolean post(Runnable runnable) {
        // Work posted from the io thread itself jumps to the front, so it runs right after the
        // current task and ahead of work queued by other threads. Any other thread posts to the
        // back. The result is the Handler's, which is false once the looper has quit.
        return Thread.currentThread().getId() == ioThread.getLooper().getThread().getId()
                ? ioHandler.postAtFrontOfQueue(runnable)
                : ioHandler.post(runnable);
    }

    void postAtFront(Runnable runnable) {
        // Always front of queue, whatever thread calls it.
        ioHandler.postAtFrontOfQueue(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        // Delayed work runs on the callback thread, the thread that delivers events, not the io
        // thread. removeCallbacks cancels on the same handler.
        this.callbackHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        callbackHandler.removeCallbacks(runnable);
    }

    public void registerDeviceClass(Class<? extends PridarixDevice> clazz) {
        // Registration order is the order findDeviceClass tries. When several classes may accept
        // the same info, the earliest registered one wins.
        deviceClasses.add(clazz);
    }

    /**
     * Returns null when no registered class accepts the info and also when the chosen class cannot
     * be constructed. Only the second case logs an error.
     */
    PridarixDevice createDevice(SystemInfo info, BluetoothDevice btDevice, int rssi) {
        PridarixDevice instance = null;
        Class<? extends PridarixDevice> factory = findDeviceClass(info);
        if (factory == null) {
            JBLog.debug(TAG, "createDevice > No factory for advertised data");
        }
        else {
            instance = instantiate(factory, btDevice, info, rssi, context);
            if (instance == null) {
                JBLog.error(TAG, "createDevice > Factory " + factory.getSimpleName() + " failed to create device");
            }
        }
        return instance;
    }

    private Class<? extends PridarixDevice> findDeviceClass(SystemInfo info) {
        for (Class<? extends PridarixDevice> factory : deviceClasses) {
            try {
                // Each class must declare its own static isAdvertised(SystemInfo).
                // getDeclaredMethod does not search superclasses, so a class that only inherits
                // one is skipped with a printed stack trace.
                Method method = factory.getDeclaredMethod("isAdvertised", SystemInfo.class);
                Boolean result = (Boolean) method.invoke(null, info);
                // First match wins; classes registered later are not asked.
                if (result) return factory;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    private <T extends PridarixDevice> T instantiate(Class<T> factory, BluetoothDevice bluetoothDevice,
                                                    SystemInfo systemInfo, int rssi, Context context) {
        try {
            if (factory == null) {
                return null;
            }
            // Needs a declared constructor taking exactly (BluetoothDevice, SystemInfo, int,
            // Context). Any reflection failure, including an exception thrown inside that
            // constructor, is printed and turned into null.
            Constructor<T> constructor = factory.getDeclaredConstructor(BluetoothDevice.class, SystemInfo.class, int.class, Context.class);
            return constructor.newInstance(bluetoothDevice, systemInfo, rssi, context);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onScreenOn() {
        // Acts only when a stored row for the user is active; otherwise the screen-on signal is
        // ignored.
        if (hasActiveDevice()) {
            JBLog.debug(TAG, "AppCONNECT: screenOn");
            // Device has been active - start discovery and skip one backoff
            if (scanner.backoffIndex > 0) {
                // The index never drops below zero: 2 becomes 1, and 0 stays 0.
                scanner.backoffIndex--;
            }
            startReconnectScan();
        }
    }

    public void onForeground() {
        JBLog.debug(TAG, "Foreground");

        // The flag is set before devices are told, so isForeground already reads true while
        // setAlertFlags runs.
        boolean onlyWarnOnce = foreground.getAndSet(true);
        for (Integer key : devices.keySet()) {
            PridarixDevice device = devices.get(key);
            if (device != null) {
                device.setAlertFlags(true, onlyWarnOnce);
            }
        }
        // The backoff is reset for every foreground transition, even when no device is active and
        // no scan follows.
        scanner.resetBackoff();

        if (hasActiveDevice()) {
            JBLog.debug(TAG, "AppCONNECT: foreground: startDiscovery - DiscoveryMode.RECONNECT");
            scanner.startScan(DeviceScanner.ScanMode.RECONNECT);
        }
    }

    public void onBackground() {
        JBLog.debug(TAG, "Background");

        // Mirror of onForeground, but it never starts a scan; besides updating the devices, it
        // only switches the scanner to its short backoff.
        boolean onlyWarnOnce = foreground.getAndSet(false);
        for (Integer key : devices.keySet()) {
            PridarixDevice device = devices.get(key);
            if (device != null) {
                device.setAlertFlags(false, onlyWarnOnce);
            }
        }
        scanner.useShortBackoff();
    }

    public boolean isForeground() {
        return foreground.get();
    }

    protected void startReconnectScan() {
        scanner.startScan(DeviceScanner.ScanMode.RECONNECT);
    }

    /**
     * Deactivates all devices and starts scanning for a new device to pair
     */
    public void startPairingMode() {
        // Posted with zero delay on the callback thread, so this returns before anything changes.
        // Stored rows are deactivated, not erased, and the in-memory registry is emptied before
        // the PAIR_NEW scan starts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.deactivateAll();
                devices.clear();
                scanner.startScan(DeviceScanner.ScanMode.PAIR_NEW);
            }
        }, 0);
    }

    public void stopDiscovery() {
        // Delegates to scanner.stopScan; the constructor and removeEventListener use this path.
        // resetAll and forgetAllDevices call stopScanning, which uses scanner.stopDiscovery.
        scanner.stopScan();
    }

    public void stopScanning() {
        scanner.stopDiscovery();
    }

    public void suppressScanning() {
        // Only sets the scanner's backoffReset flag; nothing is stopped here.
        scanner.backoffReset = true;
    }

    public void forgetAllDevices() {
        // Runs synchronously on the caller's thread. Each live device is unpaired, disconnected
        // and forgotten, then the registry and every stored row are erased. Unlike forgetDevice,
        // no DELETED event is sent.
        stopScanning();
        for (Integer key : devices.keySet()) {
            PridarixDevice device = devices.get(key);
            if (device != null) {
                device.unpair();
                device.disconnect(FabricLog.DisconnectReason.FORGET_ALL_DEVICES);
                device.forget();
            }
        }
        devices.clear();
        DeviceInfo.eraseAll();
    }

    public boolean forgetDeviceBySerialHash(final int serialHash) {
        JBLog.debug(TAG, "AppCONNECT: forget device with serialHash:" + serialHash );
        // getDevice returns null when the stored row has no pairing key, so such a device is
        // reported absent and left alone. A true result means the forget was queued, not that it
        // has finished.
        PridarixDevice device = getDevice(serialHash);
        boolean deviceToForgetExists = device != null;
        if (deviceToForgetExists) {
            forgetDevice(device);
        }
        return deviceToForgetExists;
    }

    public void forgetDevice(final PridarixDevice device) {
        // Queued on the io thread. The registry entry is removed before DELETED is posted, so by
        // the time listeners hear of it the device is gone from getDevices.
        getInstance().post(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "AppCONNECT: forget device");
                device.unpair();
                device.forget();
                devices.remove(device.getProductId());
                onDeviceEvent(DeviceEvent.DELETED, device);
            }
        });
    }

    /**
     * Returns a snapshot sorted strongest signal first. NoopDevice placeholders are always
     * removed. With filter true, a device is also dropped when it has neither the system feature
     * nor a pairing key, or when its rssi is below MIN_RSSI.
     */
    public PridarixDevice[] getDevices(boolean filter) {
        List<PridarixDevice> list = new ArrayList<PridarixDevice>();

        // Copy all device objects since we modify the list
        for (Integer key : devices.keySet()) {
            PridarixDevice device = devices.get(key);
            if (device != null) {
                list.add(device);
            }
        }

        Iterator<PridarixDevice> it = list.iterator();
        while (it.hasNext()) {
            PridarixDevice device = it.next();
            if (device instanceof NoopDevice) {
                it.remove();
            }
            else if (filter && ((!device.hasSystemFeature() && device.getPairingKey() == null) || device.rssi < MIN_RSSI)) {
                it.remove();
            }
        }

        // Sort by RSSI, strongest first
        Collections.sort(list, new Comparator<PridarixDevice>() {
            @Override
            public int compare(PridarixDevice lhs, PridarixDevice rhs) {
                return compareByRssi(lhs, rhs);
            }

            public int compareByRssi(PridarixDevice lhs, PridarixDevice rhs) {
                // Descending order: comparing a -40 device with a -70 device gives -70 - (-40) =
                // -30, so the -40 device sorts first.
                return rhs.rssi - lhs.rssi;
            }
        });

        return list.toArray(new PridarixDevice[list.size()]);
    }

    private PridarixDevice findDeviceByAddress(String address) {
        // Look up a known device by its Bluetooth address
        if (address != null && !address.isEmpty()) {
            for (PridarixDevice stored : devices.values()) {
                if (address.equalsIgnoreCase(stored.getAddress())) {
                    return stored;
                }
            }
        }
        return null;
    }

    public PridarixDevice getDevice(int deviceSerialHash) {
        // Applies the stored-key check, so it returns null for a product id whose row lacks a
        // pairing key, even while a live device is registered under it.
        return loadDevice(deviceSerialHash, true);
    }

    public PridarixDevice loadDevice(int deviceSerialHash, boolean checkCachedUserHash) {
        // A missing row or a row without a pairing key yields null. An active row with no key, and
        // a keyed row that is inactive, are each reported as analytics events.
        if (checkCachedUserHash) {
            DeviceInfo infoWithSameHash = DeviceInfo.fromDb(getUserXid(), deviceSerialHash);
            if ((infoWithSameHash == null) || infoWithSameHash.key == null || infoWithSameHash.key.isEmpty()) {
                if (infoWithSameHash != null && infoWithSameHash.active) {
                    CustomEvent event = new CustomEvent("device.pairing.active.no_key");
                    Answers.getInstance().logCustom(event);
                }

                return null;
            }

            // pairing key is available so if device is not marked as active, log that case
            if (infoWithSameHash != null && !infoWithSameHash.active) {
                CustomEvent event = new CustomEvent("device.pairing.key.not_active");
                Answers.getInstance().logCustom(event);
            }
        }

        // The live registry entry is preferred. Otherwise a NoopDevice placeholder is built from
        // the stored row, which getDevices later hides; with no row at all, null is returned.
        PridarixDevice device = devices.get(deviceSerialHash);
        // Fall back to a placeholder device built from the stored info
        if(device == null) {
            DeviceInfo info = DeviceInfo.fromDb(getUserXid(), deviceSerialHash);
            if (info != null) {
                device = new NoopDevice(info, context);
            }
        }
        return device;
    }

    boolean putDeviceEntry(int deviceHashCode, PridarixDevice device){
        // True when an entry for the hash already existed and was replaced; false for a new key.
        boolean removed = devices.put(deviceHashCode, device) != null;
        return removed;
    }

    boolean removeDeviceEntry(int deviceHashCode) {
        // True only when an entry was actually present.
        boolean removed = devices.remove(deviceHashCode) != null;
        return removed;
    }

    public static void dispatchEvent(DeviceEvent what, PridarixDevice device) {
        // Static entry point for device code. Any exception, including the one getInstance throws
        // when no manager exists, is printed and swallowed so the caller carries on.
        try {
            getInstance().onDeviceEvent(what, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a device event to the registered listeners.
     * @param what
     * @param dev
     */
    public void onDeviceEvent(final DeviceEvent what, final PridarixDevice dev) {
        // Null events are logged and dropped. All others are handed to the callback thread, so
        // this returns before any listener runs.
        if (what == null) {
            JBLog.error(TAG, "onDeviceEvent >>> DeviceEvent is null");
            return;
        }
        JBLog.info(TAG, "RawDeviceEvent >>> " + what.name());
        postDeviceEvent(what, dev);
    }

    /**
     * Runs only on the callback thread while holding the eventListeners lock. A listener that
     * throws is logged, and the remaining listeners are still called.
     */
    private void notifyListeners(DeviceEvent what, PridarixDevice dev) {
        if (what == DeviceEvent.CONNECTED) {
            // CONNECTED and DISCONNECTED are written to the device's own event log before
            // listeners hear of them.
            dev.logEvent(EventLog.EventName.CONNECTED);
        }
        else if (what == DeviceEvent.DISCONNECTED) {
            dev.logEvent(EventLog.EventName.DISCONNECTED);
        }
        Iterator<WeakReference<OnDeviceEventListener>> itor = eventListeners.iterator();
        OnDeviceEventListener listener = null;
        JBLog.info(TAG_ALT, "onDeviceEvent >>> what > " + what.name());
        for (; itor.hasNext();) {
            listener = itor.next().get();
            if (listener != null) {
                String name = listener.getClass().getSimpleName();
                // Anonymous listener classes have an empty simple name, so the full binary name is
                // logged instead.
                if (name == null || name.length() == 0) {
                    name = listener.getClass().getName();
                }
                JBLog.info(TAG_ALT, "onDeviceEvent >>> \twhere > " + name);
                try {
                    listener.onDeviceEvent(what, dev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // listener was garbage collected
                itor.remove();
            }
        }

    }

    /**
     * Keeps a small state machine in each device's idleEvent. Connection and pairing events set
     * currentEvent, reset idleEvent to IDLE and always reach listeners. Example: SYNC_START,
     * SYNC_PROGRESS, SYNC_START delivers two events, but a CONNECTED between them resets the state
     * so the second start goes through.
     */
    private void postDeviceEvent(final DeviceEvent what, final PridarixDevice dev) {

        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the list lock keeps addEventListener and removeEventListener from other
                // threads out while this event is delivered.
                synchronized (eventListeners) {
                    switch(what){
                        case CONNECTED:
                        case DISCONNECTED:
                        case GATT_DISCONNECTED:
                        case GATT_CONNECTING:
                        case GATT_CONNECTED:
                        case GATT_CONNECT_TIMEOUT:
                        case PAIRING:
                        case PAIRED:
                        case PAIR_TIMEOUT:
                        case PAIR_FAILED:
                        case CONNECTING:
                        case CONNECT_TIMEOUT:
                            // Connection state events always go through and reset the sync state
                            dev.currentEvent = what;
                            dev.idleEvent = DeviceEvent.IDLE;
                            notifyListeners(what, dev);
                            return;
                        case SYNC_START:
                            switch (dev.idleEvent) {
                                // Drop a duplicate sync start while a sync is already running
                                case SYNC_PROGRESS:
                                // A start is dropped while idleEvent is SYNC_START or
                                // SYNC_PROGRESS. Any other state, including SYNC_FAILED or
                                // SYNC_SUCCEEDED, lets a new start through.
                                case SYNC_START:
                                    JBLog.debug(TAG, "UP3SpartaEvent: Discarding SYNC_START event because sync already started");
                                    return;
                                default:
                                    // Do nothing
                            }
                            // fall through
                        case SYNC_PROGRESS:
                        case SYNC_FAILED:
                        case BAND_EVENT_START_MODE_FAILED:
                        case BAND_EVENT_STOP_MODE_FAILED:
                        case SYNC_SUCCEEDED:
                            // idleEvent is recorded even when the event is then discarded because
                            // the device is no longer in the registry.
                            dev.idleEvent = what;
                            if (!devices.containsKey(dev.getProductId())) {
                                JBLog.warn(TAG, "DeviceEvent >>> " + what.name() + " discarded because device isn't registered anymore");
                                return;
                            }
                            notifyListeners(what, dev);
                            return;
                        default:
                            notifyListeners(what, dev);
                    }
                }
            }
        });
    }

    void tryReconnect(PridarixDevice device) {
        // Starts a reconnect scan only when the device's stored row is active and its GATT link is
        // down; otherwise it does nothing.
        if (isDeviceActive(device) && !device.isGattConnected()) {
            JBLog.debug(TAG, "AppCONNECT: foreground: tryReconnect - DiscoveryMode.RECONNECT");
            startReconnectScan();
        }
    }

    public void addEventListener(OnDeviceEventListener listener) {
        // Duplicates are matched by identity, so adding the same listener twice registers it once
        // and logs only the first time.
        if (addListenerRef(listener, eventListeners)) {
            JBLog.info(TAG, "addEventListener >>> " + listener.getClass().getSimpleName());
        }
    }
    public void removeEventListener(OnDeviceEventListener listener) {
        if (removeListenerRef(listener, eventListeners)) {
            JBLog.info(TAG, "removeEventListener >>> " + listener.getClass().getSimpleName());
        }
        // Scanning stops when the last listener is removed explicitly; listeners pruned after
        // garbage collection do not trigger this.
        if (eventListeners.isEmpty()) {
            JBLog.debug(TAG, "AppCONNECT: removeEventListener:stopDiscovery");
            stopDiscovery();
        }
    }

    public void clearEventListeners() {
        synchronized (eventListeners) {
            eventListeners.clear();
        }
    }

    private static <T> boolean addListenerRef(T t, List<WeakReference<T>> list) {
        // Check and insert happen under one lock, so two threads adding the same listener cannot
        // both insert it.
        synchronized (list) {
            if (! containsListenerRef(t, list)) {
                return list.add(new WeakReference<T>(t));
            }
        }
        return false;
    }

    private static <T> boolean removeListenerRef(T t, List<WeakReference<T>> list) {
        synchronized (list) {
            Iterator<WeakReference<T>> iterator = list.iterator();
            while (iterator.hasNext()) {
                WeakReference<T> weakReference = iterator.next();
                if (t == weakReference.get()) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callers hold the list lock. Matching is by identity, and a cleared reference never matches a
     * non-null listener.
     */
    private static <T> boolean containsListenerRef(T t, List<WeakReference<T>> list) {
        for (WeakReference<T> ref : list) {
            if (t == ref.get()) {
                return true;
            }
        }
        return false;
    }

    public boolean isScanFilterEnabled() {
        // Defaults to false when the preference has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLE_SCAN_FILTER, false);
    }

    public boolean setScanFilterEnabled(boolean enabled) {
        // commit writes synchronously and returns whether the write succeeded.
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLE_SCAN_FILTER, enabled).commit();
    }

    public boolean isSeamlessBonding() {
        // Defaults to true when the preference has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SEAMLESS_BONDING, true);
    }

    public boolean setSeamlessBonding(boolean enabled) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SEAMLESS_BONDING, enabled).commit();
    }

    // -----------------------------------------------------------------------------------------
    // Interface when listening to events
    // -----------------------------------------------------------------------------------------
    public static interface OnDeviceEventListener {
        /**
         * Called on the callback thread; dev is null for BT_STATE_CHANGE.
         */
        public void onDeviceEvent(final DeviceEvent what, final PridarixDevice dev) ;
    }


    /**
     * Delivered on the main thread, since no handler is given at registration. Logs the action and
     * every extra at error level, then acts on bond, pairing-request and adapter-state actions. An
     * adapter state change is forwarded as BT_STATE_CHANGE with no device.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            Object[] objs = bundle.keySet().toArray();
            JBLog.error(TAG, action);
            for (int i = 0; i < objs.length; i++) {
                String key = objs[i].toString();
                JBLog.error(TAG, key + " > " + bundle.get(key));
            }
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Device bonding event
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (state) {
                    case BluetoothDevice.BOND_NONE:
                        JBLog.debug(TAG, "BONDING not bonded");
                    break;
                    case BluetoothDevice.BOND_BONDING:
                        JBLog.debug(TAG, "BONDING Bonding...");
                    break;
                    case BluetoothDevice.BOND_BONDED:
                        JBLog.debug(TAG, "BONDING bonded...");
                        // A completed bond makes the registered device with that address reset
                        // itself; bonds for unknown addresses are ignored.
                        PridarixDevice dev = findDeviceByAddress(device.getAddress());
                        if (dev != null) {
                            dev.reset();
                        }
                    break;
                    default:
                        // Do nothing
                        return;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only below API 19, and only for an address already in the registry, is the
                // pairing request confirmed automatically. Otherwise nothing is done here.
                if (device != null && Build.VERSION.SDK_INT < 19
                        && findDeviceByAddress(device.getAddress()) != null) {
                    JBLog.error(TAG, "createBond() >>>");
                    device.setPairingConfirmation(true);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BT state change event
                DeviceManager.this.onDeviceEvent(DeviceEvent.BT_STATE_CHANGE, null);
            }
        }
    };
}
