/*
 * Runs Bluetooth LE discovery through the API 18 BluetoothAdapter.startLeScan call and passes each
 * advertisement on to the inherited scanner's onLeScan as device, raw record and RSSI. It reorders
 * the callback's arguments to fit that signature.
 */
package com.pridarix.ble.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.pridarix.framework.utils.JBLog;

@TargetApi(18)
class JellybeanScannerAdapter extends DeviceScanner.ScannerAdapter {

    private static final String logTag = JellybeanScannerAdapter.class.getSimpleName();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            scanner.onLeScan(device, scanRecord, rssi);
        }
    };

    JellybeanScannerAdapter(DeviceScanner discoverer, BluetoothAdapter bluetoothAdapter) {
        super(discoverer, bluetoothAdapter);
    }

    @Override
    public void start() {
        // A null adapter or a start that the stack refuses goes to checkScanTimeout instead of a
        // failure event. Only a successful start posts DISCOVERY_STARTED to the DeviceManager
        // singleton.
        if (bluetoothAdapter == null || !bluetoothAdapter.startLeScan(leScanCallback)) {
            scanner.checkScanTimeout();
        } else {
            JBLog.info(logTag, "AppCONNECT: Discovery started!");
            DeviceManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.DISCOVERY_STARTED, null);
        }
    }

    @Override
    public void stop() {
        if (bluetoothAdapter != null) {
            try {
                // stopLeScan needs the same callback instance that startLeScan received, which is
                // why leScanCallback is a final field.
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
