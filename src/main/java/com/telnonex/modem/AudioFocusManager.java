/*
 * Process-wide arbiter for audio focus, one recorder and one player, each tracked by an integer
 * holder id where 0 means free. A caller whose id differs from the current holder waits up to
 * three seconds on that resource's lock for a release, then gives up; the same id re-acquires
 * without waiting. Acquiring a recorder or player frees any previous native object and builds a
 * new mono 16-bit 44100 Hz one. Releasing stops and frees it, resets the holder and wakes waiters.
 * Gaining focus also solos the music stream, and releasing focus lifts the solo.
 */
package com.telnonex.modem;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.telnonex.support.AppContext;

class AudioFocusManager {

	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static AudioFocusManager instance = null;
	
	private final AudioManager audioManager;
	
	private AudioRecord recorder;
	private AudioTrack player;
	
	private static final Object focusLock = new Object();
	/**
	 * The static locks serve only as wait/notify monitors; the holder fields are volatile so the
	 * unsynchronized checks see updates from other threads.
	 */
	private volatile int focusHolder = 0;

	private static final Object recorderLock = new Object();
	private volatile int recorderHolder = 0;

	private static final Object playerLock = new Object();
	private volatile int playerHolder = 0;
	
	private AudioFocusManager() {
		// The audio manager is resolved once here, so the app context must be set before the first
		// getInstance call.
		this.audioManager = AppContext.getContext() != null ? (AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE) : null;
	}
		
	static synchronized AudioFocusManager getInstance() {
		if(instance == null) {
			instance = new AudioFocusManager();
		}
		return instance;
	}
	
	boolean requestFocus(AudioManager.OnAudioFocusChangeListener object, int id) {
		boolean result = false;

		// Only a different holder blocks; a free slot or the same id goes straight to the request.
		if(focusHolder != 0 && focusHolder != id) {
			System.out.println("AC: WARNING: We are requesting audio focus while it is still held by another: " + focusHolder);

			synchronized(focusLock) {
				try {
					// The holder is re-checked inside the lock so a release after the outer check
					// does not cost the full timeout; notifyAll in releaseFocus ends the wait
					// early.
					if(focusHolder != 0) focusLock.wait(3000);
				}
				catch(InterruptedException e) {}
			}

			// If focus is still held after the wait, whether by timeout or interrupt, the request
			// fails without touching focus.
			if(focusHolder != 0) {
				System.out.println("AC: WARNING: Focus was not returned before it timed out");
				return result;
			}
		}

		System.out.println("AC: getting audio focus");
		// Id 3 asks for transient focus; every other id asks for permanent focus.
		int flags = (id == 3 ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
		if(audioManager.requestAudioFocus(object, AudioManager.STREAM_MUSIC, flags) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			System.out.println("AC: getAudioFocus succeeded");
			// Solo is applied only when focus changes hands, so a holder that re-requests focus
			// does not solo the stream again.
			if(focusHolder != id) {
				audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
			}
			focusHolder = id;
			result = true;
		}
		else {
			System.out.println("AC: getAudioFocus failed");
		}
		
		return result;
	}

	boolean releaseFocus(AudioManager.OnAudioFocusChangeListener object, int id) {
		boolean result = false;
		
		// Only the current holder's id releases; with no holder or another holder the call just
		// logs and returns false.
		if(focusHolder == 0) {
			System.out.println("AC: release audio focus called when no focus held. Called by: " + describeCaller(id));
		}
		
		else if(focusHolder != id) {
			System.out.println("AC: release audio focus not called by focus holder. Called by: " + describeCaller(id));
		}
		
		else {
			System.out.println("AC: releasing audio focus");
			// Solo is lifted before abandoning, even if the abandon then fails and the holder
			// stays set.
			audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
			if(audioManager.abandonAudioFocus(object) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				System.out.println("AC: releaseAudioFocus succeeded");
				result = true;
				// The holder is cleared before notifying so woken waiters see the slot free.
				focusHolder = 0;
				synchronized(focusLock) {
					focusLock.notifyAll();
				}
			}
			else {
				System.out.println("AC: releaseAudioFocus failed");
			}
		}
		
		return result;
	}

	/**
	 * Returns null when another holder keeps the recorder past the timeout or when construction
	 * throws; a returned recorder may still be uninitialized, so callers check its state.
	 */
	AudioRecord acquireRecorder(int audioSource, int id, int bufferSize) {
		/* If the holder is not the same don't use the recorder */
		if(recorderHolder != 0 && recorderHolder != id) {
			System.out.println("AC: WARNING: We are requesting audio recorder while it is still held by another: " + recorderHolder);
			synchronized(recorderLock) {
				try {
					if(recorderHolder != 0) recorderLock.wait(3000);
				}
				catch(InterruptedException e) {}
			}

			if(recorderHolder != 0) {
				System.out.println("AC: WARNING: Recorder was not returned before it timed out");
				return null;
			}
		}
			
		try {
			if(recorder != null) {
				// Any earlier recorder is freed before a new one is built, so at most one native
				// recorder exists at a time.
				recorder.release();
				recorder = null;
			}
			recorder = new AudioRecord(audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		catch(Exception e) {
		}


		if(recorder != null) {
			System.out.println("AC: getAudioRecorder succeeded");
			recorderHolder = id;
		}
		else {
			System.out.println("AC: getAudioRecorder failed");
		}

		return recorder;
	}

	void releaseRecorder(int id) {
		/* If not holder, don't release */
		if(recorderHolder == 0 || recorder == null) {
			System.out.println("AC: return audio recorder called when no focus held. Called by: " + describeCaller(id));
			return;
		}

		if(recorderHolder != id) {
			System.out.println("AC: return audio recorder not called by focus holder. Called by: " + describeCaller(id));
			return;
		}

		System.out.println("AC: releasing audio recorder");
		try {
			System.out.println("AC: Disposing AQ...");
			// stop throws IllegalStateException if recording never started; that is ignored so
			// release still happens.
			recorder.stop();
		}
		catch(IllegalStateException e) {
			System.out.println("AC: dispose EXCEPTION ignoring ...");
		}

		System.out.println("AC: disposing AQ...stopped");
		recorder.release();
		recorder = null;
		// The holder is cleared before notifyAll so a thread waiting in acquireRecorder wakes to a
		// free slot.
		recorderHolder = 0;
		synchronized(recorderLock) {
			recorderLock.notifyAll();
		}

		System.out.println("AC: releasing audio recorder done");
	}

	/**
	 * Mirrors acquireRecorder for a streaming track on the music stream; effect id 0 with send
	 * level 0 detaches any auxiliary effect, and the caller's position listener is attached.
	 */
	AudioTrack acquirePlayer(AudioTrack.OnPlaybackPositionUpdateListener positionListener, int id, int bufferSize) {
		/* If the holder is not the same don't use the player */
		if(playerHolder != 0 && playerHolder != id) {
			System.out.println("AC: WARNING: We are requesting audio player while it is still held by another: " + playerHolder);
			synchronized(playerLock) {
				try {
					if(playerHolder != 0) playerLock.wait(3000);
				}
				catch(InterruptedException e) {}
			}
			if(playerHolder != 0) {
				System.out.println("AC: WARNING: Player was not returned before it timed out");
				return null;
			}
		}

		try {
			if(player != null) {
				player.release();
				player = null;
			}
			player = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			player.attachAuxEffect(0);
			player.setAuxEffectSendLevel(0);
			player.setPlaybackPositionUpdateListener(positionListener);
		}
		catch(Exception e) {
		}


		if(player != null) {
			System.out.println("AC: getAudioPlayer succeeded");
			playerHolder = id;
		}
		else {
			System.out.println("AC: getAudioPlayer failed");
		}

		return player;
	}

	void releasePlayer(int id) {
		/* If not holder, don't release */
		if(playerHolder == 0 || player == null) {
			System.out.println("AC: return audio player called when no focus held. Called by: " + describeCaller(id));
			return;
		}

		if(playerHolder != id) {
			System.out.println("AC: return audio player not called by focus holder. Called by: " + describeCaller(id));
			return;
		}

		System.out.println("AC: releasing audio player");
		try {
			// The listener is detached first so no position callbacks arrive during teardown;
			// pause and flush discard queued data before stop.
			player.setPlaybackPositionUpdateListener(null);
			player.pause();
			player.flush();
			player.stop();
		}
		catch(IllegalStateException e) {
			System.out.println("AC: dispose EXCEPTION ignoring...");
		}

		System.out.println("AC: disposing AQ stopped...");
		player.release();
		player = null;
		playerHolder =  0;
		synchronized(playerLock) {
			playerLock.notifyAll();
		}

		System.out.println("AC: releasing audio player done");
	}

	/**
	 * Maps holder ids to labels for the log messages; any unlisted id prints NO_NAME.
	 */
	private String describeCaller(int id) {
		String caller = "NO_NAME";
		switch (id) {
			case 0:
				caller = "NONE";
				break;
			case 3:
				caller = "ABD";
				break;
			case 7:
				caller = "SYNC";
				break;
		}

		return caller;
	}

}
