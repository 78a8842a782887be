/*
 * Drives BLE discovery for DeviceManager in two modes: pairing a new device, where the first
 * device the manager lists is chosen only if its RSSI is clearly apart from the second, and
 * reconnecting devices whose database entries are active and hold a key. startScan checks its
 * inputs, then posts a job that arms a discovery timeout, starts classic discovery on KitKat and
 * later and starts a version-specific ScannerAdapter; onLeScan receives the advertisements.
 * onLeScan registers devices with the manager and posts delayed deviceFoundRunnable or
 * reconnectRunnable, which stop the scan and connect. stopScan, in reconnect mode with nothing
 * connected, reports the missing band and schedules another scan after a delay taken from a
 * backoff table. lastScanStartTime, shared by all of these, blocks a restart within a 15-second
 * window.
 */
package com.pridarix.ble.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import com.pridarix.ble.common.DeviceManager.DeviceEvent;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.framework.utils.JBLog;

/**
 * Scans for Pridarix BLE devices, either to pair a new one or to reconnect to active ones.
 */
class DeviceScanner {
    private static final String TAG = DeviceScanner.class.getSimpleName();

    private final DeviceManager deviceManager;
    private final BluetoothAdapter bluetoothAdapter;
    private final ScannerAdapter scannerAdapter;

    private int retryCount;
    /**
     * Wall-clock milliseconds when the current scan started; 0 after any stop, so the next
     * startScan passes its window check at once and later onLeScan calls fail theirs.
     */
    private long lastScanStartTime;

    /**
     * Set only inside startScan's posted job, so onLeScan and stopScan act on the mode of the
     * latest scan; while it is still null, onLeScan ignores every result and stopScan only stops.
     */
    private ScanMode scanMode;
    /**
     * Two candidates whose RSSI differ by at most this are too close to choose between, e.g. -60
     * and -64 differ by 4, so the choice is ambiguous.
     */
    static final int RSSI_DIFF_THRESHOLD = 5;

    /**
     * Each qualifying hit re-posts its job with this delay, so the action runs 3 s after the last
     * hit rather than the first.
     */
    static final int ADD_DELAY_MS = 3 * 1000;
    static final int SCAN_WINDOW_MS = 15 * 1000;
    static final int DISCOVERY_TIMEOUT_MS = 15 * 1000;
    static final int PERIODIC_SCAN_MS = 30 * 1000;

    /**
     * Delays between periodic reconnect scans, indexed by backoffIndex; in the background the
     * index climbs one step per schedule and stops at the last entry, 600 s.
     */
    static final int BACKOFF_INTERVALS[] = { 10 * 1000,
                                             30 * 1000,
                                             45 * 1000,
                                             60 * 1000,
                                            120 * 1000,
                                            300 * 1000,
                                            600 * 1000};

    /**
     * STATE_IDLE and STATE_ACTIVE double as backoff indices 0 and 1, i.e. 10 s and 30 s;
     * BACKOFF_RESET_INDEX selects the 45 s entry.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    static final int BACKOFF_RESET_INDEX = 2;
    /**
     * volatile so writes from resetBackoff, useShortBackoff and stopDiscovery are visible to
     * whichever thread runs schedulePeriodicDiscovery.
     */
    volatile int backoffIndex = STATE_IDLE;
    /**
     * When true, the next schedulePeriodicDiscovery waits 45 s once, restarts the index at 0 and
     * clears the flag.
     */
    protected boolean backoffReset = false;

    /**
     * In reconnect mode, onLeScan ends the scanner at once through stopDiscoveryRunnable instead;
     * this timeout is then removed by reconnectRunnable's stopScan.
     */
    private Runnable discoveryTimeout = new Runnable() {
        @Override
        public void run() {
            // Ends the scan through stopScan, so in reconnect mode a band that was not found is
            // reported and the next periodic scan is scheduled.
            stopScan();
        }
    };

    /**
     * Halts both scanners and clears lastScanStartTime; unlike stopScan it cancels no pending jobs
     * and reports nothing.
     */
    private final Runnable stopDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            scannerAdapter.stop();
            if (bluetoothAdapter != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                bluetoothAdapter.cancelDiscovery();
            }
            // With the timestamp at 0, onLeScan's window test fails, so results arriving after the
            // stop post no further connect jobs.
            lastScanStartTime = 0;
        }
    };

    private final Runnable periodicDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            JBLog.error(TAG, "AppCONNECT: running periodic discovery");
            // startScan returns at once if no device is active any more, so the periodic chain
            // ends there.
            startScan(ScanMode.RECONNECT);
        }
    };

    /*
     * Posted with a delay after an active device was seen in reconnect mode:
     * stops the scan, then connects every active device.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(TAG, "AppCONNECT: onReconnect:stopScan");
            stopScan();
            // Connects each device the manager reports active, including those onLeScan has just
            // registered through putDeviceEntry.
            for (PridarixDevice device : deviceManager.getDevices(false)) {
                if (device != null && deviceManager.isDeviceActive(device)) {
                    device.connect();
                }
            }
        }
    };

    /**
     * Posted ADD_DELAY_MS after the latest new device in pair mode. Example: if the first two
     * devices are at -50 and -53 (difference 3), it retries with getDevices(true); an empty or
     * again ambiguous list gives TOO_MANY_DEVICES. At -50 and -70 the first device has its key
     * erased, is connected and is reported as FOUND_PAIRABLE.
     */
    private Runnable deviceFoundRunnable = new Runnable() {
        @Override
        public void run() {
            PridarixDevice[] devices;

            JBLog.debug(TAG, "AppCONNECT: onDeviceFound:stopScan");
            stopScan();
            devices = deviceManager.getDevices(false);
            if (devices == null || devices.length == 0) {
                deviceManager.onDeviceEvent(DeviceEvent.NO_DEVICE_FOUND, null);
                return;
            }
            else if (devices.length > 1 && Math.abs(devices[0].rssi - devices[1].rssi) <= RSSI_DIFF_THRESHOLD) {
                devices = deviceManager.getDevices(true);
                if (devices == null || devices.length == 0) {
                    deviceManager.onDeviceEvent(DeviceEvent.TOO_MANY_DEVICES, null);
                    return;
                }
                else if (devices.length > 1 && Math.abs(devices[0].rssi - devices[1].rssi) <= RSSI_DIFF_THRESHOLD) {
                    deviceManager.onDeviceEvent(DeviceEvent.TOO_MANY_DEVICES, null);
                    return;
                }
            }

            // devices is whichever list passed the RSSI check, so the chosen device may come from
            // the second query.
            devices[0].eraseKey();
            devices[0].connect();
            deviceManager.onDeviceEvent(DeviceEvent.FOUND_PAIRABLE, devices[0]);
        }
    };

    enum ScanMode {
        PAIR_NEW,
        RECONNECT
    }

    /**
     * Wraps the platform's LE scan API; the constructor chooses the Lollipop or Jellybean
     * implementation, and each keeps a back-reference to the scanner.
     */
    abstract static class ScannerAdapter {
        final DeviceScanner scanner;
        final BluetoothAdapter bluetoothAdapter;

        ScannerAdapter(DeviceScanner scanner, BluetoothAdapter bluetoothAdapter) {
            this.scanner = scanner;
            this.bluetoothAdapter = bluetoothAdapter;
        }

        abstract void start();
        abstract void stop();
    }

    DeviceScanner(DeviceManager deviceManager, BluetoothAdapter bluetoothAdapter) {
        this.deviceManager     = deviceManager;
        this.bluetoothAdapter  = bluetoothAdapter ;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            scannerAdapter = new LollipopScannerAdapter(this, bluetoothAdapter);
        else
            scannerAdapter = new JellybeanScannerAdapter(this, bluetoothAdapter);
    }

    /**
     * The next periodic interval becomes BACKOFF_INTERVALS[0], 10 s.
     */
    void resetBackoff() {
        backoffIndex = STATE_IDLE;
    }

    /**
     * The next periodic interval becomes BACKOFF_INTERVALS[1], 30 s.
     */
    void useShortBackoff() {
        backoffIndex = STATE_ACTIVE;
    }

    /**
     * The adapter and active-device checks run at once on the caller's thread; the window check,
     * the connection check and the start itself run later in the job posted to the manager.
     */
    void startScan(final ScanMode scanMode) {
        if (bluetoothAdapter == null) {
            JBLog.error(TAG, "AppCONNECT: startScan > BluetoothAdapter is null!");
            // Reports through the DeviceManager singleton rather than the deviceManager field.
            DeviceManager.getInstance().onDeviceEvent(DeviceEvent.DISCOVERY_FAILED, null);
            return;
        }
        else if (scanMode == ScanMode.RECONNECT && !deviceManager.hasActiveDevice()) {
            JBLog.info(TAG, "AppCONNECT:startDiscovery > Cannot start discovery in reconnect mode, no active device");
            DeviceInfo.dump();
            return;
        }

        deviceManager.post(new Runnable() {
            @Override
            public void run() {
                // Do nothing if discovery was started recently (less than 15 seconds ago)
                if (lastScanStartTime + (SCAN_WINDOW_MS) > System.currentTimeMillis())  {
                    JBLog.info(TAG, String.format("AppCONNECT: no discovery as it was started less than %d seconds ago", SCAN_WINDOW_MS/1000));
                    return;
                }

                // A new scan cancels any pending periodic one so that two scans do not overlap.
                deviceManager.removeCallbacks(periodicDiscoveryRunnable);

                for (PridarixDevice device : deviceManager.getDevices(false)) {
                    // A GATT-connected device stops the start before scanMode changes or a timeout
                    // is armed.
                    if (device != null && device.isGattConnected()) {
                        JBLog.debug(TAG, "AppCONNECT: no discovery as a device is already connected");
                        return;
                    }
                }

                DeviceScanner.this.scanMode = scanMode;
                // The timeout is armed before the scanners start, so a scan that delivers no
                // results still ends through stopScan.
                deviceManager.postDelayed(DeviceScanner.this.discoveryTimeout, DeviceScanner.DISCOVERY_TIMEOUT_MS);

                JBLog.info(TAG, "AppCONNECT <<<<<<<<<<<<<<<<<<<<< DISCOVERY >>>>>>>>>>>>>>>>>>>>>");

                lastScanStartTime = System.currentTimeMillis();

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    bluetoothAdapter.startDiscovery();
                }

                scannerAdapter.start();
            }
        });
    }

    /**
     * Stops the scanners and cancels the periodic and timeout jobs. Only in reconnect mode with an
     * active device and nothing GATT-connected does it report PAIRED_BAND_NOT_FOUND for the first
     * active database entry and schedule the next periodic scan.
     */
    void stopScan() {
        // On the main thread the stop is posted, so the scanners may still be running while the
        // checks below run.
        runStopDiscovery();
        deviceManager.removeCallbacks(periodicDiscoveryRunnable);
        deviceManager.removeCallbacks(discoveryTimeout);

        // check to see if devices were not found
        if (scanMode == ScanMode.RECONNECT && deviceManager.hasActiveDevice()) {
            PridarixDevice[] devices = deviceManager.getDevices(false);
            for (PridarixDevice device : devices) {
                if (device != null && device.isGattConnected()) {
                    JBLog.debug(TAG, "AppCONNECT: post request for periodic discovery : one or more device(s) already connected");
                    return;
                }
            }

            if (devices.length == 0) {
                JBLog.debug(TAG, "AppCONNECT: post request for periodic discovery : no device found");
            }
            else {
                JBLog.debug(TAG, "AppCONNECT: post request for periodic discovery : no device connected");
            }

            DeviceInfo[] deviceInfos = DeviceInfo.fromDb(deviceManager.getUserXid(), true);
            for (DeviceInfo deviceInfo : deviceInfos) {
                // Only the first active entry is reported, because of the break below.
                if (deviceInfo.active) {
                    // signal that the paired band was not found
                    deviceManager.onDeviceEvent(DeviceEvent.PAIRED_BAND_NOT_FOUND, deviceManager.getDevice(deviceInfo.serialHash));
                    break;
                }
            }

            schedulePeriodicDiscovery();
        }
    }

    // stops scanning and cancels any pending discovery jobs
    void stopDiscovery() {
        JBLog.debug(TAG, "AppCONNECT: stopDiscoveryCompletely");
        this.scannerAdapter.stop();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        lastScanStartTime = 0;
        if (deviceManager.isForeground()) {
            backoffIndex = STATE_IDLE;
        } else {
            backoffIndex = STATE_ACTIVE;
        }
        deviceManager.removeCallbacks(periodicDiscoveryRunnable);
        deviceManager.removeCallbacks(discoveryTimeout);
    }

    // posted when on the main thread, run inline otherwise
    private void runStopDiscovery() {
        // Compares thread ids to detect the main thread.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            deviceManager.post(stopDiscoveryRunnable);
        }
        else {
            stopDiscoveryRunnable.run();
        }
    }

    /**
     * Example in the background starting at index 0: it waits 10 s and the index becomes 1, then
     * 30 s, 45 s and so on up to 600 s, which then repeats. In the foreground it uses the current
     * index and then resets it to 0. With backoffReset set it waits 45 s; the index is then 1 in
     * the background and 0 in the foreground.
     */
    private void schedulePeriodicDiscovery() {
        long interval;
        if (deviceManager.hasActiveDevice()) {
            Thread.dumpStack();
            interval = BACKOFF_INTERVALS[backoffIndex];
            if (backoffReset) {
                interval = BACKOFF_INTERVALS[BACKOFF_RESET_INDEX];
                backoffIndex = 0;
                backoffReset = false;
            }
            JBLog.error(TAG, "AppCONNECT: launched periodic discovery: " + interval);
            // Removing before posting keeps at most one periodic scan pending.
            deviceManager.removeCallbacks(periodicDiscoveryRunnable);
            deviceManager.postDelayed(periodicDiscoveryRunnable, interval);
            synchronized(this) {
                if (deviceManager.isForeground()) {
                    backoffIndex = 0;
                } else {
                    if (backoffIndex < (BACKOFF_INTERVALS.length - 1)) {
                        backoffIndex++;
                    }
                }
            }
        }
    }

    /**
     * Parses the advertisement; sysInfo.count keys the device in the manager's map and the
     * database and appears as "hash" in the logs. Unparsable records are dropped. Reconnect mode
     * accepts only active entries that hold a key and schedules a reconnect; pair mode accepts any
     * device and schedules the selection.
     */
    void onLeScan(final BluetoothDevice device, final byte[] scanRecord, final int rssi) {
        String addr = device.getAddress();
        SystemInfo sysInfo = SystemInfo.parse(scanRecord);
        if(sysInfo == null) {
            JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Device discarded: " + device.getAddress());
            return;
        }

        JBLog.debug(TAG, "AppCONNECT:LeScanCallback > " + "addr:"+addr+", hash:"+ sysInfo.count + ", advt: " + HexBin.toHexString(scanRecord));

        boolean isNew;
        if (scanMode == ScanMode.RECONNECT) {
            // In reconnect mode only devices with active db entries are used
            DeviceInfo info = DeviceInfo.fromDb(deviceManager.getUserXid(), sysInfo.count);
            if (info == null) {
                JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Cannot create new device in reconnect mode > "
                        + "address:" + addr + ", hash:" + sysInfo.count);
                DeviceInfo.dump();
                return;
            }
            else if (info.active == false || info.key == null) {
                JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Cannot use inactive or unpaired device in reconnect mode > "
                        + "address:" + addr + ", hash:" + sysInfo.count);
                DeviceInfo.dump();
                return;
            }

            // Create PridarixDevice instance if it does not exist or its BluetoothDevice changed
            PridarixDevice jbDevice = deviceManager.getDevice(sysInfo.count);
            // Compares by identity: a different BluetoothDevice object for the same key
            // disconnects and removes the old instance before a new one is created.
            if (jbDevice == null || jbDevice.device != device) {
                if (jbDevice != null) {
                    jbDevice.state.onDisconnect(FabricLog.DisconnectReason.LESCAN_CALLBACK_DEVICE_CHANGED);
                    JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Disconnect and remove previous device > "
                            + "address:" + addr + ", hash:" + sysInfo.count
                            + ", previous: " + System.identityHashCode(jbDevice.device)
                            + ", device: " + System.identityHashCode(device));
                    deviceManager.removeDeviceEntry(sysInfo.count);
                }

                jbDevice = deviceManager.createDevice(sysInfo, device, rssi);
                if (jbDevice == null) {
                    JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Failed to create active device > "
                                                + "address:" + addr + ", hash:" + sysInfo.count);
                    return;
                }
                deviceManager.putDeviceEntry(sysInfo.count, jbDevice);
            }

            JBLog.debug(TAG, "AppCONNECT:LeScanCallback > Reconnect after scan");
            // The scanner is stopped at once without stopScan's not-found reporting; the connect
            // still happens ADD_DELAY_MS after the scan ends.
            deviceManager.post(stopDiscoveryRunnable);
            // This check still sees the live timestamp, because stopDiscoveryRunnable was only
            // posted; once that job runs, later hits fail here and stop re-posting the reconnect.
            if (lastScanStartTime + SCAN_WINDOW_MS >= System.currentTimeMillis()) {
                deviceManager.removeCallbacks(reconnectRunnable);
                deviceManager.postDelayed(reconnectRunnable, ADD_DELAY_MS);
            }

        } else if (scanMode == ScanMode.PAIR_NEW) {
            // In pair new mode, any device can be created even if no db entry exists
            PridarixDevice jbDevice = deviceManager.createDevice(sysInfo, device, rssi);
            if (jbDevice == null) {
                JBLog.warn(TAG, "AppCONNECT:LeScanCallback > Failed to create new device > "
                        + "address:" + addr
                        + ", hash:" + sysInfo.count);
                return;
            }

            // Checked before putDeviceEntry replaces the entry, so a device seen again is
            // refreshed but does not restart the 3 s timer.
            isNew = (deviceManager.getDevice(sysInfo.count) == null);

            deviceManager.putDeviceEntry(sysInfo.count, jbDevice);

            if (isNew && lastScanStartTime + SCAN_WINDOW_MS >= System.currentTimeMillis()) {
                deviceManager.removeCallbacks(deviceFoundRunnable);
                deviceManager.postDelayed(deviceFoundRunnable, DeviceScanner.ADD_DELAY_MS);
            }
        }
    }

    /**
     * Acts once the window has passed, or at once if no scan is running because the timestamp is
     * 0. Reconnect mode reports DISCOVERY_FAILED for each active database entry; any other mode,
     * including a null mode, reports NO_DEVICE_FOUND.
     */
    void checkScanTimeout() {
        if (this.lastScanStartTime + SCAN_WINDOW_MS < System.currentTimeMillis()) {
            if (this.scanMode == ScanMode.RECONNECT) {
                for (DeviceInfo deviceInfo : DeviceInfo.fromDb(deviceManager.getUserXid())) {
                    if (deviceInfo.active) {
                        deviceManager.onDeviceEvent(DeviceEvent.DISCOVERY_FAILED, deviceManager.getDevice(deviceInfo.serialHash));
                    }
                }
            }
            else {
                deviceManager.onDeviceEvent(DeviceEvent.NO_DEVICE_FOUND, null);
            }
        }
    }
}
