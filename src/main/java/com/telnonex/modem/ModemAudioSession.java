/*
 * Runs one shared audio session in which modemSender, a ModemReceiver, and audioRecorder, a
 * ModemTransmitter, report back through this object's callbacks. startSession waits out any
 * stopSession in progress. handleState then checks focus, permission and the wired route, starts
 * the transmitter, sets the music volume to the configured level and opens the receiver. sendAudio
 * arms the receiver with control data and transmits, while onError, report and onFinished
 * coordinate the acknowledgement wait and accumulate timing totals. A VolumeWatcher thread shares
 * volumeThreshold, volumeWatching and volumeDropped, and setAppContext must run before a session
 * starts.
 */
package com.telnonex.modem;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * <p/>
 * ModemAudioSession
 * ----------
 * The ModemAudioSession works in conjunction with the ModemReceiver and ModemTransmitter to provide
 * Audio recording and playback services.
 */
public class ModemAudioSession implements AudioManager.OnAudioFocusChangeListener, HeadsetStateListener, ErrorListener, ModemTxListener
{
    private static final com.telnonex.support.Logger logger = com.telnonex.support.Logger.forClass(ModemAudioSession.class);

    /**
     * Static so VolumeWatcher can read it; null until setAppContext gets a non-null context.
     */
    static AudioManager audioManager;
    private final ModemTypes.ModemMode modulationMode;


    /**
     * stopping is true while stopSession runs, and startSession waits on stopLock until it ends.
     */
    private final Object stopLock = new Object();
    private boolean stopping = false;

    static class SessionState
    {
        private final String label;
        private final int code;
        private SessionState(String label, int code)
        {
            this.label = label;
            this.code = code;
        }

        @Override
        public String toString()
        {
            return this.label;
        }

        public int getCode() { return this.code; }

        /**
         * handleState switches on these codes, and only START has a branch.
         */
        static final SessionState START = new SessionState("STRT", 19201820);
        static final SessionState STOP = new SessionState("STOP", 19201516);
    }

	private final ModemReceiver modemSender;
    private final ModemTransmitter audioRecorder = new ModemTransmitter();
	private int savedVolume;
	private boolean volumeSaved;
	/**
	 * Read and written by the VolumeWatcher thread. volumeThreshold is the level below which a
	 * drop is flagged, and volumeDropped makes sendAudio return SYSTEM_VOLUME_OVERRIDE.
	 */
	int volumeThreshold;
	boolean volumeWatching, volumeDropped;
	private boolean headsetMode;
	private boolean headsetStable, started, interrupted;
    private boolean resumeOnFocus;
    /**
     * Set by sendAudio and cleared by report() or stopSession; onError waits on ackLock while it
     * is set.
     */
    private boolean awaitingAck;
    private boolean sending;

    private byte[] pendingAudio;
    private int pendingLength;
	private double pendingSeconds;

    private ModemEventListener eventListener;
    private SessionState sessionState;
    private final Object ackLock = new Object();
	/**
	 * Seconds from currentTimeSeconds, used for the timing totals in onError.
	 */
	private double lastFocusTime, sendStart, finishedAt, errorTime, baseline;

	private int successCount;
	private double totalLatency, totalWait, maxLatency;
    private static ModemAudioSession instance;

    /**
     * Must run before startSession: handleState uses appContext for the permission check and
     * audioManager for route and volume.
     */
    public static void setAppContext(Context context)
    {
        appContext = context;
        audioManager = context != null ? (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE) : null;
    }
    private static Context appContext;

    /**
     * Creates the instance on first call; the constructor reads ModemSettings and needs no
     * context.
     */
    public static ModemAudioSession getInstance()
    {
        if(instance == null)
            instance = new ModemAudioSession();

        return instance;
    }

    public void setEventListener(ModemEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

	/**
	 * Teardown runs in this order: flags cleared, transmitter and receiver stopped, saved volume
	 * restored, focus released. Clearing volumeWatching lets the watcher thread exit after its
	 * next 50 ms sleep. Clearing headsetStable makes a start in progress give up after its
	 * one-second pause.
	 */
	public void stopSession()
	{

        synchronized (stopLock)
        {
            stopping = true;
        }

        volumeThreshold = 0;
        volumeWatching = false;
        volumeDropped = false;
        started = false;
        awaitingAck = false;
        interrupted = false;
        lastFocusTime = 0;
        sessionState = SessionState.STOP;
        headsetStable = false;
        if (audioRecorder != null)
            audioRecorder.stopTransmission();
        if (modemSender != null)
            modemSender.stopRecording();
        restoreVolume();
        volumeSaved = false;

        AudioFocusManager.getInstance().releaseFocus(this, 7);
        synchronized (stopLock)
        {
            stopping = false;
            // Wakes a startSession waiting for this stop to finish.
            stopLock.notify();
        }
    }

    /**
     * The transmitter gets a fixed mode and this object as listener; the receiver's buffer count,
     * buffer size and mode come from ModemSettings.
     */
    private ModemAudioSession()
	{
		sessionState = SessionState.STOP;
		audioRecorder.setListener(this);
        audioRecorder.applyMode(ModemTypes.ModeAlias.MODE_2_ARY_OOK_1470);
        audioRecorder.setEnabled(true);
        ModemSettings modemSettings = ModemSettings.getInstance();
        modulationMode = ModemTypes.ModemMode.MODE_UNKNOWN;
        modemSender = new ModemReceiver(modemSettings.bufferCount, modemSettings.bufferSize);
		modemSender.setMode(modemSettings.getEffectiveMode());
		modemSender.setListener(this);
    }

    /**
     * Does nothing until handleState has saved a volume, and writes only when the current level
     * differs.
     */
    private void restoreVolume()
    {
        if (!volumeSaved)
            return;
        int volumeNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volumeNow != savedVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

	/**
	 * A transient loss sets interrupted, which blocks sendAudio and new starts, and records
	 * whether a session was running. Regaining focus clears interrupted and, if a session was
	 * running, restores the saved volume. Other focus changes are ignored. Handled changes are
	 * forwarded to eventListener as command codes, so eventListener must be set first.
	 */
	@Override
	public  void onAudioFocusChange(int focusChange)
	{
        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                interrupted = false;
                if (resumeOnFocus)
                    restoreVolume();
            break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                interrupted = true;
                resumeOnFocus = started;
                if (started)
                    { }
                break;
        }

        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                eventListener.onCommand(38);
            break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                eventListener.onCommand(37);
            break;
        }
    }

    /**
     * Synchronized, so overlapping starts run one after another. Only START is handled, and only
     * when not already started; each failed check reports a warning and breaks out with
     * sessionState unchanged.
     */
    private synchronized void handleState(SessionState requestedState)
	{
		switch (requestedState.getCode())
		{
			case 19201820: // SessionState.START
				if (sessionState != SessionState.START)
				{
					double timeNow = currentTimeSeconds();

		            if (interrupted)
					{
						eventListener.onWarning(ModemTypes.ErrorCode.INTERRUPTED, "AudioSession is in Interrupted State");
						break;
					}

		            // Any result other than PERMISSION_DENIED counts as permission to record.
		            boolean permissionToRecord = appContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED;
                    if (!permissionToRecord)
					{
						eventListener.onWarning(ModemTypes.ErrorCode.ROUTE_NOT_COMPATIBLE, "No Audio Input Available");
						break;
					}
						
                    // One-second pause before requesting focus; an interrupt only ends the pause
                    // early.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { }

					if (!AudioFocusManager.getInstance().requestFocus(this, 7))
					{
						eventListener.onWarning(ModemTypes.ErrorCode.IOERR, "Unable to get voice call stream");
						break;
					}
                    HeadsetPlugReceiver.register(this);
					// Focus is released again if no wired headset is connected.
					if( !audioManager.isWiredHeadsetOn())
					{
						AudioFocusManager.getInstance().releaseFocus(this, 7);
						eventListener.onWarning(ModemTypes.ErrorCode.ROUTE_NOT_COMPATIBLE, "Route is not HeadsetInOut");
						break;
					}
					audioRecorder.startTransmission();
					// headsetStable is checked again after the pause; stopSession clears it, which
					// abandons this start.
					headsetStable = true;

					try { Thread.sleep(1000); } catch (InterruptedException e) { }
					
					if (!headsetStable)
						break;

					headsetStable = false;

					// The route is checked a second time after the transmitter has run for a
					// second; on failure the transmitter is stopped and focus released.
					if( !audioManager.isWiredHeadsetOn())
					{
						audioRecorder.stopTransmission();
						AudioFocusManager.getInstance().releaseFocus(this, 7);
						eventListener.onWarning(ModemTypes.ErrorCode.ROUTE_NOT_COMPATIBLE, "Route is not HeadsetInOut");
						break;
					}

					//Save current volume, set it to the configured level, and start watching it.
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					volumeSaved = true;
					int provisionalVolume = ModemSettings.getInstance().getLevel();

                    // The volume is changed and watched only when it differs from the configured
                    // level. That level becomes volumeThreshold, so turning the volume below it
                    // during the session sets volumeDropped.
                    if (savedVolume != provisionalVolume)
					{
						volumeThreshold = provisionalVolume;
						new Thread(new VolumeWatcher(this)).start();
                        if (headsetMode)
							{ }

                        volumeWatching = true;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, provisionalVolume, 0);
					}
					// On success the receiver opens and onError is called with NOERR to signal the
					// start.
					sessionState = SessionState.START;
					modemSender.openRecorder();
					started = true;

					eventListener.onError(ModemTypes.ErrorCode.NOERR, "Modem Audio Session Started");
				}
				break;
		}
	}

	public void startSession(boolean headsetMode)
	{
        synchronized (stopLock)
        {
            if (stopping)
            {
              try { stopLock.wait(); } catch (InterruptedException e) { }
            }
        }

        this.headsetMode = headsetMode;
		
		// Timing totals restart with each session.
		totalLatency = totalWait = maxLatency = 0.0;
		successCount = 0;

		handleState(SessionState.START);
	}

	/**
	 * Checks run in order: interruption, wired route, volume drop, volume ratio, session state.
	 * The first failure is returned and nothing is sent. The ratio must exceed 0.80: 11 of 15
	 * gives VOLUME_LOW, while 12 of 15, the default level, passes as 0.8f is just above 0.80.
	 * data and ctrlData must be non-null.
	 */
	public ModemTypes.ErrorCode sendAudio(byte[] data, int repetitions, double duration, byte[] ctrlData, double ctrlDuration)
	{
        int length = data.length;
        int ctrlLength = ctrlData.length;
        ModemTypes.ErrorCode result = ModemTypes.ErrorCode.NOERR;
		if (interrupted)
			result = ModemTypes.ErrorCode.INTERRUPTED;
        else if (!audioManager.isWiredHeadsetOn())
            result = ModemTypes.ErrorCode.ROUTE_NOT_COMPATIBLE;
        else if (volumeDropped)
			result = ModemTypes.ErrorCode.SYSTEM_VOLUME_OVERRIDE;
		else if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) <= 0.80)
			result = ModemTypes.ErrorCode.VOLUME_LOW;
		else if (sessionState != SessionState.START)
			result = ModemTypes.ErrorCode.IOERR;
		else
		{
            // sendStart marks the start for the latency totals. The receiver is given the control
            // data before transmit is called, so it is set up before sending begins.
            sendStart = currentTimeSeconds();
			awaitingAck = true;
			sending = true;
			
			pendingAudio = ctrlData;
			pendingLength = ctrlLength;
			pendingSeconds = ctrlDuration;
			modemSender.beginReceive(pendingAudio, pendingLength, pendingSeconds);
			
			audioRecorder.transmit(data, length, repetitions, duration);
			result = ModemTypes.ErrorCode.NOERR;
		}

		return result;
	}

	public void setModulationMode(ModemTypes.ModemMode probeTone)
	{
		modemSender.setMode(probeTone);
	}

	@Override
	public void onFinished()
	{
        // finishedAt and baseline are set to the same moment; onError measures from both.
        finishedAt = currentTimeSeconds();
		baseline = finishedAt;
	}

	@Override
	public void report(ModemTypes.ErrorCode error, String message)
	{
		// Clears awaitingAck and wakes an onError waiting on ackLock; the error and message are
		// not used.
		awaitingAck = false;
		synchronized(ackLock)
		{
			ackLock.notify();
		}
	}

	/**
	 * With NOERR or RX_INVALID_DATA, a pending ack reports success unless a stop is under way.
	 * Other errors wait up to baseTimeout seconds for report(). If no report arrives, the transmitter
	 * is restarted after a one-second pause.
	 */
	@Override
	public void onError(ModemTypes.ErrorCode error, String message, int repetitions)
	{
        ModemSettings settings = ModemSettings.getInstance();
		sending = false;
		// baseTimeout is taken as seconds, e.g. 2.5 gives a 2500 ms wait.
		double milliSeconds = 1000 * settings.baseTimeout;
						
		if (error == ModemTypes.ErrorCode.NOERR || error == ModemTypes.ErrorCode.RX_INVALID_DATA)
		{
            if (awaitingAck && (stopping==false))
			{
				audioRecorder.reportSuccess();
			}
		}
		else
		{
			//Wait for an acknowledgement before restarting the transmitter.
			synchronized(ackLock)
			{
                if (awaitingAck)
					try { ackLock.wait((int)milliSeconds); } catch (InterruptedException e) { }
			}

            // Still no report after the wait, so the transmitter is restarted.
            if (awaitingAck)
			{
				audioRecorder.stopTransmission();
				audioRecorder.startTransmission();
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			}
		}
		
		// Only NOERR updates the totals. With sendStart 100.0, finishedAt and baseline 100.4 and
		// now 100.9: totalLatency grows by 0.4, totalWait by 0.5, and maxLatency by 0.9, the
		// larger of 0.9 and 0.4.
		if (error == ModemTypes.ErrorCode.NOERR)
		{
			errorTime = currentTimeSeconds();
			totalLatency += (finishedAt - sendStart);
			totalWait += (errorTime - baseline);
			maxLatency += Math.max(errorTime - sendStart, finishedAt - sendStart);
			successCount++;
		}
		
		// Every outcome, including failures, is forwarded to eventListener.
		eventListener.onStatus(error, message, repetitions);
	}

	@Override
	public void onHeadsetState(boolean isHeadset)
	{
		// The argument is ignored; the route is read from audioManager, and a warning is raised
		// only while a session is started.
		if (audioManager != null && !audioManager.isWiredHeadsetOn() && started)
        {
			eventListener.onWarning(ModemTypes.ErrorCode.ROUTE_NOT_COMPATIBLE, "Audio Focus Changed to Unsupported");
        }
    }

    private double currentTimeSeconds()
    {
        // Wall-clock milliseconds turned into seconds with a fractional part.
        long timeNow = System.currentTimeMillis();
        return timeNow / 1000.0;
    }


}
