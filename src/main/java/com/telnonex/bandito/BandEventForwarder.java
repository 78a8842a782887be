/*
 * Defers delivery of one ABBandEvent until run is called, then passes it to whatever
 * bandEventListener the finder holds at that moment.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABBandEvent;

class BandEventForwarder implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final ABBandEvent event;

	BandEventForwarder(ABWirelessDeviceFinderImpl finder, ABBandEvent event)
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
