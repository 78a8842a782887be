/*
 * Plays encoded modem bursts through an AudioTrack from a consumer thread. startTransmission seeds
 * the consumer with a pool buffer, which process writes and re-deposits so the track keeps
 * receiving data. transmit encodes a payload into the shared outputBuffer, queues it, arms a
 * timeout and has process set a playback marker at the end of that data. The marker reports
 * success and the timer reports failure, with markerLock letting only the first of them report.
 * stopTransmission blocks until process releases the track, and startTransmission waits for such a
 * stop to finish. setListener and startTransmission must precede transmit.
 */
package com.telnonex.modem;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class ModemTransmitter extends ConsumerThread implements AudioTrack.OnPlaybackPositionUpdateListener
{
    private static final Logger log = Logger.forClass(ModemTransmitter.class);

    static final ModemTypes.ModeAlias defaultMode = ModemTypes.ModeAlias.MODE_2_ARY_OOK_1470;

    // ==========================================================================================
    // Helper Classes
    // ==========================================================================================

    private class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // This flag is checked and cleared under markerLock both here and in onMarkerReached, so
            // only the first of timeout or marker reports; the later one finds it false and stays silent.
            boolean expired;
            synchronized (markerLock)
            {
                expired = awaitingMarker;
                awaitingMarker = false;
            }
            if (expired)
            {
                listener.report(ModemTypes.ErrorCode.TX_TIMEOUT, "MODEM TX FAIL: TIMEOUT");
            }
        }

    }

    // ==========================================================================================
    // Data
    // ==========================================================================================

	// startup vars
	private boolean enabled;

	private boolean ready;

	private BufferPool toneSource;

	/**
	 * Replaced by each transmit and cancelled by reportSuccess and stopTransmission, so at most
	 * one timeout is pending.
	 */
	private TimerTask timeoutTask;
	private final Timer timer;

	private AudioTrack audioTrack;
	/**
	 * Minimum byte size for a 44100 Hz mono 16-bit track; process also uses it as the least offset
	 * for the end-of-burst marker.
	 */
	private final int minBufferSize;

	private double startTimeSeconds;

	private final SymbolEncoder encoder;

	private ModemTxListener listener;

	// mode vars
	private boolean dualBlock;
	private int samplesPerFrame;
	private int channelCount;
	/**
	 * Filled by applyMode; entries beyond the mode's block count stay zero.
	 */
	private final int[] blockSizes = new int[8];
	private int secondBlockSize;

	/**
	 * One buffer reused by every transmit; recycleBuffer does not re-deposit it, so each encoded
	 * burst plays once.
	 */
	private final ByteBuffer outputBuffer;
	private boolean running;
	private final Object stateLock = new Object();
	private final Object doneLock = new Object();
	private volatile boolean stopping = false;
	/**
	 * True from the moment transmit queues a burst until the marker or the timeout claims it under
	 * markerLock.
	 */
	private boolean awaitingMarker;
	private int markerPosition;
	private final Object markerLock = new Object();

    // ==========================================================================================
    // Public API
    // ==========================================================================================

	ModemTransmitter()
	{
		super(false, 16, null);

		this.encoder = new SymbolEncoder();
		this.applyMode(defaultMode);
		this.enabled = false;
		this.ready = false;

		this.encoder.configure(1470, 4410, false, false);
		// With 44100/1470 = 30 samples per bit, 256 bytes and 10 preamble words need (2560 + 200 +
		// 10) × 30 × 2 = 166200 bytes, the size given to outputBuffer.
		int maxBuffer = this.encoder.computeSampleCount(256, 10);
		this.timer = new Timer();
		this.minBufferSize = AudioTrack.getMinBufferSize(
			44100,
			AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		this.outputBuffer = ByteBuffer.wrap(new byte[maxBuffer]);
		// The encoder's putShort calls then write 16-bit samples in the platform's byte order.
		this.outputBuffer.order(ByteOrder.nativeOrder());
	}

	void recycleBuffer(ByteBuffer buffer)
	{
		// Does nothing once running is false, which ends the buffer cycle after a stop.
		if (this.running)
		{
			buffer.clear();
			// clear then position(limit) marks the whole capacity as data, because process writes
			// array bytes 0 up to position.
			buffer.position(buffer.limit());
			
			if (buffer != this.outputBuffer)
			{
				deposit(buffer);
			}
		}
	}

	void startTransmission()
	{
		// A call made while a stop is still in progress waits for it and then restarts.
		if (!this.running || this.stopping)
		{
			// wait for a pending stop to finish
			synchronized(this.stateLock)
			{
				if (this.stopping)
				{
					try
					{
						stateLock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			this.toneSource = new BufferPool(1, 882);
		
			// running is set before seeding, since recycleBuffer ignores buffers while it is
			// false.
			this.running = true;
			this.awaitingMarker = false;
			for (int i = 0; i < 1; i++)
			{
				this.recycleBuffer(this.toneSource.take());
			}
		}
	}
	
	/**
	 * Sets stopping, then waits on doneLock while the track is held, until process releases it,
	 * before clearing the per-transmission state.
	 */
	void stopTransmission()
	{
		synchronized (this.stateLock)
		{
			this.stopping = true;
		}

		// Cancelling here prevents a timeout report after the stop.
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
			timeoutTask = null;
		}
		
		if (this.running)
		{
			// wait for the modem thread to release the AudioTrack; it runs on until it has
			synchronized (this.doneLock)
			{
				try
				{
					// process sets audioTrack to null through releaseTrack before notifying, so
					// this loop ends only once the track has been released.
					while (this.audioTrack != null)
						this.doneLock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			this.running = false;
		}

		this.awaitingMarker = false;
		this.markerPosition = 0;
		this.audioTrack = null;

		synchronized (this.stateLock)
		{
			this.stopping = false;
			// Wakes a startTransmission that is waiting for this stop to finish.
			this.stateLock.notify();
		}
	}

	private void releaseTrack()
	{
		if (this.audioTrack != null)
		{
			// Uses the same id 7 that process passes to acquirePlayer.
			AudioFocusManager.getInstance().releasePlayer(7);
			this.audioTrack = null;
		}
	}

	void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	void applyMode(ModemTypes.ModeAlias mode)
	{
		// All eight entries are zeroed first; an unlisted mode code changes nothing else, so the
		// previous mode's other fields remain.
		for (int i = 0; i < 8; i++)
		{
			this.blockSizes[i] = 0;
		}

		switch (mode.getCode())
		{
		case 0:
			this.dualBlock = false;
			this.channelCount = 2;
			this.samplesPerFrame = 1470;
			this.blockSizes[0] = 7350;
			this.blockSizes[1] = 4410;
			break;

		case 1:
			this.dualBlock = false;
			this.channelCount = 2;
			this.samplesPerFrame = 2940;
			this.blockSizes[0] = 11760;
			this.blockSizes[1] = 5880;
			break;

		case 2:
			this.dualBlock = false;
			this.channelCount = 2;
			this.samplesPerFrame = 4410;
			this.blockSizes[0] = 13230;
			this.blockSizes[1] = 8820;
			break;

		case 32:
			this.dualBlock = false;
			this.channelCount = 4;
			this.samplesPerFrame = 2940;
			this.blockSizes[0] = 11760;
			this.blockSizes[1] = 8820;
			this.blockSizes[2] = 5880;
			this.blockSizes[3] = 2940;
			break;

		case 33:
			this.dualBlock = true;
			this.channelCount = 2;
			this.samplesPerFrame = 1470;
			// Dual-block mode records its size in secondBlockSize and leaves blockSizes all zero.
			this.secondBlockSize = 4410;
			break;
		}

	}

	void transmit(byte[] samples, int count, int preambleLength, double timeOutSeconds)
	{
		if (running)
		{
			startTimeSeconds = nowSeconds();
			encoder.setOutput(outputBuffer);
			// The encoder advances outputBuffer's position to the encoded byte count, and process
			// writes exactly that many bytes.
			encoder.encode(samples, count, preambleLength);
			if (timeoutTask != null)
			{
				timeoutTask.cancel();
			}
			timeoutTask = new TimeoutTask();
			try
			{
				// Seconds become milliseconds, so 2.5 schedules the timeout after 2500 ms.
				timer.schedule(timeoutTask, (long) (1000d * timeOutSeconds));
			}
			catch (IllegalStateException e)
			{
				// the timer has been cancelled
			}
			// Set before the buffer is queued, so a marker from this burst finds the flag already
			// set.
			awaitingMarker = true;
			deposit(outputBuffer);
			// Called as soon as the burst is queued, before it has played; the outcome arrives
			// later through report.
			listener.onFinished();
		}
	}

	@Override
	protected void process(Object item, int fairness)
	{
		if (running)
		{
			// The track is acquired on first use and again after a failed play has released it.
			if (audioTrack == null)
			{
				// acquire the output track
				audioTrack = AudioFocusManager.getInstance().acquirePlayer(
					this,
					7,
					minBufferSize);
			}
			if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			{
				try
				{
					// Polls up to 500 times at 10 ms, about 5 seconds, for the track to leave
					// STATE_UNINITIALIZED before play is called.
					int limit = 500;
					while (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED && limit-- > 0)
					{
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
						}
					}
					audioTrack.play();
				}
				catch (IllegalStateException e)
				{
					// A failed play releases the track and requeues this item, so it acquires a new
					// one; during a stop it wakes stopTransmission instead.
					releaseTrack();
					if (stopping)
					{
						synchronized (doneLock)
						{
							doneLock.notify();
						}
						return;
					}
					recycleBuffer((ByteBuffer) item);
					return;
				}
				catch (NullPointerException e)
				{
					// The item is dropped and not re-queued.
					return;
				}
			} // STARTING

			ByteBuffer buffer = (ByteBuffer) item;
			int bufferSize = buffer.position();
			// Short bursts use minBufferSize as the marker offset instead: a 2000-byte burst with
			// a 7056-byte minimum puts the marker 3528 frames past the start.
			if (buffer == outputBuffer && minBufferSize > bufferSize)
			{
				bufferSize = minBufferSize;
			}
			try
			{
				// The head position is read before writing, so the marker counts from where
				// playback stood when the burst was queued.
				final int startPos = audioTrack.getPlaybackHeadPosition();
				audioTrack.write(buffer.array(), 0, buffer.position());
				if (!stopping && buffer == outputBuffer)
				{
					// Bytes divided by 2 give 16-bit mono frames: a 166200-byte burst puts the
					// marker 83100 frames past startPos.
					markerPosition = startPos + (bufferSize >> 1);
					audioTrack.setNotificationMarkerPosition(markerPosition);
				}
			}
			catch (IllegalStateException e)
			{
				if (stopping)
				{
					releaseTrack();
					synchronized (doneLock)
					{
						doneLock.notify();
					}
					return;
				}
				// Outside a stop a failed write re-queues the buffer.
				recycleBuffer(buffer);
				return;
			}
			catch (NullPointerException e)
			{
				if (stopping)
				{
					releaseTrack();
					synchronized (doneLock)
					{
						doneLock.notify();
					}
					return;
				}
				recycleBuffer(buffer);
				return;
			}
			catch (Throwable e)
			{
				// Other errors propagate unless a stop is in progress.
				if (!stopping)
				{
					throw e;
				}
				releaseTrack();
				synchronized (doneLock)
				{
					doneLock.notify();
				}
				return;
			}

			// The release happens on the consumer thread after a write, and it wakes the
			// stopTransmission waiting on doneLock.
			if (stopping)
			{
				releaseTrack();
				synchronized (doneLock)
				{
					doneLock.notify();
				}
				return;
			}

			// Re-queues the buffer so the track keeps receiving data.
			recycleBuffer(buffer);
		} // RUNNING
	} // PROCESS BUFFER

	@Override
	public void onMarkerReached(AudioTrack track)
	{
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && awaitingMarker)
		{
			int pos = track.getPlaybackHeadPosition();
			// Callbacks that arrive before the head has reached this burst's marker are ignored.
			if (pos >= markerPosition)
			{
				boolean claimed;
				synchronized (markerLock)
				{
					claimed = awaitingMarker;
					awaitingMarker = false;
				}
				if (claimed)
				{
					reportSuccess();
				}
			}
		}
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
	}

	void reportSuccess()
	{
		awaitingMarker = false;
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
		}
		timeoutTask = null;
		listener.report(ModemTypes.ErrorCode.NOERR, "MODEM TX: SUCCESS");
	}

	private double nowSeconds()
	{
		return System.currentTimeMillis() / 1000.0;
	}

	// ==========================================================================================
	// Setup Methods
	// ==========================================================================================

	void setListener(ModemTxListener listener)
	{
		this.listener = listener;
	}
}
