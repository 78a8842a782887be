/*
 * Polls the music stream volume every 50 ms on its own thread. Once the volume falls below the
 * session's threshold, it sets volumeDropped and ends the loop.
 */
package com.telnonex.modem;

import android.media.AudioManager;
import android.os.SystemClock;

class VolumeWatcher implements Runnable
{
	final ModemAudioSession session;

	VolumeWatcher(ModemAudioSession session)
	{
		this.session = session;
	}

	@Override
	public void run()
	{
		while (session.volumeWatching)
		{
			SystemClock.sleep(50);
			if (ModemAudioSession.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < session.volumeThreshold)
			{
				session.volumeDropped = true;
				session.volumeWatching = false;
			}
		}
	}
}
