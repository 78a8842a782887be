/*
 * Runnable that delivers one BandManager state change to CallbackHub's static eventListener, and
 * skips it if the listener was cleared before it runs.
 */
package com.telnonex.bandito;

import galmerio.BandManager;

class EventDelivery implements Runnable
{
	final CallbackHub hub;
	final BandManager event;

	EventDelivery(CallbackHub hub, BandManager event)
	{
		this.hub = hub;
		this.event = event;
	}

	@Override
	public void run()
	{
		if (CallbackHub.eventListener != null)
		{
			CallbackHub.eventListener.onStateChanged(event);
		}
	}
}
