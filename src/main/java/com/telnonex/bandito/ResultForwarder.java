/*
 * Runnable that hands a stored WirelessFinderFsm event to the finder's callback when run; NOP
 * events are dispatched like any other.
 */
package com.telnonex.bandito;

class ResultForwarder implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final WirelessFinderFsm.Event result;

	ResultForwarder(ABWirelessDeviceFinderImpl finder, WirelessFinderFsm.Event result)
	{
		this.finder = finder;
		this.result = result;
	}

	@Override
	public void run()
	{
		if (result == WirelessFinderFsm.Event.NOP)
		{

		}
		finder.callback.dispatch(result);
	}

}
