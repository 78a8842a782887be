package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs.ABDeviceSortType;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDeviceInfo;

/**
 * The wired band as the audio-modem sync found it, handed to
 * ABSynchronizerListener.syncConnectedDeviceInfo. The listener may ask to stop the first sync of a
 * band this database has never seen; BandSynchronizer reads that back.
 */
class BandDeviceInfo implements ABDeviceInfo
{
	private final SyncDeviceInfo info;
	private boolean inauguralStopSync;

	private BandDeviceInfo(SyncDeviceInfo info)
	{
		this.info = info;
	}

	static BandDeviceInfo fromDeviceInfo(SyncDeviceInfo info)
	{
		return new BandDeviceInfo(info);
	}

	boolean isInauguralStopSync()
	{
		return inauguralStopSync;
	}

	@Override
	public String getSerialNumber()
	{
		return info.deviceName;
	}

	@Override
	public int getBatteryChargePercent()
	{
		return info.batteryLevel;
	}

	@Override
	public int getHardwareVersion()
	{
		return info.hardwareVersion;
	}

	@Override
	public int getFirmwareVersionMajor()
	{
		return info.firmwareMajor;
	}

	@Override
	public int getFirmwareVersionMinor()
	{
		return info.firmwareMinor;
	}

	@Override
	public int getFirmwareVersionBuild()
	{
		return info.buildNumber;
	}

	/**
	 * paired is set when the sync found the band among the stored devices.
	 */
	@Override
	public boolean isInaugural()
	{
		return !info.paired;
	}

	@Override
	public void setInauguralStopSync(boolean stop)
	{
		inauguralStopSync = stop;
	}

	@Override
	public int getTotalDevicesInDatabase()
	{
		ABDevice[] devices = ActiveBandDatabaseImpl.getInstance().deviceListSortedBy(ABDeviceSortType.CREATE_TIME, true);
		return devices != null ? devices.length : 0;
	}
}
