/*
 * Runnable that passes one WirelessFinderFsm event to the finder's callback dispatch method when
 * an executor runs it.
 */
package com.telnonex.bandito;

class ResultDispatcher implements Runnable
{
	final ABWirelessDeviceFinderImpl finder;
	final WirelessFinderFsm.Event result;

	ResultDispatcher(ABWirelessDeviceFinderImpl finder, WirelessFinderFsm.Event result)
	{
		this.finder = finder;
		this.result = result;
	}


	@Override
	public void run()
	{
		finder.callback.dispatch(result);
	}

}
