/*
 * Watches for a wired headset with a microphone and searches its audio input for a pilot tone,
 * reporting plug, unplug and detection to a listener. setContext registers a headset-plug
 * receiver. cancel marks the object running, subscribes to plug events and reports a headset
 * already present; start unsubscribes, releases audio and stops. isRunning performs a blocking
 * search: it takes audio focus, then starts a recorder per setting index, or only the fixed one
 * when settings are enabled. Each RecordingThread feeds chunks to processBuffer and wakes the
 * searcher through lock when done, until a tone is detected or the indices run out. Recorder,
 * focus and idle state are returned together through releaseAudio.
 */
package com.telnonex.modem;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import galmerio.EventCode;
import galmerio.EventListener;
import galmerio.Listener;
import galmerio.SyncController;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class HeadsetAudioRecorder implements AudioManager.OnAudioFocusChangeListener, HeadsetStateListener, SyncController {
	
	private static HeadsetAudioRecorder instance = null;
	
	private final PilotToneDetector detector = new PilotToneDetector();

	private AudioManager audioManager;
	private Context context;
	
	private HeadsetPlugReceiver headsetReceiver;
	
	private FileOutputStream outputStream;
	
	private static float gain = 1;
	private static double threshold = 0.93;
	
	/**
	 * Pause in milliseconds before requesting focus in isRunning and before each recorder start.
	 */
	private long delay = 1000;

	private long lastTime;
	
	private boolean recording;
	boolean headsetPlugged;
	/**
	 * Set by processBuffer on a tone match and cleared on each plug change and search start;
	 * RecordingThread stops reading once it is true.
	 */
	boolean detected;
	/**
	 * Set when recording cannot start or a read fails; it ends the RecordingThread loop.
	 */
	boolean recordError;
	
	private boolean running;
	/**
	 * searching asks isRunning for a new pass and is set by a plug-in; idle is true while this
	 * object holds no recorder or focus.
	 */
	private boolean searching = true;
	private boolean idle = true;
	private boolean stopRequested;
	private boolean focusLost;
	
	private long recordStart;
	
	/**
	 * Remembers a cancel made before any audio manager existed so setContext can replay it.
	 */
	private boolean pendingStart;
	/**
	 * Timestamp of the last accepted plug change, used to debounce onHeadsetState.
	 */
	private long lastChange = System.currentTimeMillis();
	
	/**
	 * Reallocated by each startRecorder, filled by RecordingThread and flipped in place by
	 * processBuffer.
	 */
	ByteBuffer buffer;	
	private static int frameSize = 735 * 2;
	
	AudioRecord audioRecord;

	/**
	 * Monitor the searching thread waits on in isRunning; RecordingThread, start,
	 * onAudioFocusChange and a failed recorder start notify it.
	 */
	final Object lock = new Object();
	Listener callback;
	
	private HeadsetAudioRecorder() {
	}
	
	public static HeadsetAudioRecorder getInstance() {
		if(instance == null) {
			instance = new HeadsetAudioRecorder();
		}
		return instance;
	}
	
	void onBuffer(ByteBuffer b) {
	}
	
	/**
	 * Expects the buffer position at the end of the bytes just read, so flip exposes exactly those
	 * bytes from zero.
	 */
	void processBuffer(int adjustedByteCount) {
		if(running) {
			if(headsetPlugged) {
				buffer.flip();

				ShortBuffer shorts = buffer.asShortBuffer();
				// Shifting by one turns bytes into 16-bit samples, e.g. 24576 bytes give 12288
				// samples; the short view inherits the buffer's native order.
				boolean match = feedDetector(shorts, (adjustedByteCount >> 1));
	
				if(match) {					
					// An EventListener gets a one-element audioModem event list; other listener
					// types learn of a match only through detected.
					if(callback instanceof EventListener) {
						ArrayList<EventCode> events = new ArrayList<EventCode>(1);
						events.add(EventCode.audioModem);
						((EventListener)callback).onEvents(events);
					}
					
					detected = true;
				}
			}
		}
	}
	
	final synchronized void releaseAudio() {
		/* Don't recurse */
		focusChanging = true;
			
		AudioFocusManager.getInstance().releaseRecorder(3);
		audioRecord = null;
		
		AudioFocusManager.getInstance().releaseFocus(this, 3);

		// Setting idle lets the next isRunning call start a fresh search.
		idle = true;
		
		focusChanging = false;
	}

	public synchronized void setContext(Context context) {
		this.audioManager = null;
		this.audioManager = context != null ? (AudioManager)context.getSystemService(Context.AUDIO_SERVICE) : null;
						
		// this.context still holds the previous context here, so the old receiver is unregistered
		// from the context it was registered with.
		if(headsetReceiver != null) {
			this.context.unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		
		if(context != null) {			
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			headsetReceiver = new HeadsetPlugReceiver();
			context.registerReceiver(headsetReceiver, filter);
		}
		
		this.context = context;
		
		// A cancel attempted without an audio manager is retried now; with a null context it
		// simply sets pendingStart again.
		if(pendingStart) {
			pendingStart = false;
			cancel();
		}
	}
	
	@Override
	public void setListener(Listener listener) {
		this.callback = listener;
	}
	
	@Override
	public synchronized void cancel() {
		// running gates processBuffer, feedDetector, startRecorder and the search in isRunning.
		this.running = true;
		HeadsetPlugReceiver.register(this);

		if(audioManager != null) {
			// Only a headset already plugged in is reported here; later changes arrive through
			// onHeadsetState.
			if(audioManager.isWiredHeadsetOn()) {
				headsetPlugged = true;
				detected = false;
				searching = true;
				lastTime = System.currentTimeMillis();

				if(callback != null) {

					if(callback instanceof EventListener) {
						((EventListener)callback).onEvent(EventCode.audioModem);
					} 
					else {
						callback.onSuccess();
					}
				}

			}
		} 
		else {
			pendingStart = true;
		}
	}

	@Override
	public void start() {

		/* Tell the thread to relinquish its lock and die */
		HeadsetPlugReceiver.unregister(this);
		
		// Release runs only when audio may be held; releaseAudio is synchronized, so it serializes
		// with a recording thread's own release.
		if(!idle) {
			/* If other thread still has audio it should have locked it then this call will go ok.
			 * If have already released its locks and reference to audio it too will return ok.
			 */
			releaseAudio();
		}
		
		// Wakes a search blocked in isRunning so it can finish.
		synchronized(lock) {
			lock.notify();
		}
		
		running = false;
	}
	
	@Override
	public boolean isRunning() {
		boolean result = false;

		// A new pass starts only when a search is requested and no audio is held; otherwise the
		// last result returns at once without blocking.
		if(searching && idle) {
			detected = false;
			searching = false;

			if(running) {
				if(headsetPlugged) {
					try {
						// The caller blocks for delay ms here, and the whole pass can take seconds
						// per setting index.
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						;
					}

					/* If other side has it, then flushed dies, and lock will cause us to wait, and we get it back */
					if(AudioFocusManager.getInstance().requestFocus(this, 3)) {
						idle = false;
						recordError = false;
						focusLost = false;
						stopRequested = false;

						ModemSettings settings = ModemSettings.getInstance();				
						double start = ((double)System.currentTimeMillis()) / 1000d;

						// Each index gets one recording of up to 9 s, and the wait below allows 11
						// s for that thread, a focus loss, a start error or start to wake it. The
						// inner loop tries further indices only in auto mode while plugged and
						// undetected; e.g. with three indices and no tone it makes three attempts.
						// The outer loop repeats the sweep if a plug-in set searching meanwhile.
						int index;					
						do {
							searching = false;
							index = 0;

							do {
								/* If version is auto, set to the index */
								if(!settings.isEnabled()) {
									settings.setIndex(index);
								}						

								startRecorder(settings.getIndex());

								synchronized(lock) {
									try {
										lock.wait(11000);
									} catch (InterruptedException e) {
										;
									}
								}

								index++;											
							} while(headsetPlugged && !detected && !settings.isEnabled() && (index < settings.getIndexCount()));						
						} while(searching);

						// An unplug during the search voids any detection.
						if(!headsetPlugged) {
							detected = false;
						}

						result = headsetPlugged && detected;					
					}
				}				
			}
		}
		else {
			result = headsetPlugged && detected;
		}

		return result;
	}
	
	private volatile boolean focusChanging;
	
	@Override
	public void onAudioFocusChange(int focusChange) {		
		// Every kind of loss counts as lost focus; gains need no action.
		switch(focusChange) {			
		case AudioManager.AUDIOFOCUS_LOSS:			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:		
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			
			// Losses caused by this object's own releaseAudio are ignored through focusChanging.
			if(!focusChanging) {				
				synchronized (lock) {
					focusLost = true;
					lock.notify();
				}
			}
			
			break;
					
		case AudioManager.AUDIOFOCUS_GAIN:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			break;				
		}
	}
		
	@Override
	public void onHeadsetState(boolean plugged) {
		long now = System.currentTimeMillis();
		
		/* Ignore a repeated state reported within 50 ms of the previous one */
		if(plugged != headsetPlugged || (now - lastChange) >= 50) {			
			lastChange = now;
			headsetPlugged = plugged;			
			detected = false;
			
			/* Init search flag so we will stick around */
			if(!plugged) {
				searching = false;
			}
			else {
				searching = true;
			}
			
			if(callback != null) {
				// Listener calls run on a new thread so the broadcast receiver does not wait on
				// them.
				new StateNotifyThread(this, plugged).start();
			}
		}
	}
	
	private boolean feedDetector(ShortBuffer buf, int sampleCount) {
		if(!running) {
			return false;
		} else {
			return detector.isPilotTone(buf, sampleCount);
		}		
	}

	private void startRecorder(final int version) {
		if(running) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				;
			}

			// Error codes fall back to 24576 bytes and smaller minimums are raised to it, e.g.
			// 3584 becomes 24576.
			int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if(minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
				minBufferSize = 24576;
			}

			if(minBufferSize < 24576) {
				minBufferSize = 24576;
			}

			buffer = ByteBuffer.wrap(new byte[minBufferSize]);
			buffer.order(ByteOrder.nativeOrder());

			// Recorder id 3 matches the focus id, so this object re-acquires its own recorder
			// without waiting.
			audioRecord = AudioFocusManager.getInstance().acquireRecorder(version, 3, minBufferSize);

			// Polls every 10 ms, up to 500 times (about 5 s), while the recorder reports state 0,
			// uninitialized.
			int waitCount = 500;
			while(audioRecord.getState() == 0 && waitCount-- > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					;
				}
			}

			try {
				audioRecord.startRecording();
			}
			catch(IllegalStateException e) {
				/* If cannot start, end */
				releaseAudio();
				synchronized(lock) {
					recordError = true;
					lock.notify();
				}
				return;
			}

			recordStart = System.currentTimeMillis();
			recording = true;
			// The chunk size equals the whole buffer, so each pass fills the buffer before
			// analysis.
			new RecordingThread(this, minBufferSize).start();
		}
	}
}
