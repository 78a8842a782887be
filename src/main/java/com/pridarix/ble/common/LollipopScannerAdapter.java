/*
 * Runs Bluetooth LE discovery through the API 21 BluetoothLeScanner. Every single or batched
 * result is passed on to the inherited scanner's onLeScan as device, raw advertisement bytes and
 * RSSI. start() reports DISCOVERY_STARTED or DISCOVERY_FAILED to the DeviceManager singleton,
 * depending on whether an adapter and scanner exist and whether the filtered start throws. stop()
 * cancels the scan by handing back the same callback object, so start must have used this
 * instance. Scan failures reported later by the stack are routed to the scanner's
 * checkScanTimeout, not to a failure event.
 */
package com.pridarix.ble.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.crashlytics.android.Crashlytics;
import com.pridarix.framework.utils.JBLog;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
class LollipopScannerAdapter extends DeviceScanner.ScannerAdapter {

    private static final String logTag = LollipopScannerAdapter.class.getSimpleName();

    /**
     * One callback object lives as long as the adapter, because stopScan identifies the running
     * scan by the callback that started it.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            scanner.onLeScan(device, scanRecord.getBytes(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are passed on one by one in list order, exactly as onScanResult does
            // for a single result.
            JBLog.debug(logTag, "AppCONNECT: onBatchScanResults > " + results.size() + " results");
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                ScanRecord scanRecord = result.getScanRecord();
                scanner.onLeScan(device, scanRecord.getBytes(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // An asynchronous failure sends no DISCOVERY_FAILED event and only asks the scanner to
            // check its timeout.
            scanner.checkScanTimeout();
        }
    };

    LollipopScannerAdapter(DeviceScanner discoverer, BluetoothAdapter bluetoothAdapter) {
        super(discoverer, bluetoothAdapter);
    }

    @Override
    public void start() {
        // Without an adapter no scan is attempted, and listeners get DISCOVERY_FAILED at once.
        if (bluetoothAdapter == null) {
            JBLog.error(logTag, "AppCONNECT: startScan > BluetoothAdapter is null!");
            DeviceManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.DISCOVERY_FAILED, null);
        } else {
            // getBluetoothLeScanner returns null while Bluetooth is turned off, so this null check
            // is the usual way to catch a disabled radio.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                JBLog.info(logTag, "AppCONNECT: startScan > BluetoothLeScanner is null!");
                DeviceManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.DISCOVERY_FAILED, null);
            } else {
                // The unfiltered path uses the platform's default scan settings. The filtered path
                // restricts delivery to advertisements with one service UUID and uses the
                // low-power scan mode.
                if (!DeviceManager.getInstance().isScanFilterEnabled()) {
                    JBLog.info(logTag, "AppCONNECT: startScan > No scan filter");
                    bluetoothLeScanner.startScan(scanCallback);
                } else {
                    JBLog.info(logTag, "AppCONNECT: startScan > With service UUID scan filter");
                    // Only advertisements that carry this service UUID reach scanCallback while
                    // the filter is enabled.
                    ParcelUuid uuid = ParcelUuid.fromString("151c1000-4580-4111-9ca1-5056f3454fbc");
                    ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(uuid).build();

                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
                    filters.add(scanFilter);

                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                            .build();

                    try {
                        bluetoothLeScanner.startScan(filters, settings, scanCallback);
                    } catch (NullPointerException e) {
                        // A NullPointerException from the filtered start is recorded in
                        // Crashlytics and turned into DISCOVERY_FAILED.
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        DeviceManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.DISCOVERY_FAILED, null);
                        return;
                    }
                }

                // Reached after either branch, unless the filtered startScan threw and the
                // exception was caught above.
                JBLog.info(logTag, "AppCONNECT: Discovery started!");
                DeviceManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.DISCOVERY_STARTED, null);
            }
        }
    }

    @Override
    public void stop() {
        // Stopping sends no event. If the scanner is unavailable, for example because Bluetooth
        // was switched off meanwhile, the call only logs.
        if (bluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                JBLog.info(logTag, "AppCONNECT: stopScan > BluetoothLeScanner is null!");
            } else {
                try {
                    bluetoothLeScanner.stopScan(scanCallback);
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }
}
