/*
 * Turns a byte block into 16-bit PCM for the transmitter. encode resets its state and sends
 * preambleLength copies of sentinelAByte, then each byte mapped through FrameCodec.encode with the
 * scrambler state, then sentinelBByte. Each of these goes in as a 10-bit word through shiftIn.
 * shiftIn cuts the bits into symbols and writes samplesPerBit samples per symbol, read from a
 * one-cycle sine table. The output is then padded to the size from computeSampleCount. configure
 * must come first and setOutput after it, since configure resets the output capacity that encode
 * checks.
 */
package com.telnonex.modem;

import com.telnonex.support.AdaptiveFilter;
import com.telnonex.support.Logger;

import java.io.File;
import java.nio.ByteBuffer;

final class SymbolEncoder
{

	private static final Logger log = Logger.forClass(SymbolEncoder.class);

	// Pulse Shaping Filter
	private static final double[] pulseShapeTaps = { 0.016726892926, 0.013561606311, -0.014260218819, -0.050900982692, -0.042630894675,
		0.051466542621, 0.203986728057, 0.322329034675, 0.322329034675, 0.203986728057, 0.051466542621, -0.042630894675, -0.050900982692,
		-0.014260218819, 0.013561606311, 0.016726892926 };
	private static final double[] pulseShapeDenominator = { 1.0 };

	// presets - filter taps
	// -----------------------------

	private static final double[] shapingTapsA = { 0.020602946427, 0.021944279136, -0.026741631105, -0.07175909139, -0.004487100341,
		0.193121533503, 0.376791490116, 0.376791490116, 0.193121533503, -0.004487100341, -0.07175909139, -0.026741631105,
		0.021944279136, 0.020602946427 };
	private static final double[] shapingDenominatorA = { 1.0 };
	private static final double[] shapingTapsB = { 0.271707022768, 0.812720035013, 0.812720035013, 0.271707022768 };
	private static final double[] shapingDenominatorB = { 1.0, 0.622373761472, 0.519601449045, 0.026878905046 };

	private static final double[] shapingTapsC = { 0.271707022768, 0.812720035013, 0.812720035013, 0.271707022768 };
	private static final double[] shapingDenominatorC = { 1.0, 0.622373761472, 0.519601449045, 0.026878905046 };

	private static final double[] shapingTapsD = { 0.227131799749, 0.678523061649, 0.678523061649, 0.227131799749 };
	private static final double[] shapingDenominatorD = { 1.0, 0.387628631916, 0.529288854071, -0.105607763192 };

	private static final double[] shapingTapsE = { 0.555168430584, 1.664586529816, 1.664586529816, 0.555168430584 };
	private static final double[] shapingDenominatorE = { 1.0, 1.852421321838, 1.291752590991, 0.295336007971 };

	// same taps as shapingTapsA
	private static final double[] shapingTapsF = { 0.020602946427, 0.021944279136, -0.026741631105, -0.07175909139, -0.004487100341,
		0.193121533503, 0.376791490116, 0.376791490116, 0.193121533503, -0.004487100341, -0.07175909139, -0.026741631105, 0.021944279136,
		0.020602946427 };
	private static final double[] shapingDenominatorF = { 1.0 };


	private EncodeMode mode;
	private boolean filtered;
	private boolean inverted;
	private int samplesPerBit;
	/**
	 * Index into toneTable, advanced by the step after every sample and kept within 0 to
	 * toneLength − 1.
	 */
	private int tonePos;
	private int totalSamples;
	/**
	 * Bits shift in at the bottom; bitsPending counts how many low bits are not yet turned into
	 * symbols.
	 */
	private int shiftRegister;
	private int bitsPending;
	private final int[] scratchInts = new int[8];
	/**
	 * Per-symbol table step, used instead of totalSamples when the mode is CODED.
	 */
	private final int[] symbolSteps = new int[8];
	private final FrameCodec.TrellisState scrambler = new FrameCodec.TrellisState();

	// debug vars
	private File dumpFile = null;

	private double elapsedSamples = 0;

	// runtime vars
	private ByteBuffer output = null;
	private int outputCapacity = 0;
	private int samplesWritten = 0;
	private short[] toneTable = null;
	private int toneLength = 0;
	private AdaptiveFilter filter = null;
	private int symbolRate = 0;
	private int bitsPerSymbol = 0;
	private int extraCounter = 0;

	/**
	 * Its two instances are compared by reference.
	 */
	static class EncodeMode
	{
		static final EncodeMode PLAIN = new EncodeMode(0);
		static final EncodeMode CODED = new EncodeMode(1);

		private final int code;

		private EncodeMode(int code)
		{
			this.code = code;
		}
	}

	private void trace(String string, String format, int value)
	{
		if (dumpFile != null && elapsedSamples < 132300.0)
		{
			// trace output is disabled
		}
	}

	private void trace(String string, String format, double value)
	{
		if (dumpFile != null && elapsedSamples < 132300.0)
		{
			// trace output is disabled
		}
	}

	private void trace(String string)
	{
		if (dumpFile != null && elapsedSamples < 132300.0)
		{
			// trace output is disabled
		}
	}

	private void advance(double samples)
	{
		elapsedSamples += samples;
	}

	public boolean configure(int symbolRate, int samplesPerSecond, boolean filtered, boolean inverted)
	{
		// Resets outputCapacity to 0, so encode returns 0 until setOutput is called again.
		this.mode = EncodeMode.PLAIN;
		this.symbolRate = symbolRate;
		this.filtered = filtered;
		this.inverted = inverted;
		this.outputCapacity = 0;

		// release filter
		this.filter = null;
		this.filter = new AdaptiveFilter(pulseShapeTaps, pulseShapeDenominator);

		this.toneLength = 500;
		// 44100 / 1470 = 30 samples per symbol; rates that do not divide 44100 are truncated.
		this.samplesPerBit = 44100 / this.symbolRate;
		this.bitsPerSymbol = 1;
		// The table step per sample: 500 × 4410 / 44100 = 50 entries, so the tone completes a
		// cycle every 10 output samples.
		this.totalSamples = this.toneLength * samplesPerSecond / 44100;

		// throw out the old table first
		this.toneTable = null;
		this.toneTable = new short[this.toneLength];
		double arg = (Math.PI * 2) / this.toneLength;
		for (int i = 0; i < this.toneLength; i++)
		{
			// One full sine cycle over toneLength entries, peaking at ±32767.
			this.toneTable[i] = (short) (32767.0 * Math.sin(arg * i));
		}
		return true;
	}

	public int computeSampleCount(int blockBytes, int preambleLength)
	{
		int outCount = 0;
		// Budgets 10 bits per data byte, 20 per preamble unit and 10 for the terminator.
		final int BLOCK_BITS = 10 * blockBytes;
		final int PREAMBLE_BITS = 10 * 2 * preambleLength;
		final int TERM_BITS = 10;
		int frameBits = BLOCK_BITS + PREAMBLE_BITS + TERM_BITS + outCount;
		int symbolCount = 0;

		if (this.mode == EncodeMode.PLAIN)
		{
			// Every bit is transmitted as a symbol
			symbolCount = frameBits;
		}
		else if (this.mode == EncodeMode.CODED)
		{
			// Rounds the bit count up to whole symbols, adding a full symbol when it divides
			// evenly.
			symbolCount = (frameBits + this.bitsPerSymbol) / this.bitsPerSymbol;
		}

		// We modulate all symbols but convert to 16-bit PCM, which requires 2 bytes per sample
		outCount = this.samplesPerBit * symbolCount * 2;
		return outCount;
	}

	public void setOutput(ByteBuffer output)
	{
		this.output = output;
		this.outputCapacity = output.capacity();
		// Resets the position so putShort writes from byte 0.
		this.output.clear();
	}

	private void shiftIn(short bits, int bitCount)
	{
		// Words wider than 10 bits are ignored.
		if (bitCount <= 10)
		{
			// Bits shifted past bit 31 are lost, but they are never read again because bitsPending
			// stays below bitsPerSymbol + 10.
			this.shiftRegister = (this.shiftRegister << bitCount) | bits;
			this.bitsPending += bitCount;
			while (this.bitsPending >= this.bitsPerSymbol)
			{
				trace("Symbol Boundary");
				int mask = (1 << this.bitsPerSymbol) - 1;
				int frameBits = this.shiftRegister;
				// Symbols are taken most significant first; with one bit per symbol, the word
				// 1000000001 gives 1, eight 0s, then 1.
				int symbol = (frameBits >> (this.bitsPending - this.bitsPerSymbol)) & mask;
				this.bitsPending -= this.bitsPerSymbol;
				int step = (this.mode == EncodeMode.PLAIN) ? this.totalSamples : this.symbolSteps[symbol];
				for (int i = 0; i < this.samplesPerBit; i++)
				{
					int tableLimit = 32767;
					int nyquistLimit = -32767;
					short sample = this.toneTable[this.tonePos];
					if (this.inverted)
					{
						// Inversion turns the sine into a square wave at ±32767.
						sample = (short) (sample >= 0 ? tableLimit : nyquistLimit);
					}
					if (this.mode == EncodeMode.PLAIN && symbol == 0)
					{
						// On-off keying: a zero symbol is silent, but tonePos still advances, so
						// the tone resumes in phase.
						sample = 0;
					}
					short result = 0;
					if (this.filtered)
					{
						double filtered = this.filter.filter(sample);
						
						// Clipping to ±32767 keeps the short cast from wrapping large filter
						// overshoots.
						if (filtered < (nyquistLimit + 0))
						{
							filtered = nyquistLimit + 0;
						}

						if (filtered > (tableLimit + 0))
						{
							filtered = tableLimit + 0;
						}

						result = (short) filtered;// clip
					}
					else
					{
						result = sample;
					}
					output.putShort(result);
					// k is the bit displacement for each of the bits included in this symbol
					for (int k = 0; k < this.bitsPerSymbol; k++)
					{
						int kthBit = (symbol >> (this.bitsPerSymbol - 1 - k)) & 1;
						trace("bit", "%d", kthBit);
					}
					trace("symbol", "%d", symbol);

					final double full = 32768.0;
					trace("sample", "%f", sample / full);
					trace("emit", "%f", result / full);

					advance(1);

					this.samplesWritten++;
					this.tonePos += step;
					// One subtraction wraps correctly only while the step is below toneLength.
					this.tonePos = this.tonePos >= this.toneLength ? this.tonePos - this.toneLength : this.tonePos;
				}
			}
		}
	}

	/**
	 * Uses the current configuration settings to encode the provided block of
	 * bytes to PCM and output to the provided ByteBuffer.
	 * 
	 * @param input
	 *            Buffer of bytes to encode
	 * @param blockBytes
	 *            The number of bytes to encode
	 * @param preambleLength
	 *            The number of sync words to transmit at the beginning of the
	 *            data
	 * @return Returns the number of samples written to the output buffer, or 0
	 *         if the output buffer is too small.
	 */
	public int encode(byte[] input, int blockBytes, int preambleLength)
	{
		// make sure we have enough space in the provided tone buffer
		int samplesRequired = this.computeSampleCount(blockBytes, preambleLength);
		// Both values are bytes; a buffer that is too small returns 0 with nothing written.
		if (samplesRequired > this.outputCapacity)
		{
			return 0;
		}

		this.samplesWritten = 0;
		this.elapsedSamples = 0;
		this.shiftRegister = 0;
		this.bitsPending = 0;
		this.tonePos = 0;
		// Resetting the scrambler makes each block's encoding independent of earlier blocks.
		FrameCodec.resetState(this.scrambler);

		for (int inIndex = 0; inIndex < blockBytes; inIndex++)
		{
			// The preamble comes only before the first byte, so blockBytes of 0 produces padding
			// alone.
			if (inIndex == 0)
			{
				short marker = (short) FrameCodec.sentinelAByte;
				for (int i = 0; i < preambleLength; i++)
				{
					shiftIn(marker, 10);
					trace("SYNC");
				}
			}
			byte data = input[inIndex];
			short scrambled = FrameCodec.encode(this.scrambler, data);
			shiftIn(scrambled, 10);
			if (inIndex == blockBytes - 1)
			{
				trace("EOM");
				shiftIn((short) FrameCodec.sentinelBByte, 10);
			}
		}

		// Pad the output with silence up to the required sample count.
		int paddingRequired = (samplesRequired / 2) - this.samplesWritten;
		for (int i = 0; i < paddingRequired; i++)
		{
			short zero = 0;

			if (this.filtered)
			{
				// Feeding zeros through the filter lets its output decay rather than stop
				// abruptly.
				double filtered = this.filter.filter(0);

				if (filtered < (-32767 + 0))
				{
					filtered = -32767 + 0;
				}

				if (filtered > (32767 + 0))
				{
					filtered = 32767 + 0;
				}

				zero = (short) filtered;
			}
			this.output.putShort(zero);

			this.samplesWritten++;
		}

		// This is a sample count; the output position stands at twice this value in bytes.
		return this.samplesWritten;
	}

}
