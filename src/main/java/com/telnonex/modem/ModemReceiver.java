/*
 * Captures 16-bit mono audio at 44100 Hz and demodulates it into a caller's byte array.
 * openRecorder acquires the recorder, builds a buffer pool and starts a ReceiveLoop thread that
 * fills pooled buffers. process takes each filled ByteBuffer, feeds its samples to an
 * FskDemodulator and reports the outcome through the ErrorListener. setMode sets the demodulator
 * parameters and pool sizes, and beginReceive arms a frame with an output array, an expected
 * length and a Timer-driven timeout. The receiving flag, cleared only through endReceive, lets the
 * timer thread and the audio path report each frame at most once, while readLock and waitLock
 * order stopRecording against ReceiveLoop and openRecorder.
 */
package com.telnonex.modem;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Timer;
import java.util.TimerTask;

class ModemReceiver
    extends ConsumerThread
{
    private static final Logger LOG = Logger.forClass(ModemReceiver.class);

    /**
     * Set by openRecorder and nulled by releaseRecorder; ReceiveLoop treats a null recorder as a
     * read error and stops.
     */
    AudioRecord recorder;
    /**
     * Shared with ReceiveLoop: the loop takes empty buffers from this pool and process recycles
     * them.
     */
    BufferPool audioBuffers;
    private ErrorListener listener;
    private final FskDemodulator decoder;
    private boolean recording;
    private int frameLength;
    /**
     * Zero while decoding normally; once invalid data is found it holds the samples still to pass
     * before the failure is reported.
     */
    private int remainingSamples;
    private int samplesConsumed;
    private int blockCount;
    private int framesPerBuffer;
    private int bufferBytes;
    private TimerTask timeoutTask;
    private final Timer timer;
    private boolean receiving;

    private double startTime;
    private int sampleRate;
    /**
     * Passed to the demodulator as its silence threshold by each beginReceive; stopRecording
     * resets it to zero.
     */
    private int threshold;
    private int secondRate;
    private boolean ookMode;
    private int symbolCount;
    /**
     * Eight slots, cleared on each mode change; the shown modes fill at most the first four, and
     * OOK mode fills none.
     */
    private final int[] frequencies = new int[8];
    private boolean fastMode;
    private ModemTypes.ModemMode currentMode;
    /**
     * Set true by ReceiveLoop when it starts; stopRecording clears it to make the loop exit and
     * then waits on readLock.
     */
    volatile boolean reading;
    final Object readLock = new Object();
    /**
     * Lets openRecorder block while a stopRecording is still in progress.
     */
    private final Object waitLock = new Object();
    private FskDemodulator.DecodeResult decodeResult;
    /**
     * True only while stopRecording runs; ReceiveLoop checks it on exit to decide whether to
     * release the recorder and wake the stopping thread.
     */
    volatile boolean stopRequested = false;
    private volatile boolean running = false;

    /**
     * Defaults to 32 blocks of 4096 frames; openRecorder and setMode both recompute these later.
     */
    ModemReceiver()
    {
        this(32, 4096);
    }

    ModemReceiver(int blockCount, int framesPerBuffer)
    {
        super(false, 32, null);

        this.blockCount = blockCount;
        this.framesPerBuffer = framesPerBuffer;
        this.decoder = new FskDemodulator();
        this.currentMode = ModemTypes.ModemMode.MODE_UNKNOWN;
        this.timer = new Timer();
    }

    void setListener(ErrorListener listener)
    {
        this.listener = listener;
    }

    void clearState()
    {
    }

    /**
     * Takes a buffer written up to its position, as ReceiveLoop leaves it, and drives one step of
     * the receive state machine. Outside a receive (receiving false) the samples are not decoded,
     * and reaching the end of the method returns the buffer to the pool.
     */
    @Override
    public void process(Object input, int bytes)
    {
        ByteBuffer buffer = (ByteBuffer)input;
        // flip makes the written region readable: the limit becomes the byte count and the
        // position zero.
        buffer.flip();
        // Two bytes per 16-bit sample, so a full 8192-byte buffer yields 4096 samples.
        int sampleCount = buffer.limit() >> 1;
        ShortBuffer audioBuffer = buffer.asShortBuffer();
        if (this.recording)
        {
            if (this.receiving)
            {
                // A non-zero countdown means undecodable data was met. The rest of the frame is
                // then only counted in samples, and running out is reported as invalid data.
                if (this.remainingSamples != 0)
                {
                    releaseBuffer(buffer);
                    if (this.decodeResult != FskDemodulator.DecodeResult.INVALID_DATA)
                    {
                        return;
                    }
                    // Example: with 3000 samples left, a 4096-sample buffer brings the count to
                    // -1096, so the failure is reported on this buffer.
                    this.remainingSamples -= sampleCount;
                    if (this.remainingSamples <= 0)
                    {
                        if (this.timeoutTask != null)
                        {
                            this.timeoutTask.cancel();
                        }
                        this.timeoutTask = null;
                        clearState();
                        this.remainingSamples = 0;
                        // Only the first caller of endReceive gets true, so a timeout that already
                        // fired suppresses this report.
                        if (endReceive())
                        {
                            logResult(true, "INVALID");
                            this.listener.onError(ModemTypes.ErrorCode.RX_INVALID_DATA, "RX ERROR: RX_INVALID_DATA", -1);
                        }
                    }
                }
                else
                {
                    releaseBuffer(buffer);
                    // A CONTINUE result changes no state here, so the next buffer is simply
                    // demodulated again.
                    this.decodeResult = this.decoder.demodulate(audioBuffer, sampleCount);
                    if (this.decodeResult != FskDemodulator.DecodeResult.CONTINUE)
                    {
                        // 1 is an overflow error, 2 is invalid data with the countdown starting,
                        // and 4 is a complete frame.
                        switch (this.decodeResult.getCode())
                        {
                        case 1:
                            if (this.timeoutTask != null)
                            {
                                this.timeoutTask.cancel();
                            }
                            this.timeoutTask = null;
                            clearState();
                            if (!endReceive())
                            {
                                break;
                            }
                            logResult(true, "OVERFLOW");
                            this.listener.onError(ModemTypes.ErrorCode.RX_BUFFER_OVERFLOW, "RX ERROR: RX_BUFFER_OVERFLOW", -1);
                            break;
                        case 2:
                            // The output already produced is subtracted from the frame length, and
                            // samplesForBits turns the rest into a sample count for the countdown
                            // branch above.
                            this.samplesConsumed = this.decoder.getOutputLength();
                            this.remainingSamples = this.decoder.samplesForBits(this.frameLength - this.samplesConsumed, false, true);
                            break;
                        case 4:
                            if (this.timeoutTask != null)
                            {
                                this.timeoutTask.cancel();
                            }
                            this.timeoutTask = null;
                            clearState();
                            if (!endReceive())
                            {
                                break;
                            }
                            // The listener gets NOERR with the decoder's output length, where
                            // every error path passes -1.
                            this.samplesConsumed = this.decoder.getOutputLength();
                            this.listener.onError(ModemTypes.ErrorCode.NOERR, "RX SUCCESS", this.samplesConsumed);
                            break;
                        default:
                            return;
                        }
                    }
                }
            }
            if (!this.recording)
            {
            }
            this.audioBuffers.recycle(buffer);
        }
    }

    /**
     * Does nothing when already recording. Otherwise it waits out a concurrent stopRecording,
     * sizes and acquires the recorder, starts it and builds the buffer pool. Only then does it
     * start ReceiveLoop and set recording, so process ignores buffers until the setup is complete.
     */
    void openRecorder()
    {
        if (!this.recording)
        {
            synchronized (this.waitLock)
            {
                // stopRecording notifies waitLock and clears stopRequested under this same lock,
                // so the wait ends once that stop has finished.
                if (this.stopRequested)
                {
                    try
                    {
                        this.waitLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            int minBuffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = 45000;
            // getMinBufferSize returns ERROR_BAD_VALUE (-2) or ERROR (-1) on failure, and in that
            // case the 45000 fallback is kept.
            if ((minBuffer != -2) && (minBuffer != -1))
            {
                bufferSize = minBuffer;
            }
            int audioSource = ModemSettings.getInstance().getIndex();
            // Rounds up to a whole multiple of bufferSize that exceeds 44100 samples, doubled for
            // 16-bit bytes: with the 45000 fallback, 44100/45000 is 0, giving 2*45000*1 = 90000
            // bytes.
            this.bufferBytes = (2 * bufferSize * (1 + 44100 / bufferSize));

            this.recorder = AudioFocusManager.getInstance().acquireRecorder(audioSource, 7, this.bufferBytes);
            int retries = 500;
            // State 0 is AudioRecord.STATE_UNINITIALIZED; an interrupted sleep still uses up a
            // retry.
            int state = this.recorder.getState();
            // wait up to about five seconds for the recorder to initialize
            while ((state == 0) && (retries > 0))
            {
                --retries;
                try
                {
                    Thread.sleep(10);
                    state = this.recorder.getState();
                }
                catch (InterruptedException e)
                {
                }
            }
            try
            {
                this.recorder.startRecording();
            }
            catch (IllegalStateException e)
            {
                // startRecording throws IllegalStateException on an uninitialized recorder, which
                // is how the wait running out shows up; cleanup then reports RX_TIMEOUT and no
                // reader thread is started.
                stopRecording();
                releaseRecorder();
                this.listener.onError(ModemTypes.ErrorCode.RX_TIMEOUT, "MODEM RX FAIL: NO AUDIO ALLOCATED", -1);
                return;
            }
            // Must follow the bufferBytes assignment above, which computeBlockCount reads.
            this.blockCount = computeBlockCount();
            this.audioBuffers = new BufferPool(this.blockCount, this.framesPerBuffer);
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
            {
            }
            prepare();
            new ReceiveLoop(this).start();
            this.recording = true;
        }
    }

    /**
     * Clears every receive flag and cancels any pending timeout. If ReceiveLoop is running, it
     * clears reading and waits on readLock until the loop notifies on its way out. Finally it
     * wakes an openRecorder blocked on waitLock and clears stopRequested under that lock, so a
     * waiting restart proceeds only after this stop is done.
     */
    void stopRecording()
    {
        this.stopRequested = true;
        this.receiving = false;
        this.recording = false;
        this.threshold = 0;
        if (this.timeoutTask != null)
        {
            this.timeoutTask.cancel();
        }
        this.timeoutTask = null;

        synchronized (this.readLock)
        {
            // The notify at the end of ReceiveLoop.run fires only because stopRequested is still
            // true at this point; it is cleared only at the end of this method.
            if (this.reading)
            {
                this.reading = false;
                try
                {
                    this.readLock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        this.startTime = 0.0;
        synchronized (this.waitLock)
        {
            this.waitLock.notify();
            this.stopRequested = false;
        }
    }

    /**
     * The null check means repeated calls, from ReceiveLoop and from openRecorder's failure path,
     * release the recorder only once.
     */
    final void releaseRecorder()
    {
        if (this.recorder != null)
        {
            AudioFocusManager.getInstance().releaseRecorder(7);
            logResult(false, "GOOD");
            this.recorder = null;
        }
    }

    /**
     * Acts only when the mode changes. It picks demodulator parameters for the mode's code,
     * resizes the pool from ModemSettings.bufferSizeFor and pushes the parameters to the decoder.
     * Called before openRecorder, bufferBytes is still 0, so blockCount becomes 1 and there is no
     * pool to reallocate; openRecorder recomputes it.
     */
    void setMode(ModemTypes.ModemMode mode)
    {
        if (this.currentMode != mode)
        {
            this.currentMode = mode;
            for (int i = 0; i < 8; i++)
            {
                this.frequencies[i] = 0;
            }
            // Every rate here divides 44100 evenly, e.g. 44100/7350 = 6 and 44100/6300 = 7. Code
            // 33 sets secondRate instead of frequencies, and an unlisted code keeps the previous
            // mode's rates and flags with the frequencies cleared.
            switch (mode.getCode())
            {
            default:
                break;
            case 0:
                this.ookMode = false;
                this.symbolCount = 2;
                this.sampleRate = 1470;
                this.frequencies[0] = 7350;
                this.frequencies[1] = 4410;
                this.fastMode = false;
                break;
            case 1:
                this.ookMode = false;
                this.symbolCount = 2;
                this.sampleRate = 2940;
                this.frequencies[0] = 11760;
                this.frequencies[1] = 5880;
                this.fastMode = false;
                break;
            case 2:
                this.ookMode = false;
                this.symbolCount = 2;
                this.sampleRate = 4410;
                this.frequencies[0] = 13230;
                this.frequencies[1] = 8820;
                this.fastMode = false;
                break;
            case 3:
                this.ookMode = false;
                this.symbolCount = 2;
                this.sampleRate = 6300;
                this.frequencies[0] = 12600;
                this.frequencies[1] = 6300;
                this.fastMode = false;
                break;
            case 4:
                this.ookMode = false;
                this.symbolCount = 2;
                this.sampleRate = 7350;
                this.frequencies[0] = 14700;
                this.frequencies[1] = 7350;
                this.fastMode = true;
                break;
            case 32:
                this.ookMode = false;
                this.symbolCount = 4;
                this.sampleRate = 2940;
                this.frequencies[0] = 11760;
                this.frequencies[1] = 8820;
                this.frequencies[2] = 5880;
                this.frequencies[3] = 2940;
                this.fastMode = false;
                break;
            case 33:
                this.ookMode = true;
                this.symbolCount = 2;
                this.sampleRate = 1470;
                this.secondRate = 4410;
                this.fastMode = false;
            }

            // Example: MODE_2_ARY_FSK_7350 gives 1024, so with 90000 bytes the block count is 1 +
            // 87 = 88.
            this.framesPerBuffer = ModemSettings.getInstance().bufferSizeFor(mode);
            this.blockCount = computeBlockCount();
            if (this.audioBuffers != null)
            {
                this.audioBuffers.allocate(this.blockCount, this.framesPerBuffer);
            }
            applyDecoderConfig();
        }
    }

    /**
     * OOK mode passes the two rates to configureFsk; every other mode passes the rate, symbol
     * count and frequency table to configureFrequencies.
     */
    private void applyDecoderConfig()
    {
        if (this.ookMode ? !this.decoder.configureFsk(this.sampleRate, this.secondRate, this.fastMode)
                : !this.decoder.configureFrequencies(this.sampleRate, this.symbolCount,
                this.frequencies, this.fastMode))
        {
        }
    }

    /**
     * Ignored unless recording. It schedules the timeout, records the expected length and resets
     * the decoder onto the caller's output array and the current threshold. It sets receiving
     * last, so process starts decoding only once everything is in place.
     */
    void beginReceive(byte[] output, int outputLength, double timeoutSeconds)
    {
        if (this.recording)
        {
            this.timeoutTask = new TimeoutTask();
            try
            {
                // Seconds become milliseconds, e.g. ModemSettings.rxTimeout 4.0 becomes 4000 ms.
                // Timer.schedule throws IllegalStateException if the timer was cancelled or the
                // task was already scheduled; the exception is swallowed and the frame is armed
                // without a running timeout.
                this.timer.schedule(this.timeoutTask, (long)(1000.0 * timeoutSeconds));
            }
            catch (IllegalStateException e)
            {
            }
            this.frameLength = outputLength;
            this.samplesConsumed = 0;
            this.startTime = currentTimeSeconds();
            this.decoder.reset();
            this.decoder.setOutputBuffer(output, outputLength);
            this.decoder.markEndOfData(false);
            this.decoder.setSilenceThreshold(this.threshold);
            this.decodeResult = FskDemodulator.DecodeResult.CONTINUE;
            // A zero countdown selects the normal demodulation branch in process.
            this.remainingSamples = 0;
            this.receiving = true;
        }
    }

    /**
     * Runs on the Timer's thread and reports RX_TIMEOUT only if endReceive shows the frame still
     * open, so it yields to a success or error already reported.
     */
    private class TimeoutTask
        extends TimerTask
    {
        @Override
        public void run()
        {
        	if (ModemReceiver.this.endReceive())
        	{
        		ModemReceiver.this.clearState();
        		ModemReceiver.this.logResult(true, "TIMEOUT");
        		ModemReceiver.this.listener.onError(ModemTypes.ErrorCode.RX_TIMEOUT, "MODEM RX FAIL: TIMEOUT", -1);
        	}
        }
    }


    /**
     * Tests and clears receiving under the object's monitor, so of the timer thread and the audio
     * thread only the first to finish a frame gets true.
     */
    private synchronized boolean endReceive()
    {
        if (!this.receiving)
        {
            return false;
        }
        this.receiving = false;
        return true;
    }

    private void prepare()
    {
    }

    private void logResult(boolean fail, String message)
    {
    }

    private void releaseBuffer(ByteBuffer buffer)
    {
    }

    /**
     * One more block than fit in bufferBytes: 90000/4096 is 21, so 22 blocks.
     */
    private int computeBlockCount()
    {
        return 1 + this.bufferBytes / this.framesPerBuffer;
    }

    /**
     * Wall-clock seconds with millisecond precision, e.g. 1500 ms becomes 1.5.
     */
    private double currentTimeSeconds()
    {
        return System.currentTimeMillis() / 1000.0;
    }
}
