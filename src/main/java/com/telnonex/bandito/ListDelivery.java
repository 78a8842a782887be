/*
 * Runnable that passes one found-bands list to CallbackHub's listListener, unless that listener
 * became null before run executes.
 */
package com.telnonex.bandito;

import java.util.ArrayList;

class ListDelivery implements Runnable
{
	final CallbackHub hub;
	final ArrayList list;

	ListDelivery(CallbackHub hub, ArrayList list)
	{
		this.hub = hub;
		this.list = list;
	}

	@Override
	public void run()
	{
		if (CallbackHub.listListener != null)
		{
			CallbackHub.listListener.onBandsFound(list);
		}
	}


}
