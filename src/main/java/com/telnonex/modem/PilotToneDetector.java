/*
 * Decides whether a 16-bit PCM buffer at 44100 Hz carries a steady tone. isPilotTone skips the
 * first 0.15 s and runs the rest through applyFilter, an 8th-order IIR filter. It hard-limits each
 * output to ±1 and measures the intervals between upward zero crossings. The tone is accepted only
 * if there are at least 20 intervals, the mean absolute filter output reaches Tone.amplitude, and
 * the mean interval falls inside the Tone window with small spread. The filter history is static,
 * so all instances share it; each isPilotTone call clears it before use.
 */
package com.telnonex.modem;

import com.telnonex.support.Logger;

import java.io.File;
import java.nio.ShortBuffer;

/**
 * Applies an IIR bandpass filter to a PCM stream and attempts to detect a
 * sustained tone by evaluating the periodicity of zero crossings and signal
 * amplitude.
 */
final class PilotToneDetector
{
	private static final Logger log = Logger.forClass(PilotToneDetector.class);

	private static String pilotTag = "Pilot";
	private static int block = 512;

	// Detection threshold constants (periods in milliseconds)
	private static class Tone
	{
		/**
		 * Periods are in milliseconds; the mean must fall strictly between periodLow and
		 * periodHigh, and periodTolerance bounds both the standard deviation and the largest
		 * single deviation.
		 */
		private static final double periodLow = 0.6122448979591837;
		private static final double periodHigh = 0.7482993197278911;
		private static final double periodTolerance = 0.06802721088435375;
		private static final double durationSeconds = 0.15;
		private static final double amplitude = 0.25;
	}

	// Filter state
	private static final double[] x = new double[9];
	private static final double[] y = new double[9];


	private double elapsedSamples;
	private File dumpFile;


	// Debug Method
	private void trace(String string, String format, double value)
	{
		if (this.dumpFile != null && this.elapsedSamples < 132300.0)
		{
			// trace output is disabled
		}
	}

	private void trace(String string)
	{
		if (this.dumpFile != null && this.elapsedSamples < 132300.0)
		{
			// trace output is disabled
		}
	}

	private void advance(int samples)
	{
		this.elapsedSamples += samples;
	}

	private void reset()
	{
		this.elapsedSamples = 0;
	}

	// ////////////////////////////
	// Public interface methods
	// ////////////////////////////

	boolean isPilotTone(ShortBuffer audio, int length)
	{
		// 0.15 × 44100 + 0.5 = 6615.5, truncated to 6615 skipped samples; a length of 44100 leaves
		// 37485 samples to analyse.
		int skipCount = (int) ((Tone.durationSeconds * 44100) + 0.5);
		int count = length - skipCount;

		if (count < 0)
		{
			count = 0;
		}

		short[] frame = new short[count];
		// A buffer shorter than the skip is rejected; get also needs length to be no greater than
		// the buffer's limit.
		if (skipCount > audio.limit())
		{
			return false;
		}

		audio.position(skipCount);
		audio.get(frame, 0, count);

		if (count <= 0)
		{
			return false;
		}

		// Initialize the filter for processing a new audio segment
		// ********************************************************
		x[0] = x[1] = x[2] = x[3] = x[4] = x[5] = x[6] = x[7] = x[8] = 0.0;
		y[0] = y[1] = y[2] = y[3] = y[4] = y[5] = y[6] = y[7] = y[8] = 0.0;

		// Apply filter & detect zero crossings
		// ********************************************************
		int prevCrossing = 0;
		double periodAvg = 0.0;
		int crossingCount = 0;
		double[] periods = new double[count];
		double prevFiltered = 0.0, avgAmplitude = 0.0, filtered = 0.0;
		for (int sn = 0; sn < count; ++sn)
		{
			int currSample = frame[sn];
			filtered = applyFilter(currSample);
			// Amplitude is accumulated before hard limiting, so it still reflects signal strength.
			avgAmplitude += Math.abs(filtered);

			// Re-sample to +-1 to eliminate attenuation differences
			// between different recordings
			if (filtered >= 0.0)
			{
				// Every sample becomes ±1 with zero counted as positive, so crossings depend only
				// on sign.
				filtered = 1.0;
			}
			else
			{
				filtered = -1.0;
			}

			trace("samp", "%f", filtered);

			// Zero crossing detection
			boolean up = false;
			// Only upward crossings count, giving one crossing per cycle.
			if (filtered >= (0.0 + 0) && prevFiltered < (0.0 + 0))
			{
				up = true;
			}

			if (up)
			{
				trace("zc");
				// The first crossing only sets the reference, so N crossings yield N−1 periods.
				if (prevCrossing != 0)
				{
					// Crossings 30 samples apart give 1000 × 30 / 44100 ≈ 0.680 ms.
					double currPeriod = (1000.0 * ((sn - prevCrossing)) / 44100);
					periodAvg += currPeriod;
					periods[crossingCount] = currPeriod;
					crossingCount++;
					trace("zcPeriod (ms)", "%f", currPeriod);
				}
				prevCrossing = sn;
			}

			prevFiltered = filtered;
			advance(1);
		}

		// If there are not enough zero crossings within the line
		// frequency, then no pilot tone detected
		if (crossingCount < 20)
		{
			return false;
		}

		// Amplitude detection
		// ********************************************************
		avgAmplitude = (avgAmplitude / count);
		// This is the mean absolute filter output over every analysed sample.
		if (avgAmplitude < Tone.amplitude)
		{
			return false;
		}
		// ********************************************************

		// Calculate average zero crossing period
		// ********************************************************
		periodAvg = (periodAvg / crossingCount);
		double stdDev = 0.0, maxDev = 0.0;
		int np = crossingCount;
		for (int i = 0; i < np; ++i)
		{
			double periodDiff = periods[i] - periodAvg;
			stdDev += (periodDiff * periodDiff);
			if (Math.abs(periodDiff) > maxDev)
			{
				maxDev = Math.abs(periodDiff);
			}
		}
		// A population standard deviation (divides by np, not np − 1), taken alongside the largest
		// single deviation from the mean.
		stdDev = Math.sqrt((stdDev / np));

		// The trace calls produce no output, so this block only advances elapsedSamples.
		if (this.dumpFile != null)
		{
			reset();
			int nTrace = count;
			for (int k = 0; k < nTrace; ++k)
			{
				trace("period mean", "%f", periodAvg);
				trace("period std+", "%f", periodAvg + stdDev);
				trace("period std-", "%f", periodAvg - stdDev);
				trace("period maxDev+", "%f", periodAvg + maxDev);
				trace("period maxDev-", "%f", periodAvg - maxDev);
				trace("target mean+", "%f", Tone.periodHigh);
				trace("target mean-", "%f", Tone.periodLow);
				trace("target std+", "%f", Tone.periodTolerance + periodAvg);
				trace("target std-", "%f", periodAvg - Tone.periodTolerance);
				trace("target maxDev+", "%f", Tone.periodTolerance + periodAvg);
				trace("target maxDev-", "%f", periodAvg - Tone.periodTolerance);
				advance(1);
			}
		}

		// Periods all equal to 0.680 ms give a mean inside the window and zero deviation, so the
		// tone is accepted; a mean of 0.600 ms fails the lower bound.
		return (periodAvg > Tone.periodLow 
			&& periodAvg < Tone.periodHigh 
			&& maxDev < Tone.periodTolerance 
			&& stdDev < Tone.periodTolerance);
	}

	/**
	 * Shifts each history one place toward index 0, then computes a new output from nine inputs
	 * and the eight previous outputs. Each input is divided by 32768 and by a fixed scale
	 * constant.
	 */
	private double applyFilter(final int sample)
	{
		final int halfwayPointInt16 = 32768;
		x[0] = x[1];
		x[1] = x[2];
		x[2] = x[3];
		x[3] = x[4];
		x[4] = x[5];
		x[5] = x[6];
		x[6] = x[7];
		x[7] = x[8];
		x[8] = (double) sample / (double) halfwayPointInt16 / 5.48632977E06;
		y[0] = y[1];
		y[1] = y[2];
		y[2] = y[3];
		y[3] = y[4];
		y[4] = y[5];
		y[5] = y[6];
		y[6] = y[7];
		y[7] = y[8];
		// The feed-forward part 1, −4, 6, −4, 1 on every second input expands (1 − z⁻²)⁴, which
		// places zeros at DC and at half the sample rate; the y terms feed back earlier outputs.
		y[8] = (x[0] + x[8]) - 4.0 * (x[2] + x[6]) + 6.0 * x[4] + (-0.896311079 * y[0]) + (7.1113173104 * y[1])
			+ (-24.842571314 * y[2]) + (49.903421817 * y[3]) + (-63.043463995 * y[4]) + (51.288040726 * y[5])
			+ (-26.240248034 * y[6]) + (7.7198112487 * y[7]);
		return y[8];
	}
}
