/*
 * Runnable that hands one ABBandEvent to the finder's bandEventListener, reading that listener
 * when run executes rather than when it is built.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;

class BandEventDispatcher implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final ABBandEvent event;

	BandEventDispatcher(ABWirelessDeviceFinderImpl finder, ABBandEvent event)
	{
		this.finder = finder;
		this.event = event;
	}

	@Override
	public void run()
	{
		finder.bandEventListener.bandEvent(event);
	}
}
