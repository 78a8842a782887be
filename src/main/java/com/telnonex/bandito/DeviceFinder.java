package com.telnonex.bandito;

import galmerio.BandConnection;
import galmerio.BandManager;
import galmerio.ConnectionState;
import galmerio.ValueHolder;

import java.util.ArrayList;

/**
 * Finds the Bluetooth band of a stored generator again through the session's BandManager.
 */
public class DeviceFinder
{
	public DeviceFinder()
	{
	}

	/**
	 * Returns the band at the address, or null when the session knows none. connectedOut receives
	 * Boolean.TRUE when that band is to be connected now (neither connected nor connecting), else
	 * Boolean.FALSE.
	 */
	public BandConnection findDevice(String address, String identifier, ValueHolder connectedOut)
	{
		BandConnection device = null;
		BandManager session = SessionHolder.getSession();
		if (session != null && address != null)
		{
			ArrayList addresses = new ArrayList(1);
			addresses.add(address);
			for (Object o : session.findBands(addresses))
			{
				if (o != null)
				{
					device = (BandConnection) o;
					break;
				}
			}
		}
		connectedOut.setValue(device != null && device.getState() == ConnectionState.UNCONNECTED ? Boolean.TRUE : Boolean.FALSE);
		return device;
	}
}
