/*
 * AdaptiveDetector in mode 1 whose candidate is an upward crossing of a reference level. Each
 * advance derives that level from a long-term mean and a four-sample axis average, then lets the
 * base class time candidates. Outcomes 0, 1 and 2 queue engine events 2, 3 and 4.
 */
package galmerio;

import com.telnonex.support.Logger;

class RunDetector extends AdaptiveDetector
{
	private static final Logger log;
	private int prevEnergy;
	private int energy;
	private int oldValue;
	private int midValue;
	private int newValue;
	private int olderValue;
	
	public RunDetector(final MotionEngine ac, final ActivityWindow window) {
		super(ac, window);
		this.mode = 1;
		// The 16384 seed is what olderValue holds for the first two advances, so no crossing
		// registers before real averages exist, given a level no higher than that.
		this.prevEnergy = 16384;
		this.energy = 16384;
	}
	
	@Override
	protected boolean testSamples(final int[] array) {
		final int range = this.sensor.getRange();
		final int smoothedEnergy = this.sensor.getSmoothedEnergy();
		final int base = this.oldValue;
		// Example: energy 500 and base 290 give 400; energy 300, base 200 and range 350 give 230.
		final int level = (smoothedEnergy <= 450 || base <= 275) ? ((range > 320) ? (base + 30) : base) : ((base > 300) ? 475 : 400);
		// olderValue is the average from two advances back, so the crossing is judged across two
		// steps.
		final int older = this.olderValue;
		// energy has crossed the level upwards
		return this.energy >= level && older < level;
	}
	
	@Override
	protected void applyAction(final int action) {
		switch (action) {
			case 0: {
				this.device.queueEvent(2);
				break;
			}
			case 2: {
				this.device.queueEvent(4);
				break;
			}
			case 1: {
				this.device.queueEvent(3);
				break;
			}
		}
	}
	
	@Override
	protected void advance(final int delta) {
		final int currentTime = this.sensor.getCurrentTime();
		this.oldValue = this.midValue;
		this.midValue = this.newValue;
		this.newValue = this.sensor.getLongMean(currentTime);
		// The sign of the mean from two advances back orients the axis samples, and its magnitude
		// plus the engine's threshold becomes the base level used by testSamples.
		final int sign = (this.oldValue >= 0) ? 1 : -1;
		this.oldValue *= sign;
		this.oldValue += this.device.getThreshold(0);
		final int value0 = this.sensor.getAxisValueAt(currentTime, 0) * sign;
		final int value1 = this.sensor.getAxisValueAt(currentTime, -1) * sign;
		final int value2 = this.sensor.getAxisValueAt(currentTime, -2) * sign;
		final int value3 = sign * this.sensor.getAxisValueAt(currentTime, -3);
		this.olderValue = this.prevEnergy;
		this.prevEnergy = this.energy;
		this.energy = (value3 + (value1 + value0 + value2)) / 4;
		super.advance(delta);
	}
	
	static {
		log = Logger.forClass(RunDetector.class);
	}
}
