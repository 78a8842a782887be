/*
 * Turns Android accelerometer events into fixed-point samples for a MotionTracker2. start() sets
 * up sensorManager, registers the listener through setPeriod, holds a CPU wake tag and registers a
 * screen-off receiver; stop() undoes these and uses sensorManager, so start() must run first.
 * onSensorChanged fills a pooled Sample, submits it to the DataCollectorThread sink, then deposits
 * it on this consumer thread. process() then hands it to the tracker and returns it to SamplePool.
 * A KeepAliveThread, when one is set, watches touch() times and re-registers the listener at the
 * current period when samples stop arriving.
 */
package galmerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telnonex.support.ActiveBandDatabaseImpl;
import com.telnonex.support.AppContext;
import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

public class AccelerometerSampler extends ConsumerThread implements
		SensorEventListener {

	private final BroadcastReceiver screenOffReceiver;
	private SensorManager sensorManager;
	private long lastTime;
    private static final Logger LOG = Logger.forClass(AccelerometerSampler.class);

	private final MotionTracker2 tracker;

	/**
	 * Each constant stores the integer from its declaration, -1 to 3, in periodCode.
	 */
	public static enum AccelConfig {
		FP_CFG_ACCEL_UNDEF(-1), FP_CFG_ACCEL_BMA150(0), FP_CFG_ACCEL_BMA250(1), FP_CFG_ACCEL_BMA250E(
				2), FP_CFG_ACCEL_BMA255(3);

		int periodCode;

		AccelConfig(int metric) {
			this.periodCode = metric;
		}
	};

	private AccelConfig config;
	private int periodUs;
	KeepAliveThread keepAlive;
	private Sensor accelerometer;
	private DataCollectorThread sink = null;

	AccelerometerSampler(MotionTracker2 tracker, AccelConfig config) {

		super(false, 4, null);

		this.tracker = tracker;
		this.config = config;
		this.screenOffReceiver = new SensorRestartReceiver(this);

		this.sink = DataCollectorThread.getInstance(this);
	}

	AccelerometerSampler(MotionTracker2 tracker) {
		this(tracker, AccelConfig.FP_CFG_ACCEL_BMA250E);
	}

	void start(String reason) {
		this.sensorManager = (SensorManager) AppContext.getContext()
				.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if (accelerometer != null) {
		}
		// 25000 µs selects SENSOR_DELAY_GAME; setPeriod needs sensorManager and accelerometer,
		// which are assigned just above.
		setPeriod(25000);

		// stop() releases the wake tag by the same string, so the two literals must match.
		ActiveBandDatabaseImpl.getInstance().keepCpuAwake("AccSensorCpuKeepAlive");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		AppContext.getContext().registerReceiver(this.screenOffReceiver,	intentFilter);

		if (!SensorRegistry.isEnabled()) {
			SensorRegistry.activate(PhoneSensorType.ACCELEROMETER);
		}

	}

	void stop() {

		try {
			// Any exception here is swallowed, so the listener is still unregistered and the wake
			// tag released even if the receiver was not registered.
			AppContext.getContext().unregisterReceiver(screenOffReceiver);

		} catch (Exception e) {
		}

		if (this.keepAlive != null) {
			this.keepAlive.cancel();
		}

		sensorManager.unregisterListener(this);
		ActiveBandDatabaseImpl.getInstance().releaseCpuAwake("AccSensorCpuKeepAlive");
	}

	@Override
	protected void process(Object data, int arg1) {
		// This is the Sample queued by onSensorChanged; it returns to the pool only after the
		// tracker has processed it.
		Sample s = (Sample) data;
		this.tracker.process(s);
		SamplePool.recycle(s);
	}

	// re-registers the sensor listener with the delay matching the period in microseconds
	void setPeriod(int metric) {
		// A period other than 100000, 50000, 25000 or 5000 falls to default, which keeps
		// SENSOR_DELAY_NORMAL and leaves periodUs unchanged.
		int samplingRate = SensorManager.SENSOR_DELAY_NORMAL;
		sensorManager.unregisterListener(this);
		// Zeroing lastTime makes the first sample after re-registration report elapsedUs 0 rather
		// than the gap across the restart.
		this.lastTime = 0;

		switch (metric) {
		case 100000:
			this.periodUs = metric;
			samplingRate = SensorManager.SENSOR_DELAY_UI;
			break;
		case 50000:
			this.periodUs = metric;
			break;
		case 5000:
			this.periodUs = metric;
			samplingRate = SensorManager.SENSOR_DELAY_FASTEST;
			break;
		case 25000:
			samplingRate = SensorManager.SENSOR_DELAY_GAME;

			this.periodUs = metric;
			break;
		default:
			break;
		}
		sensorManager.registerListener(this, this.accelerometer, samplingRate);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Samples are built only while SensorRegistry.isEnabled() returns false; otherwise the
		// event is dropped.
		if (!SensorRegistry.isEnabled()) {

			Sample s = SamplePool.obtain();

			double GRAVITY = 9.80665;

			for (int i = 0; i < 3; i++) {
				float value = event.values[i];

				// Converts m/s² to g, clamps to ±4 g and scales by 256 counts per g. For example,
				// 9.80665 gives 1.0, then 256.5, which truncates to 256 and is stored as -256. A
				// value of -50 clamps to -4.0, gives -1024.5, truncates to -1024 and is stored as
				// 1024.
				float fpVal = value / (float) GRAVITY;

				float rightShifted = Math.max(Math.min(fpVal, (float) 4.0),	(float) -4.0);

				// round half away from zero
				float value2 = rightShifted * 256.0F + (rightShifted < 0.0f ? -0.5f : 0.5f);

				s.values[i] = -(int) value2;
			}

			// After negation the first two axes are swapped, so values[0] holds the converted Y
			// reading and values[1] the X reading.
			int t = s.values[0];
			s.values[0] = s.values[1];
			s.values[1] = t;

			// Milliseconds times 1,000,000 gives nanoseconds, and multiplying the difference by
			// 0.001 gives microseconds. Samples 25 ms apart give a difference of 25,000,000 and
			// elapsedUs 25000.
			long timestamp = System.currentTimeMillis() * 1000000;
			if (this.lastTime == 0) {
				this.lastTime = timestamp;
			}
			s.elapsedUs = (int) ((timestamp - this.lastTime) * 0.001D);
			if (s.elapsedUs < 0) {
				s.elapsedUs = 0;
			}
			this.lastTime = timestamp;

			s.timestamp = timestamp;
			if (this.keepAlive != null) {
				this.keepAlive.touch();
			}
			// The same Sample object goes to the sink and then onto this thread's queue, where
			// process() recycles it.
			emit(s);
			deposit(s);
		}
	}

	private void emit(Sample s) {
		if (this.sink != null) {
			this.sink.submit(s);
		}
	}

	/**
	 * Watchdog that ends either when cancel() is called or after maxTicks periods in which samples
	 * kept arriving. If samples stop, it restarts the listener.
	 */
	class KeepAliveThread extends Thread {

		private boolean stopped;
		private long lastActivity = System.currentTimeMillis();
		private int ticks;
		/**
		 * These values are fixed when the thread is built, from the periodUs in effect then. For
		 * 25000 µs: period 25 ms, timeout 50 ms and maxTicks max(40, 80) = 80, about 2 s of ticks.
		 */
		public final int period = periodUs / 1000;
		public final int timeout = period * 2;
		public final int maxTicks = Math.max(40, 2000 / period);

		public KeepAliveThread() {
		}

		// restarts sampling when no sample arrived within the timeout
		@Override
		public void run() {
			synchronized (this) {
				ticks = 0;
				while (ticks < maxTicks) {
					try {
						// wait releases the monitor, which lets cancel() and tryReset() run; the
						// notify in cancel() ends the wait early.
						wait(period);
					} catch (InterruptedException e) {
					}
					if (stopped) {
						break;
					} else if ((System.currentTimeMillis() - lastActivity) > timeout) {
						// Reached when touch() has not been called for more than timeout ms; the
						// listener is re-registered at the same period and the watch ends.
						setPeriod(AccelerometerSampler.this.periodUs);
						break;
					} else {
						ticks += 1;
					}
				}
				// Set on every exit from the loop, so tryReset() returns false from then on.
				stopped = true;
			}
		}

		public void touch() {
			this.lastActivity = System.currentTimeMillis();
		}

		public synchronized void cancel() {
			stopped = true;
			notify();
		}

		public synchronized boolean tryReset() {
			final boolean ok;
			if (stopped) {
				ok = false;
			} else {
				ok = true;
				// Resetting the tick count extends the watch by another maxTicks periods.
				ticks = 0;
			}
			
			return ok;
		}
	}

}
