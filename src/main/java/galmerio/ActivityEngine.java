/*
 * Keeps a table of 32 pace bins, each holding an energy value and a mets value derived from it.
 * setProfile seeds the table from a body-size estimate, importState restores it, and calibration
 * frames refine it. A frame is start, then addSample or correct for each sample, then finish.
 * Samples add time and length to per-bin accumulators. finish turns these into usage shares,
 * rejects frames spread too widely, spreads the gap between target and modelled energy over
 * heavily used bins, interpolates between touched bins and recomputes mets. exportState and
 * importState move the state through a fixed 877-byte little-endian layout.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

public final class ActivityEngine {

	private static final Logger LOG = Logger.forClass(ActivityEngine.class);

	/**
	 * Sizes the state's pace-bin array and both per-frame arrays; readSettings reports it as
	 * settings[4].
	 */
	private static final int MAX_BINS = 32;
	private static final int ENGINE_VER_SUPPORTED = 23;
	/**
	 * 13 header bytes plus 32 bins of 27 bytes each (three 8-byte doubles, a 2-byte short and one
	 * byte): 13 + 864 = 877.
	 */
	private static final int ENCODED_LENGTH = 877;

	private static final double MIN_WIDTH = 58.0;
	private static final double MAX_WIDTH = 82.0;
	private static final double MIN_HEIGHT = 58.0;
	private static final double MAX_HEIGHT = 78.0;

	/**
	 * Thirty-three ascending limits bound 32 bins: bin i spans BIN_LIMITS[i] up to
	 * BIN_LIMITS[i+1], setProfile stores the midpoint of each span, and getRecord reports the
	 * lower limit.
	 */
	private static final int[] BIN_LIMITS = new int[]{250, 254, 258, 263, 268, 274, 280, 287, 294, 302, 310, 319, 328, 338,
			348, 360, 373, 386, 401, 418, 438, 460, 484, 510, 540, 575,
			610, 650, 695, 740, 800, 900, 1000};

	/**
	 * Male profiles use HIGH_FACTORS and the others LOW_FACTORS; setProfile reads them at loop
	 * index i, which starts at 1, so entry i scales pace bin i - 1.
	 */
	private static final double[] HIGH_FACTORS = new double[]{0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.91, 0.92, 0.93, 0.94,
			0.96, 0.98, 0.99, 1.01, 1.02, 1.03, 0.90, 0.95, 1.00, 1.025, 1.015, 1.00,
			1.00, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00};

	private static final double[] LOW_FACTORS = new double[]{0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90, 0.90,
			0.93, 0.96, 0.99, 1.01, 1.03, 1.05, 0.95, 0.95, 0.95, 0.975, 1.00, 1.00,
			1.00, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00};

	/**
	 * Percentages indexed by the band of this frame's share, then the band of the bin's stored
	 * peak share; equal bands always give 50.
	 */
	private final int[][] bandFactors;

	private final EngineState state;

	/**
	 * Number of usable bins: 0 after reset, 32 after setProfile or a successful importState; every
	 * per-bin loop and the reversed record indexing stop at it.
	 */
	private int binCount;

	// Tracks validity of State data -- i.e. engine is ready for operation
	private boolean valid;

	/**
	 * Per-frame values zeroed by start: target is what the measured energy is compared against,
	 * totalEnergy sums sample lengths and totalTime sums sample times.
	 */
	private int target;
	private int totalEnergy;
	private int totalTime;

	/**
	 * Per-frame accumulators: energy sums sample time, midpoint sums sample length, and share
	 * holds the rounded percentage of frame time set at finish.
	 */
	private final Bin[] bins = new Bin[MAX_BINS];
	/**
	 * Energy distributeEnergy added to each bin in the current frame; cleared at every finish and
	 * read by the edge adjustments.
	 */
	private final double[] binEnergy = new double[MAX_BINS];

	/**
	 * When true, finish compares the target with the summed sample lengths instead of the
	 * time-weighted bin energies.
	 */
	private boolean useRawEnergy;

	/**
	 * Creates all 32 PaceBin and Bin objects up front; the methods here only overwrite their
	 * fields, and reset leaves valid false until setProfile or importState succeeds.
	 */
	public ActivityEngine() {
		bandFactors = new int[][]{{50, 35, 25, 15}, {65, 50, 35, 25}, {75, 60, 50, 35}, {90, 75, 65, 50}};

		PaceBin[] avgPace = new PaceBin[MAX_BINS];
		for (int i = 0; i < MAX_BINS; i++) {
			avgPace[i] = new PaceBin(0, 0, 0, 0, 0);
			bins[i] = new Bin();
		}

		state = new EngineState(0, 0, 0, 0, false, false, avgPace);

		reset();
	}

	/**
	 * Returns 0 for non-positive distance or time; otherwise scales distance / time by 3.6, the
	 * m/s to km/h factor, and uses the stored weight with time as the frame length.
	 */
	public double energyForPace(double distance, double time) {
		if (distance <= 0 || time <= 0) {
			return 0;
		}
		return metEnergy(state.weight, 3.6 * (distance / time), time);
	}

	/**
	 * Piecewise linear in mph across three speed bands, times weight, then times 1000 and
	 * frameLength / 3600. Example: 3.218688 km/h is 2 mph, giving (0.786 + 0.354) × weight = 1.14
	 * × weight; speeds at or below zero give 0.
	 */
	double metEnergy(double weight, double speed, double frameLength) {
		double miles = speed / 1.609344; // km/h -> mph
		double energy = 0.0;
		if (miles <= 0.0) {

		} else if (miles < 3.5) {
			energy = (((0.393 * miles) + 0.354) * weight);
		} else if (miles < 5.0) {
			energy = (((1.267 * miles) - 2.705) * weight);
		} else {
			energy = (((0.837 * miles) - 0.555) * weight);
		}

		double mets = energy * 1000.0;
		return mets * frameLength / 3600.0;
	}

	/**
	 * Scales durationMs by 0.001 before metEnergy; both callers here pass a bin's pace as the
	 * duration.
	 */
	private double energyFromSpeed(int weight, double speed, double durationMs) {
		return metEnergy(weight, speed, durationMs * 0.001);
	}

	/**
	 * Clamps height to 58..78 but not weight, stores the profile, fills pace, energy (unless
	 * calibrated) and mets for every bin, then marks the engine valid.
	 */
	public void setProfile(int height, int weight, int year, boolean male) {
		if (height > 78) {
			height = 78;
		} else if (height < 58) {
			height = 58;
		}

		state.version = ENGINE_VER_SUPPORTED;
		state.height = height;
		state.weight = weight;
		state.year = year;
		state.male = male;

		// Rounded to nearest, then clamped to 20..36. Example: weight 160 and height 70 give 160 /
		// 4900 × 703 = 22.96, plus 0.5 = 23.46, truncated to 23.
		double bmi = (weight / (height * (double) height) * 703.0) + 0.5;

		int bmiI = (int) bmi;
		if (bmiI > 36) {
			bmiI = 36;
		} else if (bmiI < 20) {
			bmiI = 20;
		}
		bmi = bmiI;

		double estW;
		double estH;

		// Example, male with bmi 23 and height 70: (-17.687 + 12.53) / 100 × 2 + 1 = 0.8969, × 70
		// + 3.5 = 66.28, rounded to 66; estH becomes 68.
		if (male) {
			estW = ((-0.769 * bmi) + 12.53) / 100.0 * 2.0 + 1.0;
			estW = (estW * height) + 3.5;
			estH = height - 2;
		} else {
			estW = ((-1.39 * bmi) + 34.78) / 100.0 * 1.5 + 1.0;
			estW = (estW * height) + 3.0;
			estH = height - 1;
			if (bmi < 25) {
				estW += 2.5;
			}
		}

		estH += 0.5;
		estH = (int) estH;

		estW += 0.5;
		estW = (int) estW;

		// Clamp between limits
		estW = Math.min(Math.max(estW, MIN_WIDTH), MAX_WIDTH);
		estH = Math.min(Math.max(estH, MIN_HEIGHT), MAX_HEIGHT);

		int ixH;
		double energyTarget;
		double factor;
		double speed;
		int ix = 0;

		// i runs from 1 to 32 over consecutive limit pairs while ix fills bins 0..31, so binCount
		// ends at 32.
		for (int i = 1; i < BIN_LIMITS.length; ++i) {
			ixH = BIN_LIMITS[i - 1];
			double mid = (ixH + BIN_LIMITS[i]) / 2.0;

			if (male) {
				factor = HIGH_FACTORS[i];
			} else {
				factor = LOW_FACTORS[i];
			}

			// Midpoints under 419 use a quadratic in pace plus an estW term; the rest use an estH
			// term plus a reciprocal of pace whose coefficient rises with estH. Example: mid 252
			// and estW 66 give 95.256 - 355.32 + 116.886 + 307 = 163.82, then × 0.90 = 147.44.
			if (mid < 419) {
				energyTarget = (0.0015 * (mid * mid)) - (1.410 * mid) + 1.771 * estW + 307;
			} else {
				energyTarget = 1.771 * estH;

				if (estH <= 58) {
					energyTarget = energyTarget + (19000.0 / mid) - 72.0;
				} else if (estH <= 59) {
					energyTarget = energyTarget + (19500.0 / mid) - 74.0;
				} else if (estH <= 60) {
					energyTarget = energyTarget + (20000.0 / mid) - 76.0;
				} else if (estH <= 61) {
					energyTarget = energyTarget + (21000.0 / mid) - 78.0;
				} else if (estH <= 62) {
					energyTarget = energyTarget + (22500.0 / mid) - 81.0;
				} else if (estH <= 63) {
					energyTarget = energyTarget + (24000.0 / mid) - 85.0;
				} else if (estH <= 64) {
					energyTarget = energyTarget + (25500.0 / mid) - 88.0;
				} else if (estH <= 65) {
					energyTarget = energyTarget + (26000.0 / mid) - 89.0;
				} else if (estH <= 66) {
					energyTarget = energyTarget + (27000.0 / mid) - 92.0;
				} else if (estH <= 67) {
					energyTarget = energyTarget + (28500.0 / mid) - 95.0;
				} else if (estH <= 68) {
					energyTarget = energyTarget + (30000.0 / mid) - 98.0;
				} else if (estH <= 69) {
					energyTarget = energyTarget + (31500.0 / mid) - 101.0;
				} else if (estH <= 70) {
					energyTarget = energyTarget + (32500.0 / mid) - 103.0;
				} else if (estH <= 71) {
					energyTarget = energyTarget + (33500.0 / mid) - 106.0;
				} else if (estH <= 72) {
					energyTarget = energyTarget + (35000.0 / mid) - 109.0;
				} else if (estH <= 73) {
					energyTarget = energyTarget + (36000.0 / mid) - 111.0;
				} else if (estH <= 74) {
					energyTarget = energyTarget + (37500.0 / mid) - 114.0;
				} else if (estH <= 75) {
					energyTarget = energyTarget + (39000.0 / mid) - 117.0;
				} else if (estH <= 76) {
					energyTarget = energyTarget + (40500.0 / mid) - 121.0;
				} else if (estH <= 77) {
					energyTarget = energyTarget + (41500.0 / mid) - 124.0;
				} else {
					energyTarget = energyTarget + (42000.0 / mid) - 126.0;
				}
			}

			// Range multiplier
			energyTarget *= factor;

			// Once calibrated, the stored energy is kept instead of the estimate
			state.paceBins[ix].pace = mid;
			if (!state.calibrated) {
				state.paceBins[ix].energy = energyTarget;
			} else {
				energyTarget = state.paceBins[ix].energy;
			}
			// Turns the bin energy back into a speed; after calibration the stored energy drives
			// mets, so they follow the calibrated table with the new weight.
			speed = energyTarget * 36.0 / mid;
			state.paceBins[ix].mets = energyFromSpeed(weight, speed, mid); // recomputing mets
			++ix;
		}

		binCount = ix;
		valid = true;
	}

	public int getBinCount() {
		return binCount;
	}

	public void setBinCount(int binCount) {
		this.binCount = binCount;
	}

	/**
	 * Record index ix maps to bin binCount - 1 - ix, so index 0 is the highest-pace bin and
	 * indexes past the end fall back to bin 0; pace stays 0 when binCount is 0.
	 */
	public CalibrationEntry getRecord(int ix) {
		int binIx;
		if (ix > binCount - 1) {
			binIx = 0;
		} else {
			binIx = binCount - 1 - ix;
		}

		int pace = 0;
		if (binIx >= 0 && binIx < binCount) {
			pace = BIN_LIMITS[binIx];
		}

		// Rounds and caps at 255, then narrows to a signed byte, so values 128 to 255 come out
		// negative (200 becomes -56).
		byte joules = (byte) Math.min((state.paceBins[binIx].energy + 0.5), 255);
		byte mets = (byte) Math.min((state.paceBins[binIx].mets + 0.5), 255);

		return new CadenceRow((byte) ix, (short) pace, joules, mets);
	}

	/**
	 * Uses the same reversed index as getRecord and overwrites energy, mets and pace from
	 * distancePerStep, caloriesPerStep and minCadence; binCount and valid stay as they are.
	 */
	public void setRecord(CadenceRow nr) {
		int ix = nr.rowIndex();
		if (ix > binCount - 1) {
			ix = 0;
		} else {
			ix = binCount - 1 - ix;
		}

		state.paceBins[ix].energy = nr.distancePerStep();
		state.paceBins[ix].mets = nr.caloriesPerStep();

		state.paceBins[ix].pace = nr.minCadence();
	}

	/**
	 * settings needs at least 5 slots and varying at least 2; MAX_BINS is reported, not binCount.
	 */
	public void readSettings(int[] settings, boolean[] varying) {
		settings[0] = state.version;
		settings[1] = state.height;
		settings[2] = state.weight;
		settings[3] = state.year;
		settings[4] = MAX_BINS;

		varying[0] = state.male;
		varying[1] = state.calibrated;
	}

	/**
	 * Returns false for null or short input; otherwise resets, decodes the exportState layout, and
	 * accepts only ENGINE_VER_SUPPORTED with pace never decreasing across all bins, setting
	 * binCount to 32 and valid. Every rejection leaves the engine reset.
	 */
	public boolean importState(byte[] array) {
		if (array == null || array.length < ENCODED_LENGTH) {
			return false;
		}

		int ix;
		reset();

		ix = 0;
		state.version = array[ix++];
		state.height = array[ix++];
		state.weight = ByteUtil.readShortLE(array, ix);
		ix += 2;
		state.year = array[ix++];

		state.male = ByteUtil.readBoolean(array, ix);
		ix += 4;
		state.calibrated = ByteUtil.readBoolean(array, ix);
		ix += 4;

		int count = 0;
		// The 864 bytes after the 13-byte header hold exactly 32 records of 27 bytes; bytes past
		// 877 are ignored.
		while (ix < ENCODED_LENGTH) {
			PaceBin sto = state.paceBins[count];
			sto.pace = ByteUtil.readDoubleLE(array, ix);
			ix += 8;
			sto.energy = ByteUtil.readDoubleLE(array, ix);
			ix += 8;
			sto.mets = ByteUtil.readDoubleLE(array, ix);
			ix += 8;
			sto.updateCount = ByteUtil.readShortLE(array, ix);
			ix += 2;
			sto.peakShare = array[ix++];
			++count;
		}

		// Because last starts at 0, a negative first pace also rejects the import.
		if (state.version == ENGINE_VER_SUPPORTED) {
			double last = 0;
			int length = state.paceBins.length;
			for (count = 0; count < length; ++count) {
				if (state.paceBins[count].pace < last) {
					reset();
					return false;
				}
				last = state.paceBins[count].pace;
			}
			valid = true;
			binCount = count;
			return true;
		} else {
			reset();
		}

		return false;
	}

	/**
	 * Returns null until valid is set; otherwise writes every bin in the layout importState reads,
	 * whatever binCount is.
	 */
	public byte[] exportState() {
		byte[] array = valid ? new byte[ENCODED_LENGTH] : null;
		if (valid) {
			int ix = 0;

			array[ix++] = state.getVersion();
			array[ix++] = ByteUtil.extractByte(state.getHeight(), 0);
			ByteUtil.writeShortLE(array, ix, state.getWeight());
			ix += 2;
			array[ix++] = ByteUtil.extractByte(state.getYear(), 0);

			ByteUtil.writeBoolean(array, ix, state.isMale());
			ix += 4;
			ByteUtil.writeBoolean(array, ix, state.isCalibrated());
			ix += 4;

			PaceBin[] bins = state.getPaceBins();
			for (PaceBin bin : bins) {
				ByteUtil.writeDoubleLE(array, ix, bin.getPace());
				ix += 8;
				ByteUtil.writeDoubleLE(array, ix, bin.getEnergy());
				ix += 8;
				ByteUtil.writeDoubleLE(array, ix, bin.getMets());
				ix += 8;
				ByteUtil.writeShortLE(array, ix, bin.getUpdateCount());
				ix += 2;
				array[ix++] = ByteUtil.extractByte(bin.getPeakShare(), 0);
			}
		}
		return array;
	}

	/**
	 * Clears pace, updateCount, peakShare, the profile and the calibrated flag, but keeps each
	 * bin's energy and mets.
	 */
	public void reset() {
		int length = state.paceBins.length;
		for (int i = 0; i < length; i++) {
			state.paceBins[i].pace = 0;
			state.paceBins[i].updateCount = 0;

			state.paceBins[i].peakShare = 0;
		}

		state.height = 0;
		state.weight = 0;
		state.year = 0;
		state.version = 0;

		state.calibrated = false;

		binCount = 0;
		valid = false;
	}

	/**
	 * Returns the last bin whose lower limit is at or below pace, capped by binCount. Example: 260
	 * fails < 254 and < 258, passes < 263, giving 2; paces under 254 give 0, 900 or more give
	 * binCount - 1, and binCount 0 gives -1.
	 */
	int binIndexFor(int pace) {
		int length = BIN_LIMITS.length;

		int ix = 1;
		while (ix < binCount && ix < length) {
			if (pace < BIN_LIMITS[ix]) {
				return ix - 1;
			}
			++ix;
		}

		return binCount - 1;
	}

	/**
	 * Clears the per-frame accumulators; earlier frames survive only in the pace bins' energies,
	 * peak shares and update counts.
	 */
	public void start(int target, boolean useRawEnergy) {
		this.useRawEnergy = useRawEnergy;

		for (int i = 0; i < MAX_BINS; i++) {
			bins[i].share = 0;
			bins[i].energy = 0;
			bins[i].midpoint = 0;
		}

		this.target = target;
		this.totalEnergy = 0;
		this.totalTime = 0;
	}

	/**
	 * Shares 0..24, 25..49, 50..79 and 80 or more map to bands 0..3.
	 */
	private int bandOf(int val) {
		if (val < 25) {
			return 0;
		} else if (val < 50) {
			return 1;
		} else if (val < 80) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Same reversal as getRecord, so getRecord(reverseIndex(b)) reads bin b for any b below
	 * binCount.
	 */
	private int reverseIndex(int ix) {
		if (ix > binCount - 1) {
			ix = 0;
		} else {
			ix = binCount - 1 - ix;
		}
		return ix;
	}

	private class Bin {
		int midpoint;
		int energy;
		int share;
	}

	/**
	 * When peakShare is positive, factor is first scaled by bandFactors: share 40 (band 1) against
	 * peakShare 85 (band 3) gives 25, so × 0.25. The bin's peak share then keeps the larger value
	 * and its update count rises.
	 */
	private void distributeEnergy(int ix, double ePerMs, double factor) {
		int intendedShare = bins[ix].share;
		int hits = state.paceBins[ix].peakShare;
		if (state.paceBins[ix].peakShare > 0) {
			int intended = bandOf(intendedShare);
			int hit = bandOf(hits);
			factor *= bandFactors[intended][hit] / 100.0;
		}

		double binE = ePerMs * factor;

		binEnergy[ix] = binE;

		state.paceBins[ix].energy += binE;

		state.paceBins[ix].peakShare = Math.max(hits, intendedShare);
		state.paceBins[ix].updateCount++;
	}

	boolean addSample(int length, int dist, int time) {
		return update(length, dist, time, false);
	}

	/**
	 * Without endOfFrame it only accumulates and returns true. At a frame's end it returns false,
	 * leaving the pace bins unchanged, when usage is too spread out; otherwise it calibrates and
	 * returns true.
	 */
	boolean update(int length, int dist, int time, boolean endOfFrame) {
		if (time > 0) {
			// Samples with time 0 are skipped, which keeps dist / time from dividing by zero; the
			// division truncates, so dist 1000 over time 3 gives pace 333.
			int binIx = binIndexFor(dist / time);

			bins[binIx].midpoint += length;
			bins[binIx].energy += time;

			totalEnergy += length;
			totalTime += time;
		}

		if (!endOfFrame) {
			return true;
		}

		int count;
		double speed;

		// Find range of usage percentage for each speed range
		int green = 0;
		int red = 0;
		double green_usage = 0;
		double red_usage = 0;
		for (int i = 0; i < MAX_BINS; i++) {
			binEnergy[i] = 0;
		}

		count = binCount;
		for (int i = 0; i < count; ++i) {
			if (bins[i].energy == 0) {
				bins[i].share = 0;
			} else {
				// Rounded percentage of frame time: 300 of 1000 gives (30000 + 500) / 1000 = 30.
				// With no timed samples every share is 0, the checks fail and the method returns
				// before dividing by totalTime.
				bins[i].share = (bins[i].energy * 100 + (totalTime >> 1)) / totalTime;
				if (state.paceBins[i].pace < 419) {
					green++;
					green_usage += bins[i].share;
				} else {
					red++;
					red_usage += bins[i].share;
				}
			}
		}

		// Accept when at least 90 % of the time falls in either pace range
		// or within any 6 bins of each other
		boolean okay;
		if (green_usage >= 90 || red_usage >= 90) {
			okay = true;
		} else {
			okay = false;
			// Windows start at bins 0 through binCount - 7; the first summing to 90 or more ends
			// the search.
			count = binCount - 6;
			for (int l = 0; l < count && !okay; ++l) {
				int usage = 0;
				for (int m = 0; m < 6; ++m) {
					usage += bins[m + l].share;
				}
				if (usage >= 90) {
					okay = true;
				}
			}
		}

		if (!okay) {
			return false;
		}

		double isolate_measured = 0;
		double noisolate_measured = 0;

		// Sum the modelled energy, separating rarely used bins whose neighbours are also rarely used
		for (int k = 0; k < binCount; ++k) {
			// Time spent in the bin times the bin's current energy.
			double binE = bins[k].energy * state.paceBins[k].energy;

			if (bins[k].share < 15 && (k <= 0 || bins[k - 1].share < 15)
					&& (k >= binCount - 1 || bins[k + 1].share < 15)) {
				isolate_measured += binE;
			} else {
				noisolate_measured += binE;
			}
		}

		double measured_energy;
		if (useRawEnergy) {
			measured_energy = totalEnergy;
		} else {
			measured_energy = isolate_measured + noisolate_measured;
		}
		// Example: target 1000, measured 900 and totalTime 500 give offset 100, relative error 0.1
		// and ePerMs 0.2.
		double offset = target - measured_energy;
		double bad = offset / target;
		double abs = Math.abs(bad);

		double ePerMs = offset / totalTime;

		// Shares of 30 or more, or 15 to 29, take the correction, damped to 0.7 or 0.5 when the
		// error is under 15% and the bin was updated before; shares under 15 get none.
		for (int k = 0; k < binCount; ++k) {
			int share = bins[k].share;
			if (share >= 30) {
				distributeEnergy(k, ePerMs, abs < 0.15 && state.paceBins[k].updateCount > 0 ? 0.7 : 1.0);
			} else if (share >= 15) {
				distributeEnergy(k, ePerMs, abs < 0.15 && state.paceBins[k].updateCount > 0 ? 0.5 : 1.0);
			}
		}

		// Anchors for interpolation: bin 0, each bin with a positive peak share and pace up to
		// 472, then such bins above 472, then a closing bin.
		int[] bounds = new int[MAX_BINS];
		int boundsIx = 0;
		bounds[boundsIx] = 0;
		boundsIx++;
		count = binCount;
		boolean isInited = false;

		int gr = 1;
		for (; gr < count; gr++) {
			if (state.paceBins[gr].pace > 472) {
				break;
			}
			if (state.paceBins[gr].peakShare > 0) {
				bounds[boundsIx] = gr;
				boundsIx++;
				isInited = true;
			}
		}

		// With no such bin up to 472, the first anchor becomes gr - 1, the last bin before pace
		// passes 472 or the last bin.
		if (!isInited) {
			bounds[0] = gr - 1;
		}

		isInited = false;
		for (int k = gr; k < count; k++) {
			if (state.paceBins[k].peakShare > 0) {
				bounds[boundsIx] = k;
				boundsIx++;
				isInited = true;
			}
		}

		// The closing anchor is count - 1 when a bin above 472 has a peak share; otherwise it
		// repeats gr - 1.
		if (!isInited) {
			bounds[boundsIx] = gr - 1;
			boundsIx++;
		} else {
			bounds[boundsIx] = count - 1;
			boundsIx++;
		}

		int outlier;
		int lower = 0;
		int upper;
		// Bin 0, when it leads more anchors, also takes this frame's increment of the next anchor;
		// the last bin does the same from the anchor before it when there are over three anchors.
		if (boundsIx > 2 && bounds[0] == 0) {
			state.paceBins[bounds[0]].energy += binEnergy[bounds[1]];
		}

		if (boundsIx > 3 && bounds[boundsIx - 1] == (binCount - 1)) {
			state.paceBins[bounds[boundsIx - 1]].energy += binEnergy[bounds[boundsIx - 2]];
		}

		// Interpolate energy linearly between neighbouring bounds
		for (int j = 1; j < boundsIx; ++j) {
			upper = bounds[j];
			outlier = upper - bounds[j - 1];
			// Bins between anchors two or more apart are set on a straight line: energy 100 at bin
			// 2 and 70 at bin 5 give delta 10, so bins 3 and 4 become 90 and 80.
			if (outlier >= 2) {
				lower = bounds[j - 1];
				upper = bounds[j];
				double sum = state.paceBins[lower].energy;
				double delta = (sum - state.paceBins[upper].energy) / outlier;
				sum -= delta;
				for (int k = lower + 1; k < upper; ++k) {
					state.paceBins[k].energy = sum;
					sum -= delta;
				}
			}
		}

		// Recomputes every bin's mets from its possibly changed energy, as setProfile does, using
		// the stored weight.
		for (int k = 0; k < binCount; ++k) {
			double pace = state.paceBins[k].pace;

			speed = state.paceBins[k].energy * 36.0 / pace;
			state.paceBins[k].mets = energyFromSpeed(state.weight, speed, pace); // recomputing mets
		}

		state.calibrated = true;
		return okay;
	}

	/**
	 * Only when the record's minCadence equals range does it add a sample with time midpoint, dist
	 * range × midpoint and length distancePerStep × midpoint; dist / time gives back range, so the
	 * sample lands in that bin.
	 */
	public void correct(int range, int midpoint) {
		int ix = reverseIndex(binIndexFor(range));
		CalibrationEntry val = getRecord(ix);
		if (val.minCadence() == range) {
			addSample(val.distancePerStep() * midpoint, range * midpoint, midpoint);
		}
	}

	/**
	 * The closing sample has time 0 and adds nothing, so the result depends only on earlier
	 * samples.
	 */
	public boolean finish() {
		return update(0, 0, 0, true);
	}

	/**
	 * With binCount 0, as after reset, binIndexFor gives -1 and the array access throws.
	 */
	public double energyAt(int pace) {
		int ix = binIndexFor(pace);
		return state.paceBins[ix].energy;
	}

}
