/*
 * Watches three channels for alternating peaks and troughs and raises engine notifications when a
 * channel keeps swinging back and forth. Each processChannels call shifts one new sample per
 * channel into a three-sample window, classifies the middle sample and advances that channel's
 * state machine. The number of completed swings per channel then decides which notification fires.
 * Timing comes from the engine's raw counter. The alert flags are shared by all channels and rearm
 * once every channel is idle again, or on reset.
 */
package galmerio;

import com.telnonex.support.Logger;

class ActivityDetector
{
	private static final Logger log;
	private final MotionEngine device;
	private final ActivityWindow source;
	/**
	 * Consulted only by processChannels, which skips all channel updates while this monitor is
	 * active with an average under 480000.
	 */
	private final StepDetector clock;
	private final int channelCount;
	private final Channel[] channels;
	/**
	 * These flags make each notification fire at most once per burst of activity.
	 */
	private boolean firstAlertSent;
	private boolean secondAlertSent;
	private boolean longAlertSent;
	/**
	 * Channel whose swing count reached 2 first, so the follow-up alert needs a different channel.
	 */
	private int firstChannel;
	/**
	 * One-slot out parameter through which matchesTransition hands back the classification along
	 * with its boolean result.
	 */
	private final int[] scratch;
	
	ActivityDetector(final MotionEngine ac, final ActivityWindow window) {
		this.scratch = new int[1];
		this.device = ac;
		this.source = window;
		this.clock = ac.getSleepMonitor();
		this.channels = new Channel[this.channelCount = 3];
		for (int i = 0; i < this.channelCount; ++i) {
			this.channels[i] = new Channel();
		}
	}
	
	/**
	 * Classifies the middle sample of a channel: -1/1 for a trough/peak outside the
	 * band, -2/2 for a trough/peak inside it, 0 when it is no extremum.
	 */
	private int classifyChannel(final int channel) {
		int kind = 0;
		final Channel entry = this.channels[channel];
		final int older = entry.older;
		final int newer = entry.newer;
		final int newest = entry.newest;
		int upper = 350;
		int lower = -350;
		// Once the channel has counted a swing, the band narrows from ±350 to ±300.
		if (entry.hits >= 1) {
			upper = 300;
			lower = -300;
		}
		// A plateau with the older sample still counts as an extremum, but newer equal to newest
		// never does. Example with no hits: older 100, newer 400, newest 200 gives 1, while newer
		// 300 gives 2.
		if ((newer >= older && newer > newest) || (newer <= older && newer < newest)) {
			if (newer < newest && newer > lower) {
				if (newer < upper) {
					kind = -2;
				}
			}
			else if (newer > newest && newer < upper) {
				if (newer > lower) {
					kind = 2;
				}
			}
			else {
				kind = ((newer < newest) ? -1 : 1);
			}
		}
		return kind;
	}
	
	/**
	 * Decides whether the middle sample is the extreme the channel waits for: state 3 waits for a
	 * peak, state 4 for a trough. An outer extreme of the right kind matches outright. An inner
	 * peak must lie more than 900 above the anchor, and an inner trough more than 900 away from
	 * it. The classification is written to array[0] in every case.
	 */
	boolean matchesTransition(final int channel, final int[] array) {
		boolean matches = true;
		final int classifyChannel = this.classifyChannel(channel);
		final Channel entry = this.channels[channel];
		final int kind = classifyChannel;
		array[0] = kind;
		switch (kind) {
			case 1: {
				matches = ((entry.state == 3) ? matches : false);
				break;
			}
			case -1: {
				matches = ((entry.state == 4) ? matches : false);
				break;
			}
			case -2: {
				if (entry.state == 4) {
					matches = (Math.abs(entry.newer - entry.anchor) > 900 && (matches & true));
					break;
				}
				matches = false;
				break;
			}
			case 2: {
				if (entry.state == 3) {
					matches = (entry.newer - entry.anchor > 900 && (matches & true));
					break;
				}
				matches = false;
				break;
			}
			default: {
				matches = false;
				break;
			}
		}
		return matches;
	}
	
	/**
	 * Shifts the newest sample in and steps the state machine. State 0 is idle, 1 and 2 are a
	 * lockout after a peak or a trough, and 3 and 4 wait for the opposite extreme. Returns false
	 * on every path, so callers read the outcome from state and hits.
	 */
	boolean updateChannel(final int channel) {
		final Channel entry = this.channels[channel];
		entry.older = entry.newer;
		entry.newer = entry.newest;
		entry.newest = this.source.getAxisValueAt(channel, 0);
		switch (entry.state) {
			case 0: {
				final int classification = this.classifyChannel(channel);
				if (classification == 1 || classification == -1) {
					// Only an outer extreme starts a run. anchor keeps the extreme's value and
					// direction the kind that started the run.
					entry.state = ((classification == 1) ? 1 : 2);
					entry.stamp = this.device.getRawCount();
					entry.hits = 0;
					entry.direction = classification;
					// primary records whether the window's getCurrentTime value equals this
					// channel index; processChannels withholds the three-swing alert for such a
					// channel.
					entry.primary = (this.source.getCurrentTime() == channel);
					entry.anchor = entry.newer;
					break;
				}
				break;
			}
			case 1:
			case 2: {
				// After more than 10000 raw counts the lockout ends and the channel waits for the
				// opposite extreme: a peak (1) leads to 4, a trough (2) leads to 3.
				if (this.device.getRawCount() - entry.stamp > 10000) {
					entry.state = ((entry.state == 1) ? 4 : 3);
					break;
				}
				break;
			}
			case 3:
			case 4: {
				final boolean matchesTransition = this.matchesTransition(channel, this.scratch);
				final int kind = this.scratch[0];
				if (matchesTransition) {
					// hits grows only on the extreme opposite to the one that started the run, so
					// it counts full swings rather than every extreme.
					if ((entry.direction == 1 && entry.state == 4) || (entry.direction == -1 && entry.state == 3)) {
						++entry.hits;
					}
					entry.state = ((entry.state == 3) ? 1 : 2);
					entry.stamp = this.device.getRawCount();
					entry.anchor = entry.newer;
					break;
				}
				// With no match for more than 320000 raw counts since the last accepted extreme,
				// the run is dropped.
				if (this.device.getRawCount() - entry.stamp > 320000) {
					entry.hits = 0;
					entry.state = 0;
					break;
				}
				// An inner extreme that failed the 900 test also ends the run. An unmatched outer
				// extreme, or no extreme at all, leaves the channel waiting.
				if (kind == -2 || kind == 2) {
					entry.hits = 0;
					entry.state = 0;
					break;
				}
				break;
			}
		}
		return false;
	}
	
	void processChannels(final int delta) {
		if (this.clock.isActive() && this.clock.getAverage() < 480000) {
			return;
		}
		boolean allIdle = true;
		for (int i = 0; i < this.channelCount; ++i) {
			final Channel entry = this.channels[i];
			// hits is read before the update so that a notification is considered only on the
			// update that changed it.
			final int hits = entry.hits;
			this.updateChannel(i);
			if (entry.state != 0) {
				allIdle = false;
			}
			if (hits != entry.hits) {
				switch (entry.hits) {
					case 2: {
						if (!this.firstAlertSent) {
							this.device.notifyEvent(3);
							this.firstAlertSent = true;
							this.firstChannel = i;
							break;
						}
						// The second alert needs a different channel to reach two swings, unless a
						// non-primary channel reaches three.
						if (this.firstAlertSent && !this.secondAlertSent && this.firstChannel != i) {
							this.device.notifyEvent(36);
							this.secondAlertSent = true;
							break;
						}
						break;
					}
					case 3: {
						if (!this.secondAlertSent && !entry.primary) {
							this.device.notifyEvent(36);
							this.secondAlertSent = true;
							break;
						}
						break;
					}
					case 4: {
						if (!this.longAlertSent) {
							this.device.notifyEvent(4);
							this.longAlertSent = true;
							break;
						}
						break;
					}
					case 99: {
						// The count is pulled back from 99 to 98, so it never passes 99.
						--entry.hits;
						break;
					}
				}
			}
		}
		// allIdle reflects the states after this round's updates, so alerts rearm only when all
		// three channels sit in state 0 together.
		if (allIdle) {
			this.longAlertSent = false;
			this.secondAlertSent = false;
			this.firstAlertSent = false;
			this.firstChannel = -1;
		}
	}
	
	/**
	 * The stored samples are kept, so the next update still classifies against the previous
	 * window.
	 */
	void reset() {
		for (int i = 0; i < this.channelCount; ++i) {
			this.channels[i].state = 0;
			this.channels[i].hits = 0;
		}
		this.longAlertSent = false;
		this.secondAlertSent = false;
		this.firstAlertSent = false;
		this.firstChannel = -1;
	}
	
	static {
		log = Logger.forClass(ActivityDetector.class);
	}
	
	/**
	 * Per-channel record: the three latest samples, the state machine value, the raw-count stamp
	 * of the last transition, the swing count and the anchor extreme.
	 */
	class Channel
	{
		int state;
		int stamp;
		int hits;
		int older;
		int newer;
		int newest;
		int direction;
		boolean primary;
		int anchor;
	}
}
