package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABResult;

/**
 * Progress and results of a sync or band reset run by the ABSynchronizer.
 */
public interface ABSynchronizerListener
{
	public void syncProgressAsFloat(double percentDone);

	public void syncConnectedDeviceInfo(ABDeviceInfo deviceInfo);

	public void syncCompleted(ABResult result);

	public void syncBandResetCompleted(ABResult result);

	/**
	 * The audio session of the headphone-jack modem changed state (interrupted, resumed...).
	 */
	public void audioSessionInterrupt(int code);

	/**
	 * Something was plugged into the headphone jack that may be a band.
	 */
	public void maybeBandConnected();
}
