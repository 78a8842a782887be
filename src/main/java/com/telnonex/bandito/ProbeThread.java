/*
 * Background thread that tests one wireless band. After a 100 ms pause it opens a stream on a
 * WirelessChannel over the connection, sending a NestedRecord built from the payload. It then
 * reports to the finder's handleAuthResult whether openStream returned NOERR. An interrupt ends
 * the pause early, and the probe still runs.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.BandStats;

import galmerio.BandConnection;
import galmerio.ErrorCode;
import galmerio.NestedRecord;
import galmerio.PayloadWrapper;
import galmerio.Record;

class ProbeThread extends Thread
{

	final ABWirelessDeviceFinderImpl finder;
	final BandConnection device;
	final PayloadWrapper connection;

	ProbeThread(ABWirelessDeviceFinderImpl finder, BandConnection bd, PayloadWrapper bi)
	{
		this.finder = finder;
		device = bd;
		connection = bi;
	}

	@Override
	public void run()
	{
		boolean success = true;
		try
		{
			sleep(100);
		}
		catch (InterruptedException e)
		{
		}
		WirelessChannel channel = new WirelessChannel(device);
		channel.setPacket(new BandStats());
		NestedRecord chain = new NestedRecord(connection);
		// openStream may fill this one-element array; only the returned status is checked.
		final Record[] primaries = new Record[1];
		final int timeout = 5;
		final ErrorCode status = channel.openStream(chain, primaries, timeout);
		if (status != ErrorCode.NOERR)
		{
			success = false;
		}
		finder.handleAuthResult(device, success);
	}
}
