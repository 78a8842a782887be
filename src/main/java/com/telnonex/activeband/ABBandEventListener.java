package com.telnonex.activeband;

/**
 * Receives the events of bands, the synchronizer and the wireless device finder.
 */
public interface ABBandEventListener
{
	public void bandEvent(ABBandEvent bandEvent);
}
