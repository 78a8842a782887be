/*
 * Turns 44100-per-second audio samples carrying two-tone FSK, or a single-tone variant, into bytes
 * in a caller-supplied buffer. Callers run configureFrequencies or configureFsk, supply a buffer
 * with setOutputBuffer, then pass consecutive chunks to demodulate. Each sample is hard-limited,
 * filtered and reduced to a 0/1 level. A bit clock recovered from level changes picks one bit per
 * bit period. A 10-bit sentinel, confirmed by a zero-crossing count on the raw history, locks
 * framing, and each following 10 bits go to FrameCodec until an end symbol. Timing and framing
 * state persist across calls until reset().
 */
package com.telnonex.modem;

import com.telnonex.support.AdaptiveFilter;
import com.telnonex.support.Logger;
import com.telnonex.support.SampleWindow;

import java.io.File;
import java.nio.ShortBuffer;

/**
 * FskDemodulator decodes audio data into data bits.
 */
final class FskDemodulator
{
    private static final Logger LOG = Logger.forClass(FskDemodulator.class);

    /**
     * Numerator and denominator coefficient pairs for AdaptiveFilter. A denominator of {1} gives a pure
     * FIR filter. Identically valued arrays under different names are each used by only one
     * configuration.
     */
    private static final double[] HP_NUM_A = {0.472346404883, 0.000000000000, -0.472346404883};
    private static final double[] HP_DEN_A = {1.000000000000, -0.761099704275, 0.055307190234};
    private static final double[] LP_NUM_A = {0.015791143174, 0.001312861025, 0.001312861025, 0.015791143174};
    private static final double[] LP_DEN_A = {1.000000000000, -2.373650472777, 1.972444499443, -0.564586018267};
    private static final double[] BP_NUM_A = {0.015318743561, -0.012687579313, -0.023829816205, 0.080300138293, -0.097761369754, -0.013162683836, 0.556538454826, 0.556538454826, -0.013162683836, -0.097761369754, 0.080300138293, -0.023829816205, -0.012687579313, 0.015318743561};
    private static final double[] BP_DEN_A = {1.000000000000};
    private static final double[] LP_NUM_B = {0.043454776322, 0.064440523729, 0.064440523729, 0.043454776322};
    private static final double[] LP_DEN_B = {1.000000000000, -1.624329265539, 1.105709545158, -0.265589679517};
    private static final double[] BP_NUM_B = {0.015318743561, -0.012687579313, -0.023829816205, 0.080300138293, -0.097761369754, -0.013162683836, 0.556538454826, 0.556538454826, -0.013162683836, -0.097761369754, 0.080300138293, -0.023829816205, -0.012687579313, 0.015318743561};
    private static final double[] BP_DEN_B = {1};
    private static final double[] LP_NUM_C = {0.043454776322, 0.064440523729, 0.064440523729, 0.043454776322};
    private static final double[] LP_DEN_C = {1.000000000000, -1.624329265539, 1.105709545158, -0.265589679517};
    private static final double[] BP_NUM_C = {-0.009933043624, 0.025076160708, -0.040965861608, 0.041451340570, -0.003036332317, -0.115298489141, 0.600670292834, 0.600670292834, -0.115298489141, -0.003036332317, 0.041451340570, -0.040965861608, 0.025076160708, -0.009933043624};
    private static final double[] BP_DEN_C = {1.000000000000};
    private static final double[] BP_NUM_D = {0.012295136008, -0.025884075427, -0.047094369395, -0.014991517503, 0.079934988415, 0.202309489772, 0.288369831383, 0.288369831383, 0.202309489772, 0.079934988415, -0.014991517503, -0.047094369395, -0.025884075427, 0.012295136008};
    private static final double[] BP_DEN_D = {1};
    private static final double[] BP_NUM_E = {-0.006799091693, 0.004130032321, 0.003466377671, -0.024842616648, 0.070867496456, -0.173999308175, 0.623094450849, 0.623094450849, -0.173999308175, 0.070867496456, -0.024842616648, 0.003466377671, 0.004130032321, -0.006799091693};
    private static final double[] BP_DEN_E = {1};
    private static final double[] BP_NUM_F = {-0.023655677231, -0.031593553159, -0.014777617384, 0.035032724789, 0.109920742223, 0.186118827839, 0.234252963228, 0.234252963228, 0.186118827839, 0.109920742223, 0.035032724789, -0.014777617384, -0.031593553159, -0.023655677231};
    private static final double[] BP_DEN_F = {1};
    /**
     * Fourth-order pair used only by configureFsk, together with LP_NUM_D and LP_DEN_D.
     */
    private static final double[] HP_NUM_B = {0.083159869930, 0.000000000000, -0.166319739860, 0.000000000000, 0.083159869930};
    private static final double[] HP_DEN_B = {1.000000000000, -2.293997927327, 2.407853888911, -1.338374097339, 0.367810689459};
    private static final double[] LP_NUM_D = {0.015791143174, 0.001312861025, 0.001312861025, 0.015791143174};
    private static final double[] LP_DEN_D = {1.000000000000, -2.373650472777, 1.972444499443, -0.564586018267};
    
    private boolean decoding = false;
    /**
     * The configure methods set channelCount, baudRate, delayTaps, windowSamples, zcThreshold,
     * maxZcGap, pairMode and secondRate. reset() clears shiftBits, bitsInWord, symbolIndex,
     * outputLength, eomCount and lastLevel, which otherwise carry over between demodulate calls.
     */
    private int channelCount, delayTaps, bitIndex, shiftBits, bitsInWord, baudRate, secondRate, zcThreshold, maxZcGap, windowSamples, symbolIndex, outputLength, eomCount, pairMode, bufferLength, lastLevel, unusedCounter;
    private int counter = 0;
    /**
     * Tone frequencies in Hz and their expected discriminator values. Only the first channelCount
     * slots are filled, and demodulate reads slots 0 and 1.
     */
    private final int[] frequencies = new int[8];
    private final double[] cosTable = new double[8];
    /**
     * samplesPerBit comes from integer division of 44100 by the baud rate, e.g. 30 at 1470 baud,
     * giving a halfBitOffset of 15. bitPhase is the fractional sample index of the next bit
     * centre, and -1.0 means no level change has been seen yet.
     */
    private double samplesPerBit, halfBitOffset, bitPhase, sampleLevel, phaseAccumulator, elapsedSamples;
    private boolean syncLocked, quiet, endOfData, useFilter;
    /**
     * shortHistory holds 15 limited, optionally filtered samples for the delay tap; the largest
     * delayTaps used, 6, fits well inside. longHistory holds 300 raw samples for the zero-crossing
     * test, which reads windowSamples of them: exactly 300 at 1470 baud.
     */
    private final SampleWindow shortHistory, longHistory;
    private FrameCodec.TrellisState frameState = new FrameCodec.TrellisState();
    private byte[] outputBuffer;
    private AdaptiveFilter lowPassFilter, bandPassFilter;
    private Mode mode;
    char[] charBuffer = new char[128];

    private File logFile;
    private void logDebugValue(String tag, String format, double value)
    {
        if (logFile != null)
        {
            if (elapsedSamples < 882000000)
            {
            }
        }
    }

    private void logDebugMessage(String message)
    {
        if (logFile != null)
        {
            if (elapsedSamples < 882000000)
            {
            }
        }
    }

    private void logDebugIf(boolean condition, String message)
    {
        if (condition)
            logDebugMessage(message);
    }

    private void advanceElapsed(double number)
    {
        elapsedSamples += number;
    }

    /**
     * Both histories are zero-filled before reset(). Until a configure method runs, channelCount
     * is 0 and demodulate returns INVALID_PARAMETERS.
     */
    FskDemodulator()
    {
        shortHistory = new SampleWindow(15);
        shortHistory.fill(0);
        frameState = new FrameCodec.TrellisState();
        longHistory = new SampleWindow(300);
        longHistory.fill(0);
        reset();
    }

    /**
     * Bytes are written from index outputLength up to length - 1. outputLength is not cleared
     * here, only by reset(). Until this is called bufferLength is 0, so the first data byte gives
     * BUFFER_OVERFLOW.
     */
    public void setOutputBuffer(byte[] buffer, int length)
    {
        outputBuffer = buffer;
        bufferLength = length;
    }

    public void markEndOfData(boolean value)
    {
        endOfData = true;
    }

    /**
     * Returns true only when channels is 2 and one of five exact baud and frequency combinations
     * matches; each picks its own filter pair, delayTaps and hysteresis margin. mode, baudRate and
     * useFilter are overwritten even when the result is false.
     */
    public synchronized boolean configureFrequencies(int baud, int channels, int[] frequencyArray, boolean filter)
    {
        int channelIndex;
        boolean result = false;
        mode = Mode.DUAL_TONE;
        baudRate = baud;
        useFilter = filter;
        switch (channels)
        {
            case 2:
            case 4:
                result = true;
                channelCount = channels;
                switch (channelCount)
                {
                    case 2:
                        {
                            pairMode = 1;
                            // Integer division: 1470, 2940, 4410, 6300 and 7350 baud give 30, 15,
                            // 10, 7 and 6 samples per bit, all exact.
                            samplesPerBit = 44100/baudRate;
                            halfBitOffset = samplesPerBit * 0.5;
                            for (int index = 0; index < channels; index++)
                                frequencies[index] = frequencyArray[index];
                            // Ten bit periods, e.g. 300 samples at 1470 baud: the span the
                            // zero-crossing test scans.
                            windowSamples = (int)(10 * samplesPerBit);
                            // Largest allowed spacing between counted crossings: half of (samples
                            // per cycle of the lower tone + 30). With 4410 Hz that is (10 + 30) /
                            // 2 = 20.
                            maxZcGap = (((44100/Math.min(frequencies[0], frequencies[1])) + 30) / 2);
                            int markerZC;
                            {
                                int bit;
                                int freq1, freq2;
                                bit = FrameCodec.sentinelAByte;
                                freq1 = frequencies[0] / baudRate;
                                freq2 = frequencies[1] / baudRate;
                                markerZC = 0;
                                // This local bitIndex shadows the field, which stays untouched.
                                // Each of the sentinel's ten bits adds the tone's whole cycles per
                                // bit period: at 1470 baud, 5 for a 0 bit (7350 Hz) and 3 for a 1
                                // bit (4410 Hz). Six 0 bits and four 1 bits would give 42.
                                for (int bitIndex = 0; bitIndex < 10; bitIndex++)
                                    markerZC += (((bit >> bitIndex) & 0x0001) == 0 ? freq1 : freq2);
                                int whiteSpaceZC = windowSamples / 30;
                                // Midpoint of the marker count and windowSamples / 30. With 42 and
                                // 300 / 30 = 10, zcThreshold is 26, and detectZeroCrossings
                                // rejects a sync with fewer crossings.
                                zcThreshold = (markerZC + whiteSpaceZC) / 2;

                                // The first matching combination installs its filters and ends
                                // with break, which leaves the inner switch on channelCount.
                                // lowPassFilter is applied only when useFilter is set;
                                // bandPassFilter is applied to every sample.
                                if ((channelCount == 2) && (baudRate == 1470) && (frequencies[0] == 7350) && (frequencies[1] == 4410))
                                {
                                    lowPassFilter = null;
                                    lowPassFilter = new AdaptiveFilter(HP_NUM_A, HP_DEN_A);
                                    bandPassFilter = null;
                                    bandPassFilter = new AdaptiveFilter(LP_NUM_A, LP_DEN_A);
                                    delayTaps = 6;
                                    // sampleLevel is the margin demodulate adds in favour of
                                    // keeping the current level.
                                    sampleLevel = 0.1;
                                    break;
                                }

                                if ((channelCount == 2) && (baudRate == 2940) && (frequencies[0] == 11760) && (frequencies[1] == 5880))
                                {
                                    lowPassFilter = null;
                                    lowPassFilter = new AdaptiveFilter(BP_NUM_A, BP_DEN_A);
                                    bandPassFilter = null;
                                    bandPassFilter = new AdaptiveFilter(LP_NUM_B, LP_DEN_B);
                                    delayTaps = 4;
                                    sampleLevel = 0.1;
                                    break;
                                }

                                if ((channelCount == 2) && (baudRate == 4410) && (frequencies[0] == 13230) && (frequencies[1] == 8820))
                                {
                                    lowPassFilter = null;
                                    lowPassFilter = new AdaptiveFilter(BP_NUM_B, BP_DEN_B);
                                    bandPassFilter = null;
                                    bandPassFilter = new AdaptiveFilter(LP_NUM_C, LP_DEN_C);
                                    delayTaps = 3;
                                    sampleLevel = 0.1;
                                    break;
                                }

                                if ((channelCount == 2) && (baudRate == 6300) && (frequencies[0] == 12600) && (frequencies[1] == 6300))
                                {
                                    lowPassFilter = null;
                                    lowPassFilter = new AdaptiveFilter(BP_NUM_C, BP_DEN_C);
                                    bandPassFilter = null;
                                    bandPassFilter = new AdaptiveFilter(BP_NUM_D, BP_DEN_D);
                                    delayTaps = 3;
                                    sampleLevel = 0.05;
                                    break;
                                }

                                if ((channelCount == 2) && (baudRate == 7350) && (frequencies[0] == 14700) && (frequencies[1] == 7350))
                                {
                                    lowPassFilter = null;
                                    lowPassFilter = new AdaptiveFilter(BP_NUM_E, BP_DEN_E);
                                    bandPassFilter = null;
                                    bandPassFilter = new AdaptiveFilter(BP_NUM_F, BP_DEN_F);
                                    delayTaps = 3;
                                    sampleLevel = 0.1;
                                    break;
                                }

                                // No combination matched. The earlier filters, delayTaps and
                                // sampleLevel are left as they were, while samplesPerBit,
                                // windowSamples and both thresholds keep the values just computed.
                                result = false;
                                break;
                            }
                        }

                    // Four-channel operation is rejected.
                    case 4:
                    default:
                        result = false;
                        break;
                }

                // the expected discriminator outputs are only computed for a supported configuration
                if (result)
                    for (channelIndex = 0; channelIndex < channels; channelIndex++)
                        cosTable[channelIndex] = Math.cos(0.00014247585730565955 * (delayTaps * frequencies[channelIndex]));
                // Leaves the outer switch. Any channel count other than 2 or 4 goes to default and
                // returns false without changing channelCount.
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Single-tone setup that returns true only for 1470 baud with secondRate 4410. All other
     * fields, including channelCount = 2, are set first, so a false result still changes them and
     * keeps the previous filters. delayTaps and cosTable are not set here because the single-tone
     * path does not read them.
     */
    public boolean configureFsk(int baud, int freq2, boolean filter)
    {
        boolean result = true;
        mode = Mode.SINGLE_TONE;
        baudRate = baud;
        channelCount = 2;
        useFilter = filter;
        secondRate = freq2;
        samplesPerBit = 44100/baudRate;
        halfBitOffset = samplesPerBit * 0.5;
        pairMode = 1;

        if ((baudRate == 1470) && (secondRate == 4410))
        {
            lowPassFilter = null;
            lowPassFilter = new AdaptiveFilter(HP_NUM_B, HP_DEN_B);
            bandPassFilter = null;
            bandPassFilter = new AdaptiveFilter(LP_NUM_D, LP_DEN_D);
        }
        else
            result = false;

        return result;
    }

    /**
     * Restarts bit timing, framing and the output count for a new stream. Configuration and the
     * filter objects are kept, so no new configure call is needed.
     */
    public void reset()
    {
        eomCount = 0;
        shiftBits = 0;
        bitPhase = -1.0;
        syncLocked = false;
        outputLength = 0;
        bitsInWord = 0;
        symbolIndex = 0;
        FrameCodec.resetState(frameState);
        bitIndex = 0;
        quiet = false;
        lastLevel = 0;
        unusedCounter = 0;
        elapsedSamples = 0;
        shortHistory.fill(0);
        longHistory.fill(0);
    }

    public int getOutputLength()
    {
        return outputLength;
    }

    /**
     * Returns true to reject a candidate sync. It reads longHistory at offsets 0 down to
     * -(windowSamples - 1) and counts points where the sign goes from negative to non-negative in
     * that order. It fails if two such points are more than maxZcGap apart or if fewer than
     * zcThreshold are found. Single-tone mode and channel counts other than 2 are accepted at
     * once.
     */
    private boolean detectZeroCrossings()
    {
        if (mode == Mode.SINGLE_TONE)
            return false;
        if (channelCount != 2)
            return false;
        // Too little history to judge counts as a rejection.
        if (longHistory.size() < windowSamples)
            return true;

        int pos, crossings;
        double previous, next;
        boolean goUp;
        // elapsedSamples is stepped back once per sample for the debug logs and restored on both
        // exits.
        int startElapsedSamples = (int)elapsedSamples;
        int previousZC = 0;

        // previous starts at 0.0, so the sample at offset 0 can never count as a crossing.
        previous = 0.0;
        {
            crossings = 0;
            pos = 0;
            while (pos < windowSamples)
            {
                next = longHistory.sampleAt(-pos);
                logDebugValue("samp", "%f", next);
                goUp = ((next >= 0.0) && (previous < 0.0));
                logDebugIf(goUp, "zc Up");
                if (goUp)
                {
                    ++crossings;
                    // The gap check starts at the second crossing, since previousZC stays 0 until
                    // the first. At 1470 baud, two crossings more than 20 samples apart fail.
                    if ((previousZC != 0) && ((pos - previousZC) > maxZcGap))
                    {
                        logDebugMessage("zc FAIL");
                        elapsedSamples = startElapsedSamples;
                        return true;
                    }
                    else
                        previousZC = pos;
                }
                advanceElapsed(-1.0);
                previous = next;
                ++pos;
            }
        }
        elapsedSamples = startElapsedSamples;
        // With zcThreshold 26, 25 crossings reject the sync and 26 accept it.
        return crossings < zcThreshold;
    }

    /**
     * Returns INVALID_PARAMETERS before configuration; BUFFER_OVERFLOW or INVALID_DATA as soon as
     * one occurs; FINISH after an end-of-message symbol; otherwise CONTINUE. symbolIndex and
     * bitPhase continue into the next call, so each call should carry the samples that follow the
     * previous chunk.
     */
    synchronized DecodeResult demodulate(ShortBuffer samples, int sampleCount)
    {
        int index, syncWord;
        int nextBits;
        DecodeResult result;

        if (channelCount != 2)
            return DecodeResult.INVALID_PARAMETERS;

        boolean sync = false;
        boolean zeroCrossingTest;
        double bit0, bit1, twoPi, expected1, expected0;
        double inputSampleOffset, signValue, delayedSample, product;
        boolean stopProcessing = false;
        int currentBit;

        // The same sentinel value configureFrequencies used to derive zcThreshold.
        syncWord = FrameCodec.sentinelAByte;
        // Slots filled by configureFrequencies; the single-tone path does not use them.
        expected0 = cosTable[0];
        expected1 = cosTable[1];

        for (index = 0; index < sampleCount; ++index)
        {
            logDebugIf((index % (int)samplesPerBit) == 0, "FsymMarker");
            // Absolute get: reads indices 0 to sampleCount - 1 whatever the buffer's position, and
            // leaves the position unchanged.
            inputSampleOffset = samples.get(index);
            // The raw value is kept for the zero-crossing test before the amplitude is discarded.
            longHistory.add(inputSampleOffset);
            // Hard limiting to ±1; a zero sample counts as +1.
            inputSampleOffset = inputSampleOffset < 0 ? -1.0 : 1.0;
            signValue = inputSampleOffset;
            if (useFilter)
            {
                inputSampleOffset = lowPassFilter.filter(inputSampleOffset);
            }

            // The delay tap below reads this processed signal, not the raw input.
            shortHistory.add(inputSampleOffset);
            if (mode == Mode.DUAL_TONE)
            {
                // demodulate the audio and assign it to the number of bits.
                delayedSample = shortHistory.sampleAt(-delayTaps);
                // The processed sample times the one at offset -delayTaps is smoothed by
                // bandPassFilter and compared with the two cosTable values. The nearer value
                // decides the level.
                product = inputSampleOffset * delayedSample;
                twoPi = bandPassFilter.filter(product);
                bit0 = Math.abs(twoPi - expected0);
                bit1 = Math.abs(twoPi - expected1);
                // Hysteresis: the margin is added to the distance of the level not currently held.
                // With lastLevel 1, sampleLevel 0.1, bit0 0.30 and bit1 0.35, bit0 becomes 0.40
                // and the level stays 1 even though the value for level 0 was nearer.
                if (lastLevel == 1)
                    bit0 += sampleLevel;
                else if (lastLevel == 0)
                    bit1 += sampleLevel;
                // Level 1 means the filtered product lies nearer cosTable[1].
                currentBit = bit0 > bit1 ? 1 : 0;

                logDebugValue("val", "%f", signValue);
                logDebugValue("bp", "%f", inputSampleOffset);
                logDebugValue("bpd", "%f", delayedSample);
                logDebugValue("mul", "%f", product);
                logDebugValue("lp", "%f", twoPi);
                logDebugValue("level", "%d", currentBit);
                logDebugValue("dcF0", "%f", expected0);
                logDebugValue("dcF1", "%f", expected1);
                logDebugValue("dcF0", "%f", expected0);
                logDebugValue("dcMid", "%f", (expected0 + expected1) / 2);
            }
            else
            {
                // Single-tone mode: the filtered square of the processed sample gives level 1 when
                // it is above 0.200.
                product = inputSampleOffset * inputSampleOffset;
                twoPi = bandPassFilter.filter(product);
                currentBit = twoPi > 0.200 ? 1 : 0;

                logDebugValue("val", "%f", signValue);
                logDebugValue("bp", "%f", inputSampleOffset);
                logDebugValue("sq", "%f", product);
                logDebugValue("lp", "%f", twoPi);
                logDebugValue("level", "%d", currentBit);
            }

            // bitPhase rounded to the nearest sample index, e.g. 145.5 gives 146. The -1.0 used
            // before the first edge cannot equal a non-negative symbolIndex, so no bits are taken
            // until a level change has been seen.
            inputSampleOffset = bitPhase < 0.0 ? -1.0 : bitPhase + 0.5;
            if (symbolIndex == (int)inputSampleOffset)
            {
                nextBits = currentBit;
                logDebugValue("bit", "%d", currentBit);
                logDebugMessage("symbol");
                if (!syncLocked)
                {
                    // Unlocked: a 20-bit shift register whose low 10 bits, newest bit lowest, are
                    // compared with the sentinel after every bit.
                    shiftBits = ((shiftBits << 1) | nextBits) & 0x000fffff;
                    if ((shiftBits & 0x3ff) == syncWord)
                    {
                        // A match locks framing only if the raw history also passes the
                        // zero-crossing test; otherwise the hunt continues with the same register.
                        zeroCrossingTest = detectZeroCrossings();
                        if (zeroCrossingTest)
                            logDebugMessage("SYNC FALSE");
                        else
                        {
                            // On lock, framing starts fresh, so the next 10 bits form the first
                            // symbol.
                            bitsInWord = 0;
                            syncLocked = true;
                            shiftBits = 0;
                            FrameCodec.resetState(frameState);
                            logDebugMessage("SYNC");
                        }
                    }
                }
                else
                {
                    // Locked: bits gather without a mask because the register is cleared after
                    // each 10-bit symbol, which keeps it within 0 to 1023.
                    nextBits = (shiftBits << 1) | nextBits;
                    shiftBits = nextBits;
                    ++bitsInWord;

                    if (bitsInWord == 10)
                    {
                        FrameCodec.SymbolKind codecResult = new FrameCodec.SymbolKind();
                        twoPi = (double)shiftBits;
                        // The 10-bit value passes through a double to a short and fits. The
                        // returned byte is used only for kind ordinal 0.
                        byte code = FrameCodec.decodeSymbol(frameState, (short)twoPi, codecResult);
                        // Ordinal 0 stores a byte. Ordinal 1 resets the codec state if nothing has
                        // been stored yet and otherwise fails. Ordinal 2 ends the message, and
                        // ordinal 3 fails.
                        switch (codecResult.kind.getOrdinal())
                        {
                            case 0:
                                // The byte that would overflow is dropped and the call returns,
                                // leaving outputLength at bufferLength.
                                if (outputLength >= bufferLength)
                                {
                                    logDebugMessage("OVERFLOW");
                                    return DecodeResult.BUFFER_OVERFLOW;
                                }
                                else
                                {
                                    outputBuffer[outputLength] = code;
                                    outputLength++;
                                }
                                break;

                            case 1:
                                {
                                    if (outputLength == 0)
                                    {
                                        FrameCodec.resetState(frameState);
                                        logDebugMessage("SYNCSYNC");
                                    }
                                    else
                                    {
                                        logDebugMessage("SYNCBAD");
                                        return DecodeResult.INVALID_DATA;
                                    }
                                }
                                break;

                            case 2:
                                // The loop breaks before the rest of this call's samples are
                                // processed and FINISH is returned. syncLocked stays set until
                                // reset().
                                stopProcessing = true;				// EOM received
                                sync = true;
                                eomCount++;
                                logDebugMessage("EOM");
                                break;

                            case 3:
                                logDebugMessage("INVALID");
                                return DecodeResult.INVALID_DATA;
                        }
                        // Every symbol that does not return clears the register for the next 10
                        // bits.
                        bitsInWord = 0;
                        shiftBits = 0;
                    }
                }
                if (stopProcessing)
                    break;
                // The next sample point is one bit period later.
                bitPhase += samplesPerBit;
            }

            // Clock recovery on each level change. The first edge puts the sample point half a bit
            // later; later edges move the predicted point halfway toward edge + halfBitOffset. At
            // 30 samples per bit, an edge at 100 gives 115. After sampling there, bitPhase is 145,
            // and an edge at 131 moves it to (131 + 15 + 145) / 2 = 145.5.
            if (currentBit != lastLevel)
            {
                if (bitPhase < 0.0)
                    bitPhase = (symbolIndex + halfBitOffset);
                else
                    bitPhase = (symbolIndex + halfBitOffset + bitPhase) * 0.5;
            }
            lastLevel = currentBit;
            // symbolIndex counts samples since reset() across calls, keeping bitPhase in the same
            // numbering.
            ++symbolIndex;
        }

        // An end symbol anywhere in this call yields FINISH.
        if (sync) // received EOM
        {
            result = DecodeResult.FINISH;
        }
        else
            result = DecodeResult.CONTINUE;

        return result;
    }

    /**
     * Samples needed for bitCount 10-bit symbols, plus 20 bits with skipBuffer and 10 with
     * skipParity, rounded to whole samples. Four symbols with skipBuffer at 1470 baud give (40 +
     * 20) * 30 = 1800. Four channels halve the bit count by integer division; other channel counts
     * and a negative bitCount give 0.
     */
    public int samplesForBits(int bitCount, boolean skipBuffer, boolean skipParity)
    {
        int sampleCount = 0;

        if (bitCount >= 0)
        {
            sampleCount = 10 * bitCount;

            if (skipBuffer)
                sampleCount += 20;

            if (skipParity)
                sampleCount += 10;

            if (channelCount == 2)
                sampleCount = (int)(sampleCount * samplesPerBit + 0.5);
            else if (channelCount == 4)
            {
                sampleCount = (int)((sampleCount / 2) * samplesPerBit + 0.5);
            }
            else
                sampleCount = 0;
        }

        return sampleCount;
    }

    /**
     * Sets quiet when threshold is at most 8192; only reset() clears it.
     */
    void setSilenceThreshold(int threshold)
    {
        if (threshold <= 8192)
            { quiet = true; }
    }

    /**
     * Enum-like constants with a private constructor, compared by reference.
     */
    static class Mode
    {
        private final int value;
        private Mode(int value)
        {
            this.value = value;
        }

        static final Mode SINGLE_TONE = new Mode(0);
        static final Mode DUAL_TONE = new Mode(1);
    }


    /**
     * Status values returned by demodulate, compared by reference; toString gives the label for
     * each code.
     */
    static class DecodeResult
    {
        private final int code;

        private DecodeResult(int code)
        {
            this.code = code;
        }

        int getCode()
        {
            return this.code;
        }

        static final DecodeResult CONTINUE = new DecodeResult(0);		// continue processing
        static final DecodeResult BUFFER_OVERFLOW = new DecodeResult(1);		// output buffer overflow
        static final DecodeResult INVALID_DATA = new DecodeResult(2);		// cannot decode this data
        static final DecodeResult INVALID_PARAMETERS = new DecodeResult(3);		// invalid parameters
        static final DecodeResult FINISH = new DecodeResult(4);		// EOM found, stop processing

        public String toString()
        {
            String result = "";

            switch (code)
            {
                case 0:
                    result = "CONTINUE";
                    break;

                case 1:
                    result = "BUFFER OVERFLOW";
                    break;

                case 2:
                    result = "INVALID DATA";
                    break;

                case 3:
                    result = "INVALID PARAMETERS";
                    break;

                case 4:
                    result = "FINISH";
                    break;
            }

            return result;
        }
    }

}
