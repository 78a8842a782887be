/*
 * Times a repeating motion with a state machine, while subclasses decide whether a candidate event
 * is present (testSamples) and what each of three outcomes does (applyAction). advance goes from
 * idle (0) to tracking (1) on the first accepted candidate. It then accepts later candidates only
 * after an adaptive minimum interval and averages the stored intervals into threshold. A gap
 * longer than maxWait drops it to a pause (2); from there a new candidate restarts tracking and a
 * long silence returns to idle. switchMode sets subState, which picks the gating rules, and reset
 * must run before advance because it allocates history.
 */
package galmerio;

import com.telnonex.support.Logger;

abstract class AdaptiveDetector
{
	private static final Logger log;
	final ActivityWindow sensor;
	final MotionEngine device;
	int state;
	int subState;
	/**
	 * threshold is the mean accepted interval, maxWait the longest gap before tracking is lost,
	 * and limit the base minimum interval between candidates.
	 */
	int threshold;
	int maxWait;
	int limit;
	/**
	 * Backup for subState 2: savedLimit holds threshold, savedThreshold holds maxWait and savedMax
	 * holds limit, and switchMode restores them in that same pairing.
	 */
	private int savedThreshold;
	private int savedMax;
	private int savedLimit;
	/**
	 * Set by subclasses. Mode 1 selects its own limit targets in checkCondition, and any mode
	 * other than 2 enables the short-average check in averageWindow.
	 */
	int mode;
	int elapsed;
	/**
	 * Out slot for testSamples; a positive value left there replaces limit.
	 */
	final int[] probe;
	/**
	 * elapsed at the last passed check, which exceedsThreshold subtracts from its energy-based
	 * intervals.
	 */
	int lastCrossing;
	/**
	 * Ring of recent accepted intervals. Writes index it with writeIndex & 3, which matches the
	 * default window of 4.
	 */
	int[] history;
	int writeIndex;
	/**
	 * Intervals accepted since tracking restarted, capped at params[0]. The adaptive rules apply
	 * only once it is full.
	 */
	int windowFill;
	final int SLOT_WINDOW;
	final int SLOT_THRESHOLD;
	final int SLOT_LIMIT;
	final int SLOT_MAX_WAIT;
	private final int[] defaults;
	int[] params;
	private final OrientationTracker timer;
	
	/**
	 * Mean of the stored intervals. A sum below 960000 (a mean under 240000 with four entries)
	 * sets state 2. Outside subState 0 it also clears the counters and reports outcome 1. advance
	 * inspects state right after calling this.
	 */
	int averageWindow() {
		int sum = 0;
		final int count = this.params[0];
		for (int i = 0; i < count; ++i) {
			sum += this.history[i];
		}
		if (this.mode != 2 && sum < 960000) {
			if (this.subState != 0) {
				this.windowFill = 0;
				this.elapsed = 0;
				this.applyAction(1);
			}
			this.state = 2;
		}
		return sum / count;
	}
	
	AdaptiveDetector(final MotionEngine ac, final ActivityWindow window) {
		this.probe = new int[1];
		this.SLOT_WINDOW = 0;
		this.SLOT_THRESHOLD = 1;
		this.SLOT_LIMIT = 2;
		this.SLOT_MAX_WAIT = 3;
		// Window 4, threshold 400000, limit 250000 and maxWait 900000, in the units of the delta
		// passed to advance.
		this.defaults = new int[] { 4, 400000, 250000, 900000 };
		this.sensor = window;
		this.device = ac;
		this.timer = this.device.getClassifier();
		this.params = this.defaults;
	}
	
	public void reset() {
		this.windowFill = 0;
		this.state = 0;
		this.threshold = this.params[1];
		this.maxWait = this.params[3];
		this.limit = this.params[2];
		this.subState = 0;
		this.elapsed = 0;
		final int count = this.params[0];
		// Filling history with threshold makes the first averages start from it; writeIndex and
		// lastCrossing keep their values.
		this.history = new int[count];
		for (int i = 0; i < count; ++i) {
			this.history[i] = this.threshold;
		}
	}
	
	/**
	 * Mode 13 stashes the learned values and loads defaults. Mode 12 restores them when leaving
	 * subState 2. Mode 11 drops them for defaults.
	 */
	void switchMode(final int state) {
		switch (state) {
			case 12: {
				if (this.subState == 2) {
					this.threshold = this.savedLimit;
					this.maxWait = this.savedThreshold;
					this.limit = this.savedMax;
					this.windowFill = 0;
				}
				this.subState = 1;
				break;
			}
			case 13: {
				this.subState = 2;
				this.savedLimit = this.threshold;
				this.savedThreshold = this.maxWait;
				this.savedMax = this.limit;
				this.threshold = this.params[1];
				this.maxWait = this.params[3];
				this.limit = this.params[2];
				break;
			}
			case 11: {
				this.threshold = this.params[1];
				this.maxWait = this.params[3];
				this.limit = this.params[2];
				this.subState = 0;
				this.windowFill = 0;
				break;
			}
		}
	}
	
	/**
	 * Gates a candidate on the sensor's ranges, with separate floors per subState, then asks
	 * testSamples. On success it may retune limit and stores elapsed in lastCrossing, so a call
	 * has side effects even when its result is ignored.
	 */
	boolean checkCondition() {
		boolean passed = true;
		final int range = this.sensor.getRange();
		final int currentTime = this.sensor.getCurrentTime();
		final int subState = this.subState;
		switch (subState) {
			case 0: {
				final int rangeOf = this.sensor.getRangeOf(currentTime);
				if (rangeOf < 60 || (range < 60 && this.sensor.getSmoothedEnergy() < 150)) {
					passed = false;
					break;
				}
				break;
			}
			case 1: {
				final int rangeOf = this.sensor.getRangeOf(currentTime);
				if (rangeOf < 70 || (range < 45 && this.sensor.getSmoothedEnergy() < 150)) {
					passed = false;
					break;
				}
				break;
			}
			case 2: {
				if (range < 65 && this.sensor.getSmoothedEnergy() < 150) {
					passed = false;
					break;
				}
				break;
			}
			default: {
				break;
			}
		}
		if (passed) {
			passed = this.testSamples(this.probe);
			if (passed) {
				if (this.probe[0] > 0) {
					this.limit = this.probe[0];
				}
				else if (this.windowFill >= this.params[0]) {
					// target limit depends on the signal range
					int limit;
					if (this.mode == 1) {
						if (range > 320) {
							limit = 225000;
						}
						else if (range > 220) {
							limit = 320000;
						}
						else {
							limit = 330000;
						}
						// Mode 1 first pulls limit down to at most 200000 below threshold; the
						// clamp below raises it back to 200000 if needed.
						final int belowThreshold = this.threshold - 200000;
						if (belowThreshold < this.limit) {
							this.limit = belowThreshold;
						}
					}
					else if (range > 320) {
						limit = 225000;
					}
					else if (range > 220) {
						limit = 250000;
					}
					else {
						limit = 330000;
					}
					// Below range 180 limit jumps to the target; otherwise it climbs at most 25000
					// per candidate and drops at once. Example: mode 0, range 250, limit 200000
					// gives target 250000, which is more than 225000, so limit becomes 225000.
					if (range < 180) {
						this.limit = limit;
					}
					else if (limit > this.limit + 25000) {
						this.limit += 25000;
					}
					else if (limit < this.limit) {
						this.limit = limit;
					}
					this.limit = Math.min(Math.max(this.limit, 200000), 400000);
				}
				this.lastCrossing = this.elapsed;
			}
		}
		return passed;
	}
	
	/**
	 * Minimum-interval test. In subState 1, or in subState 0 with a full window, a timer that is
	 * not flat raises limit for smoothed energy under 150, 170 or 190. The raised value needs the
	 * previous and current intervals together to exceed 840000, 820000 or 720000, and at least
	 * 440000. The result is then capped at 450000 if threshold exceeds 500000, else at 400000.
	 * Example: limit 250000, energy 160, lastCrossing 300000 gives 520000, capped to 400000.
	 */
	private boolean exceedsThreshold() {
		int limit = this.limit;
		if ((this.subState == 0 && this.windowFill >= this.params[0]) || this.subState == 1) {
			int interval = this.limit;
			final int smoothedEnergy = this.sensor.getSmoothedEnergy();
			if (smoothedEnergy < 150) {
				interval = 840000 - this.lastCrossing;
			}
			else if (smoothedEnergy < 170) {
				interval = 820000 - this.lastCrossing;
			}
			else if (smoothedEnergy < 190) {
				interval = 720000 - this.lastCrossing;
			}
			if (!this.timer.isFlat()) {
				limit = Math.max(limit, (this.lastCrossing + interval < 440000) ? (440000 - this.lastCrossing) : interval);
			}
			if (this.threshold > 500000) {
				limit = Math.min(limit, 450000);
			}
			else {
				limit = Math.min(limit, 400000);
			}
		}
		return this.elapsed > limit;
	}
	
	void advance(final int delta) {
		switch (this.state) {
			case 0: {
				if (this.checkCondition()) {
					this.applyAction(0);
					this.elapsed = (this.windowFill = 0);
					this.state = 1;
					break;
				}
				break;
			}
			case 1: {
				this.elapsed += delta;
				if (this.elapsed > this.maxWait) {
					this.elapsed = (this.windowFill = 0);
					this.applyAction(1);
					this.state = 2;
					break;
				}
				// checkCondition runs only once the minimum interval has passed, so its limit
				// updates and lastCrossing come only from accepted intervals.
				if (this.exceedsThreshold() && this.checkCondition()) {
					this.history[this.writeIndex++ & 0x3] = this.elapsed;
					final int count = this.params[0];
					if (this.windowFill < count) {
						++this.windowFill;
					}
					if (this.subState != 2 && this.windowFill >= count) {
						this.threshold = this.averageWindow();
					}
					// averageWindow may have set state 2. In subState 0 tracking resumes without
					// resetting elapsed or reporting outcome 0.
					if (this.state == 2) {
						if (this.state == 2 && this.subState == 0) {
							this.state = 1;
						}
						break;
					}
					if (this.subState == 1) {
						final int defaultWait = this.params[3];
						// Example: threshold 400000 gives 666666, which stays within 450000 to
						// 900000 under the default maxWait.
						this.maxWait = Math.max(Math.min(this.threshold * 5 / 3, defaultWait), defaultWait >> 1);
					}
					this.elapsed = 0;
					this.applyAction(0);
					break;
				}
				break;
			}
			case 2: {
				this.elapsed += delta;
				// More than 1000000 without a candidate reports outcome 2 and returns to idle.
				if (this.elapsed > 1000000) {
					this.applyAction(2);
					this.state = 0;
					break;
				}
				if (this.checkCondition()) {
					this.applyAction(0);
					// A candidate after the pause restarts tracking from defaults, with windowFill
					// already at 1.
					this.windowFill = 1;
					this.elapsed = 0;
					this.state = 1;
					this.threshold = this.params[1];
					this.maxWait = this.params[3];
					this.limit = this.params[2];
					break;
				}
				break;
			}
		}
	}
	
	protected abstract boolean testSamples(final int[] samples);
	
	protected abstract void applyAction(final int action);
	
	static {
		log = Logger.forClass(AdaptiveDetector.class);
	}
}
