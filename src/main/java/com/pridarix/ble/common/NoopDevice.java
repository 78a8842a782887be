/*
 * Represents a known device from stored DeviceInfo without any Bluetooth link. Connection,
 * pairing, sync, logging and alert methods do nothing, and isGattConnected is always false.
 * Getters answer either from DeviceInfo fields (battery, pairing key, serial hash, serial number)
 * or with fixed empty strings, zeros or null. The constructor passes a null first argument and a
 * fresh SystemInfo to PridarixDevice and fills in the inherited systemInfo and rssi fields.
 */
package com.pridarix.ble.common;

import android.content.Context;

import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.datamodel.EventLog;

class NoopDevice extends PridarixDevice {

    /**
     * Every value this device reports beyond the fixed defaults comes from this record.
     */
    final DeviceInfo deviceInfo;

    protected NoopDevice(DeviceInfo deviceInfo, Context context) {
        super(null, new SystemInfo(), 0, context);

        this.deviceInfo = deviceInfo;
        // The inherited systemInfo gets serialHash as its count, which is also the value
        // getProductId returns.
        this.systemInfo.count = deviceInfo.serialHash;

        // Integer.MIN_VALUE is the smallest int, so any measured RSSI compares higher than this
        // device's.
        rssi = Integer.MIN_VALUE;
    }

    @Override
    public boolean isGattConnected() {
        return false;
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect(FabricLog.DisconnectReason reason) {

    }

    @Override
    public void pair() {

    }

    @Override
    public void logEvent(EventLog.EventName eventName) {

    }

    @Override
    public int getBatteryLevel() {
        return deviceInfo.batteryPercent;
    }

    @Override
    public String getFirmwareVersion() {
        // Answers with deviceInfo.serialNumber, while getSerialNumber itself returns an empty
        // string.
        return deviceInfo.serialNumber;
    }

    @Override
    public BandType getBandType() {
        // Callers get null here and must handle it.
        return null;
    }

    @Override
    public int getProductId() {
        return deviceInfo.serialHash;
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getModelName() {
        return "";
    }

    @Override
    public String getColor() {
        return "";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getSoftwareVersion() {
        return "";
    }

    @Override
    public String getHardwareVersion() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public boolean hasSystemFeature() {
        return false;
    }

    @Override
    public boolean isWorn() {
        return false;
    }

    @Override
    protected String getPairingKey() {
        // The pairing key comes straight from the stored DeviceInfo.
        return deviceInfo.key;
    }

    @Override
    public float getBatteryVoltage() {
        return 0;
    }

    @Override
    public boolean isCharging() {
        // True only for DeviceInfo whose deviceClass is exactly "SpartaDevice". The SpartaDevice
        // singleton is fetched along the way and its result is discarded. A null deviceClass
        // throws NullPointerException.
        if (deviceInfo.deviceClass.equals("SpartaDevice")) {
            SpartaDevice.getInstance();
            return true;
        }
        return false;
    }

    @Override
    public float getTemperature() {
        return 0;
    }

    @Override
    public void startSync() {

    }

    @Override
    public void clearCachedData() {

    }

    @Override
    protected void setAlertFlags(boolean setOn, boolean forceSet) {

    }

    @Override
    public void reset() {

    }
}
