package com.telnonex.activeband;

/**
 * What a band reports about itself when a sync connects, passed to
 * ABSynchronizerListener.syncConnectedDeviceInfo.
 */
public interface ABDeviceInfo {

    String getSerialNumber();

    int getBatteryChargePercent();

    int getHardwareVersion();

    int getFirmwareVersionMajor();

    int getFirmwareVersionMinor();

    int getFirmwareVersionBuild();

    /** True when the band has never been synced to this database. */
    boolean isInaugural();

    void setInauguralStopSync(boolean stop);

    int getTotalDevicesInDatabase();
}
