/*
 * Plain mutable record of device details passed to SyncListener.onRecordInfo. Its fields are
 * public and unchecked, and BandSynchronizer writes syncReady back into it after converting it to
 * BandDeviceInfo.
 */
package com.telnonex.bandito;

/**
 * Current device information
 */

public class SyncDeviceInfo
{
    public int offset;
    public int length;
    public int firmwareVersion;
    public int recordCount;
    public int sessionCount;
    public int sequence;
    public boolean syncReady;
    public int batteryLevel;
    public int hardwareVersion;
    public int firmwareMajor;
    public int firmwareMinor;
    public int buildNumber;
    public int signalStrength;
    public String deviceName;
    public boolean paired;
    public boolean secure;
}
