/*
 * Turns a stream of three-axis samples into a motion state from 0 to 3 and a queue of numbered
 * events. update splits each incoming sample's duration into 12500 µs slices, or one slice in
 * states 0 and 3. processSample low-pass filters each slice per axis, advances the state machine,
 * and feeds the shared SampleHistory and the detectors. It then drains events queued through
 * queueEvent, passing each one to every listener in dispatchEvent. initialize must run before
 * update or applyFlags because it builds all the components; events and samples go back to the
 * owning MotionTracker2 through notifyEvent, notifyFlag and sendEvent.
 */
package galmerio;

import com.telnonex.support.Logger;

public class MotionEngine
{
    private static final Logger log = Logger.forClass(MotionEngine.class);
    private OutputStage outputStage;
    private StepDetector sleepMonitor;
    private RunDetector runDetector;
    private WalkDetector walkDetector;
    private BikeDetector bikeDetector;
    private MotionClassifier classifier;
    private SampleHistory history;
    private FallDetector fallDetector;
    private Calibrator calibrator;
    private StatusReporter statusReporter;
    private boolean sinkEnabled;
    private boolean idle;
    private boolean paused;
    
    private int stateStart;
    private int elapsedUs;
    /**
     * Whole milliseconds of processed slice time; sub-millisecond leftovers carry over in
     * msRemainder.
     */
    private int energy;
    /**
     * Per-axis fixed-point low-pass state, held at 1024 times the input scale.
     */
    private int accumulator[];
    private int minuteUs;
    private int state;
    private int sumTime;
    private int count;
    private int pendingTime;
    private int totalCount;
    private int activeTime;
	private int msRemainder;
    
    /**
     * Pending count for each event code from 0 to 16, raised by queueEvent and drained after each
     * processed slice.
     */
    private final int[] stateCounts = new int[17];
    private final int[] thresholds = new int[2];
    private final int axes;
    
    private boolean running;
    private int pauseStart;
    private final MotionTracker2 owner;
    

	public MotionEngine(MotionTracker2 tracker)
	{
        this.accumulator = new int[3];
		this.owner 	   = tracker;
		this.axes  	   = 3;
	}

	void initialize()
	{
		this.elapsedUs  = 0;
		this.minuteUs   = 0;
		this.sumTime    = 0;
		this.count      = 0;
		this.state      = 1;
		this.activeTime = 0;
		this.pendingTime= 0;
		this.running    = true;
		this.paused     = false;
		this.idle       = false;
		this.totalCount = 0;
		
		for(int i = 0; i < 17; i++)
			stateCounts[i] = 0;
		
		for(int i = 0; i < this.axes; i++)
				accumulator[i] = 0;
		
		thresholds[0] = 30;
		thresholds[1] = 10;
		
		history  = new SampleHistory(this);
		history.reset();
		
		classifier    = new MotionClassifier(this, history);
		classifier.reset();
		
		walkDetector   = new WalkDetector(this, history);
		walkDetector.reset();
		
		runDetector    = new RunDetector(this, history);
		runDetector.reset();
		
		bikeDetector   = new BikeDetector(this, history);
		bikeDetector.reset();
		
		sleepMonitor   = new StepDetector(this, history);
		sleepMonitor.reset();
		
		fallDetector = new FallDetector(this, history);
		fallDetector.reset();
		
		if(hasLegacySensor())
		{
			calibrator = new Calibrator(this);
			calibrator.resetAxes();
		}
		statusReporter = new StatusReporter(this);
		statusReporter.reset();
		
		outputStage = new OutputStage(this, history);
		outputStage.init();
	}
	
	private static boolean hasLegacySensor()
	{
		return false;
	}

	private int processSample(Sample input)
	{
		int dur = input.duration;
		elapsedUs += dur;
		minuteUs += dur;
		totalCount += dur;
		activeTime = dur + activeTime;
		
		// A negative total is replaced with 25000, which also passes the window check below.
		if(activeTime < 0)
			activeTime = 25000;
		
		for(int i = 0; i < axes; i++)
			accumulator[i] = (accumulator[i] * 757 + 512 >> 10) + input.values[i] * 267;

		int result;
		// Below 25000 µs of gathered time the slice is only counted, and activeTime keeps growing
		// across calls until the window fills.
		if(!idle && (activeTime < 25000))
		{
			// not enough time gathered yet; moving states are reported as 4
			switch(state)
			{
			case 2:
			case 3:
				result = 4;
				break;
			default:
				result = state;
				break;
			}
		}
		else
		{
			if(paused)
			{
				int lowByte = getStepsLow8();
				// Masking with 0xFF measures the distance modulo 256, so the difference stays
				// correct when the counter wraps past 255. The limit toHighWord(700000) is 10
				// units of 65536 of totalCount.
				int steps = lowByte - pauseStart & 0xFF;
				int mask  = 0xFF & toHighWord(700000);
				if(steps >= mask)
					paused = false;
			}
			Sample outputSample = SamplePool.obtain();
	        outputSample.duration = activeTime;
	        for(int axis = 0; axis < axes; axis++)
	            outputSample.values[axis] = (accumulator[axis] + 512) >> 10;
			
			// Example: activeTime 12500 with 700 carried gives 13200, which adds 13 to energy and
			// carries 200.
			int num = activeTime + msRemainder;
			energy += num / 1000;
			msRemainder = num % 1000;
			
			if(state == 1)
			{
				sumTime += activeTime;
				// More than 500000 µs of summed slice time in state 1 moves to state 2 and records
				// the counter value it started from.
				if(sumTime > 500000)
				{
					state = 2;
					stateStart = getStepsLow8();
				}
			}
			
			if(state == 0)
			{
				// The returned value is used as an axis index, so it must lie in 0 to 2.
				int axis = history.getCurrentTime();
				int absMean = Math.abs(history.getLongMean(axis));
				int res = Math.abs(Math.abs(outputSample.values[axis]) - absMean);
				if(res > 30)
				{
					state = 1;
					sumTime = 0;
				}
			}
			
			if(state != 0)
				history.addSample(outputSample);
			
			if(elapsedUs >= 60000000) //once a minute
			{
				// Whole minutes are subtracted so that a slice spanning more than a minute still
				// leaves only the remainder; one event is queued either way.
				while(elapsedUs >= 60000000)
					elapsedUs -= 60000000;
				queueEvent(0);
			}
			if(((state == 2) ||
			(state == 3)))
			{
				// A history range above 30 restarts the moving phase: the state returns to 2 with
				// a fresh start mark and count cleared.
				if(history.getRangeOf(-1) > 30)
				{
					count = 0;
					stateStart = getStepsLow8();
					state = 2;
				}
				if(running)
				{
					walkDetector.advance(activeTime);
					runDetector.advance(activeTime);
					bikeDetector.advance(activeTime);
				}
				classifier.update(activeTime);
				fallDetector.processChannels(activeTime);
			}
			if(minuteUs >= 60000000)
			{
				while(minuteUs >= 60000000)
					minuteUs -= 60000000;
				queueEvent(1);
				if(state != 0)
				{
					count++;
					// Two minute boundaries with no reset of count in between drop the engine to
					// state 0; events 2 and 5 in dispatchEvent also clear count.
					if(count >= 2) 
					{
						state = 0;
						count = 0;
					}	
				}
			}
			
			outputStage.onSample(outputSample);
			SamplePool.recycle(outputSample);
			int activeStates;
			// Handlers may queue further events, so the passes repeat until a full pass finds
			// every count at zero.
			do
			{
				activeStates = 0;
				for(int i = 0; i < 17;i ++)
				{
					if(stateCounts[i] != 0)
					{
						dispatchEvent(i);
						stateCounts[i]--;
						activeStates = 1;
					}
				}
			}
			while(activeStates != 0);
			
			activeTime = 0;
			if(state == 2)
			{
				// After more than toHighWord(5000000) = 76 units since stateStart, state 2 becomes
				// state 3.
				int mesh = (getStepsLow8() - stateStart & 0xFF);
				int mask = 0xFF & toHighWord(5000000);
				if(mesh > mask)
				{
					state = 3;
				}
			}
			result = state;
		}
		return result;
		
	}

	public int update(Sample sample)
	{
		int sum = sample.duration;
		pendingTime = pendingTime + sum;
		Sample split = SamplePool.obtain();
		split.copyFrom(sample);
		split.duration = 12500;
		
		if((state == 0) || (state == 3))
		{
			split.duration = pendingTime;
			pendingTime = 0;
			processSample(split);
		}
		else
		{
	        while(pendingTime > 0)
            {
                // pendingTime may end up negative, and that deficit carries into the next call:
                // 30000 gives three slices and leaves -7500.
                pendingTime = pendingTime - 12500;
                processSample(split);
			}
		}
		SamplePool.recycle(split);
		if(calibrator != null)
            calibrator.onAccel(sample);
		// outputStage gets the raw sample here as well as each filtered slice from processSample.
		outputStage.onSample(sample);
		
		return state;
	}

	void queueEvent(int queueval)
	{
		stateCounts[queueval]++;
	}

	private void dispatchEvent(int state)
	{
		
		if(state == 5 || (state == 2))
			count = 0;
		history.onStateChanged(state);
		walkDetector.onEvent(state);
		runDetector.onEvent(state);
		bikeDetector.onEvent(state);
		sleepMonitor.onEvent(state);
		statusReporter.onHook(state);
		outputStage.onEvent(state);
		if(state == 1)
			notifyEvent(42);
		
	}

	public OutputStage getOutputStage()
	{
		return outputStage;
	}


	public StatusReporter getStatusReporter()
	{
		return statusReporter;
	}

	public StepDetector getSleepMonitor()
	{
		return sleepMonitor;
	}

	public MotionClassifier getClassifier()
	{
		return classifier;
	}

	public int getState()
	{
		return state;
	}

	public void applyFlags(int flags)
	{
		int filterDelay = 40;
		// Bit 0x20 clears energy and bit 0x80 performs a full reset. Otherwise only bit 0x01 acts,
		// resetting sleepMonitor and the walk, run and bike detectors. clearFlags runs in both
		// branches.
		if((flags & 0x00000020) == 32)
			this.energy = 0;
		
		if((flags & 0x00000080) == 128)
		{
			Sample def = SamplePool.obtain();
			def.duration = (int) 25000;
			for(int i = 0; i < axes; i++)
				def.values[i] = 0;
			
			for(int i = 0; i < filterDelay;i ++)
				history.addSample(def);
			
			SamplePool.recycle(def);
			for(int i = 0; i < axes; i++)
				accumulator[i] = 0;
			
			state 		    = 1;
			elapsedUs 	    = 0;
			minuteUs        = 0;
			count 		    = 0;
			sumTime         = 0;
			activeTime      = 0;
			running         = true;
			paused          = false;
			pendingTime     = 0;
			totalCount 	    = 0;
			history.reset();
			walkDetector.reset();
			runDetector.reset();
			bikeDetector.reset();
			classifier.reset();
			fallDetector.reset();
			if(calibrator != null)
                calibrator.resetAxes();
			sleepMonitor.reset();
			outputStage.resetState();
			for(int i = 0; i < 17; i++)
				stateCounts[i] = 0;
			
			statusReporter.clearFlags(flags);
		}
		else
		{
			statusReporter.clearFlags(flags);
			if((flags & 0x01) != 0)
			{
				sleepMonitor.reset();
				walkDetector.reset();
				runDetector.reset();
				bikeDetector.reset();
			}
		}
	}

	void notifyFlag(int flag)
	{
		this.owner.logButton(flag);
	}
	
	void notifyEvent(int event)
	{
		this.owner.logRaw(event);
	}
	
	void setEnabled(boolean enabled)
	{
		this.sinkEnabled = enabled;
	}
	
	void sendEvent(int i, int j, int k, int l)
	{
        if(sinkEnabled)
            owner.logSample(i, j, k, l);
	}
	
	public int getStepCount()
	{
        int steps = this.getRawCount();
		return steps >>> 16;
	}
    
    public int getStepsLow8()
    {
        return getStepCount() & 0x000000FF;
    }

	public int getRawCount()
	{
		return this.totalCount;
	}

	public int getEnergy()
	{
		return this.energy;
	}

	public void setRunning(boolean running)
	{
		// Detectors are reset only on a false-to-true change, so repeated enables keep their
		// state.
		if(running && !this.running)
		{
			sleepMonitor.reset();
			walkDetector.reset();
			runDetector.reset();
			bikeDetector.reset();
		}
		this.running = running;
	}

	public void setTime(int value)
	{
		// The value is taken modulo 60 and both minute timers start at that many seconds in µs: 75
		// becomes 15, so the next minute events fire after 45 s of sample time.
		elapsedUs = (value %= 60) * 1000000;
		minuteUs = value * 1000000;
	}

	public void setSleepInput(int val)
	{
		this.sleepMonitor.setSensorMask(val);
        
	}

	public void setThreshold(int axis, int value)
	{
		// Only indices 0 and 1 are stored; larger indices are ignored and read back as 0.
		if(axis < 2)
			thresholds[axis] = value;
	}
    
    public int getThreshold(int axis)
    {
        return (axis < 2 ? thresholds[axis] : 0);
    }
    
	public boolean canSleep()
	{
		if(this.sleepMonitor.isActive())
        {
			// While sleepMonitor is active, an average below 480000 blocks sleep; otherwise sleep
			// depends only on the pause flag, which processSample clears.
			if(this.sleepMonitor.getAverage() < 480000)
				return false;
        }
		return !this.paused;
	}

	public void pause()
	{
        this.paused = true;
		this.pauseStart = getStepsLow8();
	}
	
	public static final int toHighWord(int val)
	{
		// Unsigned shift: 700000 >>> 16 = 10 and 5000000 >>> 16 = 76.
		return val >>> 16;
	}
	
	boolean isMoving()
	{
		if(this.sleepMonitor.isActive())
			return true;
		return this.sleepMonitor.isReady();
	}
}
