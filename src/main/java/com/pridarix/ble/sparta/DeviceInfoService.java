/*
 * Reads the standard Device Information service characteristics one at a time and tells the
 * SpartaDevice when all of them have been read. onServiceReady starts with the serial number. Each
 * successful read callback in onValueReceived picks the next UUID in the fixed order serial,
 * firmware, model, software, manufacturer name, and posts that read through SpartaManager instead
 * of issuing it inline. After the manufacturer name arrives, discoveryComplete becomes true and
 * device.onDeviceInfoRead is posted.
 */
package com.pridarix.ble.sparta;

import android.bluetooth.BluetoothGatt;

import com.pridarix.ble.common.GattService;
import com.pridarix.ble.common.protocol.Characteristic;
import com.pridarix.ble.common.protocol.CharacteristicMeta;

class DeviceInfoService extends GattService {

    public static final String SERVICE_UUID          = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER_UUID     = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_UUID= "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION_UUID= "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_UUID= "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_UUID    = "00002a25-0000-1000-8000-00805f9b34fb";

    private final SpartaDevice device;

    @Characteristic(uuid = MODEL_NUMBER_UUID)
    String modelNumber;

    @Characteristic(uuid = FIRMWARE_REVISION_UUID)
    String firmwareRevision;

    @Characteristic(uuid = SOFTWARE_REVISION_UUID)
    String softwareRevision;

    @Characteristic(uuid = MANUFACTURER_NAME_UUID)
    String manufacturerName;

    @Characteristic(uuid = SERIAL_NUMBER_UUID)
    String serialNumber;

    /**
     * Set only once the last read in the chain succeeds; it stays false if any earlier read fails,
     * since the chain then stops.
     */
    private boolean discoveryComplete = false;

    DeviceInfoService(SpartaDevice device) {
        super(DeviceInfoService.class, SERVICE_UUID, device);
        this.device = device;
    }

    @Override
    protected void onServiceReady() {
        // start read information service
        readCharacteristic(SERIAL_NUMBER_UUID);
    }

    /**
     * A failed read ends the chain: only GATT_SUCCESS posts a next step, so the remaining
     * characteristics stay unread and onDeviceInfoRead is never called.
     */
    @Override
    protected void onValueReceived(CharacteristicMeta characteristicMeta, int status) {
        // next read
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // Stays null for a UUID outside the chain, in which case nothing is posted.
            Runnable r = null;

            if(characteristicMeta.matchesUuid(SERIAL_NUMBER_UUID)) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        readCharacteristic(FIRMWARE_REVISION_UUID);
                    }
                };
            }
            else if(characteristicMeta.matchesUuid(FIRMWARE_REVISION_UUID)) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        readCharacteristic(MODEL_NUMBER_UUID);
                    }
                };
            }
            else if(characteristicMeta.matchesUuid(MODEL_NUMBER_UUID)) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        readCharacteristic(SOFTWARE_REVISION_UUID);
                    }
                };
            }
            else if(characteristicMeta.matchesUuid(SOFTWARE_REVISION_UUID)) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        readCharacteristic(MANUFACTURER_NAME_UUID);
                    }
                };
            }
            else if(characteristicMeta.matchesUuid(MANUFACTURER_NAME_UUID)) {
                // Set before the notification is posted, so isDiscoveryComplete already returns
                // true when onDeviceInfoRead runs.
                discoveryComplete = true;

                r = new Runnable() {
                    @Override
                    public void run() {
                        device.onDeviceInfoRead();
                    }
                };
            }


            // run
            if(r != null)
                SpartaManager.getInstance().post(r);
        }
    }

    @Override
    protected void onWriteComplete(CharacteristicMeta characteristicMeta, int status) {
    }

    /**
     * Reports whether all five reads finished; false while the chain is still running or after it
     * has stopped on a failed read.
     */
    boolean isDiscoveryComplete() {
        return discoveryComplete;
    }
}
