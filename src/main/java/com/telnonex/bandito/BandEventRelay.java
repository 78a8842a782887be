/*
 * Runnable holding one ABBandEvent, which it gives to the finder's current bandEventListener when
 * an executor runs it.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;

class BandEventRelay implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final ABBandEvent event;

	BandEventRelay(ABWirelessDeviceFinderImpl finder, ABBandEvent event)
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
