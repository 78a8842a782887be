/*
 * Lazily created singleton that feeds samples to a MotionEngine and turns its results into packets
 * for a consumer thread. init must be called before process, since it builds the engine and sets
 * the consumer that deposit writes to. process accumulates sample time into periodic StepPackets
 * and maps engine state changes to event codes. It flushes the queued codes as a SampleMessage
 * when mode is nonzero. setOption switches features on and off and reference-counts the shared
 * AccelerometerSampler through acquire and release.
 */
package galmerio;

import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

public class MotionTracker2
{
    private static MotionTracker2 instance;
    private static AccelerometerSampler sensorHost;
	private static final Logger log = Logger.forClass(MotionTracker2.class); 
    
	private volatile int mode;
	/**
	 * threshold is the accumulated duration per StepPacket, and timeout is the value process
	 * returns.
	 */
	private int eventCount, accumulated, threshold, eventIndex, timeout;
	private volatile boolean running;
	
	private int lockCount;
	private String tag;
	private ConsumerThread consumer;
	private MotionEngine engine;
	private OrientationThread headingTracker;
	/**
	 * Holds up to five event codes; once it is full, the oldest code is dropped for each new one.
	 */
	private final int[] pendingEvents = new int[5];
	
	private MotionTracker2() {}
	
	public MotionTracker2 init(String tag, ConsumerThread consumer)
    {
        mode 		  = 0;
		eventCount 	  = 0;
        accumulated   = 0;
        threshold     = 24000;
        eventIndex    = 0;
		timeout       = 25000;
		running       = false;
		engine        = new MotionEngine(this);
		engine.initialize();
        
        this.tag      = tag;
        this.consumer = consumer;
		
		return this;
	}
	
    /**
     * Synchronized so that concurrent first calls create a single instance and sampler.
     */
    private static synchronized MotionTracker2 createInstance()
    {
        if(instance == null)
        {
            instance = new MotionTracker2();
            sensorHost = new AccelerometerSampler(instance); 
        }
        return instance;
    }
	
	public static MotionTracker2 getInstance()
    {
        return (instance == null ? createInstance() : instance);
    }
	
	void depositPacket(EventPacket p)
	{
		deposit(p);
	}
	
	int process(final Sample sample)
	{
		int time = sample.duration;
		final int state = engine.getState();
		if(running)
			accumulated = time + accumulated;
		// With the default threshold of 24000 and samples of 12500, a packet carrying 25000 goes
		// out every second sample.
		if(running && (accumulated >= threshold))
		{
			deposit(new StepPacket(sample.values[0], sample.values[1], sample.values[2], accumulated, eventIndex++));
			accumulated = 0;
		}
		
		
		int newState = engine.update(sample);
		if(newState != state)
		{
			switch(newState)
			{
			case 0:
				logEvent(5);
				// timeout changes only on entering state 0 or 1; otherwise it keeps its last
				// value.
				timeout = 1000000;
				break;
			case 1:
				logEvent(6);
				timeout = 25000;
				break;
			case 2:
				if(state == 3)
					logEvent(6);
				break;
			case 3:
				logEvent(22);
				break;
			}
		}
		
		if((mode != 0) && (eventCount > 0))
		{
			int[] tmp = new int[eventCount];
			for(int i = 0; i < eventCount; i++)
				tmp[i] = pendingEvents[i] & 0x000000FF;
			SampleMessage b = new SampleMessage(eventCount, tmp);
			eventCount = 0;
			deposit(b);
		}
		
		return timeout;
	}

	private void logEvent(int i)
	{
		// mode is a bit mask in which bit i - 1 enables code i, so code 6 needs 0x20. Java takes
		// the shift distance modulo 32, so code 42 tests bit 9.
		if((((1 << (i - 1)) & mode) != 0))
		{
			if(eventCount < 5)
				pendingEvents[eventCount++] = i;
			else
			{
				System.arraycopy(pendingEvents, 1, pendingEvents, 0, 4);	
				pendingEvents[4] = i;
			}
		}
	}

	void logButton(int pos)
	{
		switch(pos)
		{
		case 0:
			logEvent(8);
			break;
		case 1:
			logEvent(9);
			break;
		case 2:
			logEvent(10);
			break;
		case 3:
			logEvent(7);
			break;
		default:
		}
	}

	void logRaw(int raw)
	{
		logEvent(raw);
	}

	void logSample(int i, int j, int k, int l)
	{
		deposit(new SensorPacket(i, j, k, l));
	}

	private synchronized void acquire()
	{
		// The sampler starts on the first acquire and stops on the matching last release; the
		// count is clamped at zero, so extra releases do nothing.
		if(this.lockCount == 0)
			sensorHost.start(tag);
		this.lockCount++;
	}

	private synchronized void release()
	{
		this.lockCount--;
		if(this.lockCount == 0)
		{
			this.lockCount = 0;
			sensorHost.stop();
		}
		if(this.lockCount < 0)
			this.lockCount = 0;
	}

	private void deposit(Packet p)		
	{
		if(p != null)
			consumer.deposit(p);
	}

	public void configure(RecordingControl config)
	{
		config.startRecording(2);
		config.pause(2);
		config.stop(1);
	}

	public void setFlags(int flags)
	{
		engine.applyFlags(flags & 0x000000FF);
	}


	public void setCalibration(CalibrationEntry[] entries)
	{
		StatusReporter statusReporter = this.engine.getStatusReporter();
		// Copies entries from index 0 until the first null or 32 entries.
		for(int i = 0; i < 32; i++)
			if(entries[i] != null)
			{
				statusReporter.bins[i].low = entries[i].getLow();
	       		statusReporter.bins[i].high = entries[i].getHigh();
	        	statusReporter.bins[i].value = entries[i].getValue();
	    	}
	        else break;
	        
	}

	public void setOption(int i, int j)
	{
		switch(i)
		{
		
			case 1:
				// Options 1 and 2 acquire or release only when their state changes, while options
				// 3 and 4 do so on every call.
				boolean wasRunning = running;
				running = (j == 1);
				if(running && !wasRunning)
					acquire();
				else if(!running && wasRunning) release();
			break;
			
			case 2:
				int prevMode = mode;
				mode = j;
				if(mode != 0 && prevMode == 0)
					acquire();
				else if(mode == 0 && prevMode != 0)
					release();
			break;
			
			case 3:
				boolean en = (j == 1);
				this.engine.setRunning(en);
				if(en)
					acquire();
				else 
					release();
			break;
			
			case 4:
				boolean disable = (j == 1);
				engine.setEnabled(disable);
				if(disable)
					acquire();
				else release();
			break;
			
			case 5:
				engine.setSleepInput(j & 0x0000FFFF);
			break;
			
			case 6:
				// A value of 1 while a tracker already exists falls to the else branch and stops
				// that tracker.
				if(j == 1 && (headingTracker == null))
				{
					headingTracker = new OrientationThread(this);
					headingTracker.init("heading");
				}
				else
				{
					if(headingTracker != null)
					{
						headingTracker.stop();
						headingTracker = null;
					}
				}
			break;

            case 32:
                this.engine.getStatusReporter().setRecording(j == 1);
            break;
            
            case 33:
                this.engine.getStatusReporter().setTracking(j == 1);
            break;
            
			case 64:
				threshold = j;
				if(sensorHost != null)
					sensorHost.setPeriod(threshold);	
            break;
            
			case 65:
			break;
			
			case 66:
				if(headingTracker != null)
					headingTracker.start(j);
			break;
			
			default:
				
				// Options of 128 and above set engine thresholds at index i - 128.
				if(i >= 128)
					engine.setThreshold(i - 128, j);
				
			break;
			
		}
		
		
	}

	public void reset()
	{
		engine.getStatusReporter().clearBinHits();
		
	}
	
	public MotionEngine getEngine()
    {
        return engine;
    }
	
	public boolean isActive()
	{
		return engine.isMoving();
	}
}
