/*
 * Entry point for discovering and pairing new wireless bands. getWirelessDeviceFinder returns the
 * ABWirelessDeviceFinderImpl instance. The abstract methods expose the discovery state, a start
 * and cancel pair, an event listener, and tuning values for RSSI voting, shake timeout and
 * sensitivity. ABLibrary.init calls this factory, and term releases the implementation.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABDeviceFinderState;
import com.telnonex.bandito.ABWirelessDeviceFinderImpl;

/**************************************************
 ABWirelessDeviceFinder.java
**************************************************/

public abstract class ABWirelessDeviceFinder
{
	
	public static ABWirelessDeviceFinder getWirelessDeviceFinder()
	{
		ABWirelessDeviceFinder finder = ABWirelessDeviceFinderImpl.getInstance();
		return finder;
	}

	public abstract ABDeviceFinderState 	getDeviceFinderState();

	public abstract void startDiscoveryAndPairOfNewDevice();

	public abstract void cancel();

	public abstract void setBandEventListener(ABBandEventListener bandEventListener);

	public abstract double getRSSIVotingThreshold();
	public abstract void setRSSIVotingThreshold(double threshold);
	
	public abstract int getShakeTimeout();
	public abstract void setShakeTimeout(int timeout);

	public abstract int getSensitivity();
	public abstract void setSensitivity(int sensitivity);
	
	/**
	 * Lets callers check for BLE support before starting discovery.
	 */
	public abstract boolean deviceSupportsBle();

	
}
