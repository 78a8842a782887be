/*
 * Delivers one ABBandEvent to the finder's bandEventListener when run, and drops the event if that
 * listener is null at that moment.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;

class BandEventNotifier implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final ABBandEvent event;

	BandEventNotifier(ABWirelessDeviceFinderImpl finder, ABBandEvent event)
	{
		this.finder = finder;
		this.event = event;
	}
	@Override
	public void run()
	{
		if (finder.bandEventListener != null)
		{
			finder.bandEventListener.bandEvent(event);
		}
	}
}
