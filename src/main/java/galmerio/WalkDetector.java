/*
 * AdaptiveDetector in mode 0 whose candidate is energy falling through a level. Each advance keeps
 * the last four energy values and the level before the base class times candidates, and outcomes
 * 0, 1 and 2 queue engine events 5, 6 and 7.
 */
package galmerio;

class WalkDetector extends AdaptiveDetector
{
	/**
	 * Smoothed energy, raised to at least 130 on each advance.
	 */
	private int peakLevel;
	private int sample0;
	private int sample1;
	private int sample2;
	private int sample3;
	
	public WalkDetector(final MotionEngine ac, final ActivityWindow window) {
		super(ac, window);
		this.mode = 0;
	}
	
	@Override
	protected boolean testSamples(final int[] array) {
		// rising stays true only when energy does not increase from sample2 to sample0, with
		// sample2 at or above peakLevel and sample0 at or below it. At a level of 450 or less, the
		// same run from sample3 is also accepted. Example: level 300 with samples 320, 310, 290
		// passes.
		boolean rising = true;
		boolean result = false;
		final int peak = this.peakLevel;
		final int first = this.sample0;
		final int second = this.sample1;
		final int third = this.sample2;
		final int fourth = this.sample3;
		if (peak > 450) {
			if (second > third || first > second || third < peak || first > peak) {
				rising = false;
			}
		}
		else if ((second > third || first > second || third < peak || first > peak) && (third > fourth || second > third || first > second || fourth < peak || first > peak)) {
			rising = false;
		}
		if (this.peakLevel >= 100) {
			result = (rising & true);
		}
		return result;
	}
	
	@Override
	protected void applyAction(final int action) {
		switch (action) {
			case 0: {
				this.device.queueEvent(5);
				break;
			}
			case 2: {
				this.device.queueEvent(7);
				break;
			}
			case 1: {
				this.device.queueEvent(6);
				break;
			}
		}
	}
	
	@Override
	protected void advance(final int delta) {
		// sample0 is the newest value and sample3 the oldest.
		this.sample3 = this.sample2;
		this.sample2 = this.sample1;
		this.sample1 = this.sample0;
		this.sample0 = this.sensor.getEnergyAt(0);
		this.peakLevel = this.sensor.getSmoothedEnergy();
		this.peakLevel = Math.max(this.peakLevel, 130);
		super.advance(delta);
	}
}
