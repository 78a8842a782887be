/*
 * Tracks a stage (AWAKE, LIGHT or DEEP) from axis motion and announces each change as an engine
 * event. onSample waits for engine state 3 and then for an event 1; from then on each sample adds
 * motion to a wakefulness score. Each later event 1 stores that score in a ten-slot ring,
 * reclassifies the stage from sums over the ring and clears the score. While paused, samples feed
 * only a stirring notice, and event 12 forces AWAKE.
 */
package galmerio;

import com.telnonex.support.Logger;

public class SleepStageTracker
{
	private static final Logger log;
	private Phase phase;
	private final MotionEngine device;
	private final ActivityWindow source;
	private int lightThreshold;
	private int awakeThreshold;
	private int sensitivity;
	private WearMode wearMode;
	private boolean paused;
	private boolean stirring;
	/**
	 * Axis values at the last wrist-mode check, used to measure change between checks.
	 */
	private final int[] val;
	/**
	 * Ring of the last ten stored scores; samplesSinceCycle is the next slot to write.
	 */
	private final int[] agedReadings;
	private int motionLimit;
	private int wakefulness;
	/**
	 * Capped maximum from the previous update, read as previousLevel. The 255 left by a reset
	 * blocks an immediate AWAKE to DEEP step.
	 */
	private int rollingAverage;
	/**
	 * Sum of the latest complete five-slot block, refreshed every fifth update.
	 */
	private int periodSum;
	/**
	 * Time accumulator shared by the motion check and the stirring check.
	 */
	private int minutePulse;
	private int samplesSinceCycle;
	private int dwellTime;
	private SleepStage stage;
	
	public SleepStageTracker(final MotionEngine ac, final ActivityWindow window) {
		this.val = new int[3];
		this.agedReadings = new int[10];
		this.device = ac;
		this.source = window;
	}
	
	public void init() {
		this.sensitivity = 50;
		this.wearMode = WearMode.WRIST;
		this.paused = false;
		this.applyWearMode();
		this.resetState();
	}
	
	public void resetState() {
		this.wakefulness = 0;
		this.stage = SleepStage.AWAKE;
		this.dwellTime = 0;
		this.rollingAverage = 255;
		this.samplesSinceCycle = 0;
		this.minutePulse = 0;
		this.periodSum = 0;
		this.phase = Phase.WAIT_INITIAL_IDLE;
		for (int i = 0; i < 10; ++i) {
			this.agedReadings[i] = 0;
		}
		this.stirring = false;
	}
	
	/**
	 * One motion test runs per 5000000 interval units on the wrist, or per 500000 in bed. The loop
	 * drops whole periods, so a long interval still gives one test. The wrist test compares each
	 * axis with its last tested value; the bed test uses the spread over the last 40 samples.
	 */
	private void accumulateMotion(final Sample sample) {
		int increment = 0;
		this.minutePulse += sample.interval;
		if (this.wearMode != WearMode.BED) {
			if (this.minutePulse < 5000000) {
				return;
			}
			while (this.minutePulse >= 5000000) {
				this.minutePulse -= 5000000;
			}
			// largest change of any axis since the last check
			int maxDelta = 0;
			for (int axis = 0; axis < 3; ++axis) {
				final int value = this.source.getAxisValueAt(axis, 0);
				maxDelta = Math.max(Math.abs(value - this.val[axis]), maxDelta);
				this.val[axis] = value;
			}
			if (maxDelta > this.motionLimit) {
				increment = 10;
			}
		}
		else {
			if (this.minutePulse < 500000) {
				return;
			}
			while (this.minutePulse >= 500000) {
				this.minutePulse -= 500000;
			}
			// largest spread of any axis over the last 40 samples
			int maxSpread = 0;
			for (int axis = 0; axis < 3; ++axis) {
				int high = this.source.getAxisValueAt(axis, 0);
				int low = high;
				for (int back = 1; back < 40; ++back) {
					final int past = this.source.getAxisValueAt(axis, -back);
					low = Math.min(low, past);
					high = Math.max(high, past);
				}
				maxSpread = Math.max(maxSpread, high - low);
			}
			if (maxSpread > this.motionLimit) {
				increment = 5;
			}
		}
		// Adding only while under 120 caps the score at 129 on the wrist and at 124 in bed.
		if (this.wakefulness < 120) {
			this.wakefulness += increment;
		}
	}
	
	/**
	 * Event 41 fires on the first reading above motionLimit. stirring then blocks repeats until
	 * more than 1000000 units have passed since that event.
	 */
	private void trackStirring(final Sample sample) {
		this.minutePulse += sample.interval;
		if (!this.stirring && this.source.getRangeOf(-1) > this.motionLimit) {
			this.stirring = true;
			this.device.notifyEvent(41);
			this.minutePulse = 0;
		}
		else if (this.minutePulse > 1000000) {
			this.stirring = false;
			this.minutePulse = 0;
		}
	}
	
	public void onSample(final Sample sample) {
		if (this.paused) {
			this.trackStirring(sample);
			return;
		}
		switch (this.phase) {
			case WAIT_INITIAL_IDLE: {
				if (this.device.getState() == 3) {
					this.phase = Phase.WAIT_MINUTE_SYNC;
					break;
				}
				break;
			}
			case MEASURING: {
				this.accumulateMotion(sample);
				break;
			}
			default: {}
		}
	}
	
	private void announceStage(final SleepStage stage) {
		switch (stage) {
			case AWAKE: {
				this.device.notifyEvent(38);
				break;
			}
			case LIGHT: {
				this.device.notifyEvent(39);
				break;
			}
			case DEEP: {
				this.device.notifyEvent(40);
				break;
			}
		}
	}
	
	private void updateStage() {
		final SleepStage stage = this.stage;
		final int previousLevel = this.rollingAverage;
		final int lightLimit = this.lightThreshold;
		final int awakeLimit = this.awakeThreshold;
		// The score is stored before summing, so recent covers this update and the four before it.
		this.agedReadings[this.samplesSinceCycle++] = Math.min(255, this.wakefulness);
		if (this.samplesSinceCycle >= 10) {
			this.samplesSinceCycle = 0;
		}
		final int recent = this.sumReadings(5, 5);
		if (this.dwellTime < 255) {
			++this.dwellTime;
		}
		if (this.samplesSinceCycle % 5 == 0) {
			this.periodSum = recent;
		}
		final int max = Math.max(recent, this.periodSum);
		this.rollingAverage = Math.min(255, max);
		final int dwellTime = this.dwellTime;
		SleepStage next = stage;
		switch (this.stage) {
			case AWAKE: {
				// Example in wrist mode (light 25, awake 150): five stored scores of 10 give max
				// 50, which is under 75 but not under 25, so AWAKE moves to LIGHT once dwellTime
				// reaches 3.
				if (max < lightLimit && previousLevel < lightLimit && dwellTime >= 3) {
					next = SleepStage.DEEP;
				}
				else if (max < awakeLimit / 2 && dwellTime >= 3) {
					next = SleepStage.LIGHT;
				}
				break;
			}
			case LIGHT: {
				if (max >= awakeLimit) {
					next = SleepStage.AWAKE;
				}
				else if (this.periodSum <= lightLimit && dwellTime > 15) {
					next = SleepStage.DEEP;
				}
				break;
			}
			case DEEP: {
				if (max >= awakeLimit) {
					next = SleepStage.AWAKE;
				}
				else if (this.periodSum > lightLimit && dwellTime > 5) {
					next = SleepStage.LIGHT;
				}
				break;
			}
			default: {
				break;
			}
		}
		if (max >= 255) {
			next = SleepStage.AWAKE;
		}
		if (stage != next) {
			this.dwellTime = 0;
			this.stage = next;
			this.announceStage(next);
		}
		else if (this.periodSum > lightLimit) {
			this.dwellTime = 0;
		}
	}
	
	/**
	 * Event 1 clears wakefulness even before measuring starts.
	 */
	public void onEvent(final int event) {
		if (event == 1) {
			switch (this.phase) {
				case WAIT_MINUTE_SYNC: {
					this.phase = Phase.MEASURING;
					break;
				}
				case MEASURING: {
					this.updateStage();
					break;
				}
			}
			this.wakefulness = 0;
		}
		else if (event == 12) {
			this.resetToAwake();
		}
	}
	
	/**
	 * Returns the most recently stored score while measuring, otherwise 255.
	 */
	public int currentLevel() {
		int level = 255;
		if (this.phase == Phase.MEASURING) {
			level = this.sumReadings(1, 1);
		}
		return Math.min(level, 255);
	}
	
	/** Sums {@code count} readings of the ring buffer, starting {@code back} slots behind the write position. */
	private int sumReadings(final int back, final int count) {
		// back must be at most 10, since the start index wraps only once.
		int index = this.samplesSinceCycle - back;
		if (index < 0) {
			index += 10;
		}
		int sum = 0;
		for (int i = 0; i < count; ++i) {
			if (index >= 10) {
				index = 0;
			}
			sum += this.agedReadings[index];
			++index;
		}
		return sum;
	}
	
	public SleepStage getStage() {
		return this.stage;
	}
	
	/**
	 * Filling the ring with 255 keeps every sum at 255 or more, so the stage stays AWAKE until
	 * five new scores fill a block. phase is left unchanged.
	 */
	public void resetToAwake() {
		this.wakefulness = 0;
		this.rollingAverage = 255;
		this.samplesSinceCycle = 0;
		this.minutePulse = 0;
		for (int i = 0; i < 10; ++i) {
			this.agedReadings[i] = 255;
		}
		if (this.stage != SleepStage.AWAKE) {
			this.stage = SleepStage.AWAKE;
			this.dwellTime = 0;
			this.device.notifyEvent(38);
		}
	}
	
	public int getThreshold(final ThresholdKind tk) {
		int threshold = 0;
		switch (tk) {
			case AWAKE: {
				threshold = this.awakeThreshold;
				break;
			}
			case LIGHT: {
				threshold = this.lightThreshold;
				break;
			}
		}
		return threshold;
	}
	
	public void setThreshold(final ThresholdKind tk, final int threshold) {
		switch (tk) {
			case AWAKE: {
				this.awakeThreshold = threshold;
				break;
			}
			case LIGHT: {
				this.lightThreshold = threshold;
				break;
			}
		}
	}
	
	/**
	 * previous is the five-slot sum one update earlier and oldest the five slots before the
	 * current window. Outside AWAKE this reports a rising sum above the light threshold.
	 */
	public boolean isAwakeNow() {
		final boolean awake = this.stage == SleepStage.AWAKE;
		final int current = this.sumReadings(5, 5);
		final int oldest = this.sumReadings(10, 5);
		final int previous = this.sumReadings(6, 5);
		return (previous > 0 && current >= previous && current > oldest && current > this.lightThreshold) || awake;
	}
	
	/** Linearly maps {@code value} from the range [low, high] onto [atLow, atHigh]. */
	private static int interpolate(final int value, final int high, final int low, final int atHigh, final int atLow) {
		// Integer division truncates toward zero. Example: value 75 over [50, 100] onto [10, 5]
		// gives 25 * -5 / 50 = -2, plus 10 is 8.
		return (value - low) * (atHigh - atLow) / (high - low) + atLow;
	}
	
	/**
	 * Overwrites any thresholds set through setThreshold. In bed, sensitivity 0 to 100 maps
	 * motionLimit from 15 down to 5.
	 */
	private void applyWearMode() {
		if (this.wearMode == WearMode.BED) {
			this.lightThreshold = 10;
			this.awakeThreshold = 150;
			if (this.sensitivity == 50) {
				this.motionLimit = 10;
			}
			else if (this.sensitivity > 50) {
				this.motionLimit = interpolate(this.sensitivity, 100, 50, 5, 10);
			}
			else {
				this.motionLimit = interpolate(this.sensitivity, 50, 0, 10, 15);
			}
		}
		else {
			this.lightThreshold = 25;
			this.awakeThreshold = 150;
			this.motionLimit = 20;
		}
	}
	
	/**
	 * Thresholds are reapplied even when the mode is unchanged, but stage state resets only on a
	 * real change.
	 */
	public void setWearMode(final WearMode wm) {
		final WearMode wearMode = this.wearMode;
		this.wearMode = wm;
		this.applyWearMode();
		if (this.wearMode != wearMode) {
			this.resetState();
		}
	}
	
	static {
		log = Logger.forClass(SleepStageTracker.class);
	}
	
	public enum SleepStage
	{
		AWAKE, 
		LIGHT, 
		DEEP;
	}
	
	public enum WearMode
	{
		BED, 
		WRIST;
	}
	
	public enum ThresholdKind
	{
		LIGHT, 
		AWAKE;
	}
	
	/**
	 * Phases run in this order: wait for engine state 3, wait for event 1, then measure.
	 */
	enum Phase
	{
		WAIT_INITIAL_IDLE, 
		WAIT_MINUTE_SYNC, 
		MEASURING;
	}
}
