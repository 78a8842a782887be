package com.telnonex.bandito;

import com.telnonex.synchromesh.ResultCode;

/**
 * Flashes the image that BandDevice.sendCommand handed to the band session, then reports the
 * download complete. A failed flash leaves the result to the session's own reporting.
 */
class FirmwareDownloadThread extends Thread
{
	final BandDevice device;

	FirmwareDownloadThread(BandDevice device)
	{
		this.device = device;
	}

	@Override
	public void run()
	{
		if (device.bandSession.requestSyncNow() == ResultCode.NOERR)
		{
			device.onFirmwareDownloadComplete();
		}
	}
}
