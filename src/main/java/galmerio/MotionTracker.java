/*
 * Singleton that attaches itself to the EventDispatcher feeds and turns them into a two-value
 * motion state, 0 after a reset or stop and 1 after a step sample, plus a smoothed rate, while
 * passing totals and state events on to registered listeners. Totals drive onStepSample, which
 * sets the state to 1 and records a rate sample. Status 8 arms a pending stop, and the background
 * UpdateThread, once woken, calls onTick about every 250 ms to decide whether that stop takes
 * effect. Each listener list has its own lock, while the motion fields are guarded by the instance
 * monitor through the synchronized methods.
 */
package galmerio;

import java.util.Vector;

public class MotionTracker implements SummaryDevice, StatusDevice, StateDevice, TotalsDevice {
    private static MotionTracker instance;
    private static final com.telnonex.support.Logger log = com.telnonex.support
            .Logger.forClass(MotionTracker.class);
    private int sampleCount;
    private long lastTickMillis;
    /**
     * 0 after a reset or a completed stop, 1 once a step sample arrives; only onStepSample and
     * onTick change it.
     */
    private int state;
    private final Object listenersLock = new Object();
    private final Object stepLock = new Object();
    private final Object sampleLock = new Object();
    private final Object stateLock = new Object();
    /**
     * Armed by status 8 while the state is 1, cleared by any step sample or when onTick settles
     * it.
     */
    private boolean stopPending;
    /**
     * Tick time in seconds at the moment the stop was armed, used by onTick to measure how long it
     * has waited.
     */
    private double stopReference;

    /**
     * rateWindow and timeWindow are always added to and reset together, so the same index refers
     * to one sample's rate and period.
     */
    private final com.telnonex.support.SampleWindow rateWindow;
    private final com.telnonex.support.SampleWindow timeWindow;

    private final Vector listeners;
    private final Vector stepListeners;
    private final Vector sampleListeners;
    private final Vector stateListeners;
    private final UpdateThread updater;
    private final DeviceOps sensorService = EventDispatcher.getInstance();

    private double meanRate;

    /**
     * Despite its name, this holds the time in seconds of the latest tick, because onTick receives
     * currentTimeMillis times 0.001.
     */
    private double latestAccel;
    private final com.telnonex.support.SampleWindow varianceWindow;

    /**
     * Number of summaries added since the last tick; fillVarianceWindow uses it to pad and then
     * resets it.
     */
    private int samplesInWindow;

    /** Initializes MotionTracker, sets device name, creates the sample windows and starts the update thread. */
    private MotionTracker() {
        // The service is reset before the device name is set; the update thread starts idle and
        // waits until startUpdates wakes it.
        sensorService.reset();
        sensorService.setDeviceName(this, "r330d11cF");

        this.rateWindow = new com.telnonex.support.SampleWindow(75);
        this.timeWindow = new com.telnonex.support.SampleWindow(75);
        this.varianceWindow = new com.telnonex.support.SampleWindow(41);

        this.listeners = new Vector();
        this.stepListeners = new Vector();
        this.sampleListeners = new Vector();
        this.stateListeners = new Vector();
        this.updater = new UpdateThread();
        this.updater.start();
        this.resetState();
    }

    /**
     * Synchronized so that concurrent first calls still create one instance; getInstance calls it
     * only while the field is null.
     */
    private static synchronized MotionTracker create() {
        if (MotionTracker.instance == null) {
            MotionTracker.instance = new MotionTracker();
        }
        return MotionTracker.instance;
    }

    public static MotionTracker getInstance() {
        return (MotionTracker.instance == null) ? create() : MotionTracker.instance;
    }

    /**
     * Registers TotalsDevice listener.
     *
     * @param listener the totals listener
     * @return true if this is first listener
     */
    public boolean addListener(final TotalsDevice listener) {
        // Returns true only when the list was empty and this listener is new; a duplicate listener
        // returns false and changes nothing.
        boolean first = false;
        synchronized (this.listenersLock) {

            if (!this.listeners.contains(listener)) {
                if (this.listeners.size() == 0) {
                    first = true;
                }
                this.listeners.add(listener);
                if (first) {
                    // The first totals listener attaches the tracker to the totals feed and starts
                    // the tick thread; later listeners reuse that.
                    this.startUpdates();
                }
            }
        }
        return first;
    }

    /**
     * Registers ValueListener to get step updates.
     *
     * @param listener listener for value events
     */
    public void addStepListener(final ValueListener listener) {
        synchronized (this.stepLock) {
            // first is taken before the duplicate check, but an empty list cannot hold a
            // duplicate, so sensing starts only when the first listener is actually added.
            boolean first = false;
            if (this.stepListeners.size() == 0) {
                first = true;
            }
            if (!this.stepListeners.contains(listener)) {
                this.stepListeners.add(listener);

                if (first) {
                    this.startStepSensing();
                }
            }
        }
    }

    /**
     * Registers StateDevice to get state events.
     *
     * @param listener listener for state events
     */
    public void addStateListener(final StateDevice listener) {
        synchronized (this.stateLock) {
            boolean first = false;
            if (this.stateListeners.size() == 0) {
                first = true;
            }
            if (!this.stateListeners.contains(listener)) {
                this.stateListeners.add(listener);

                if (first) {
                    this.startStateSensing();
                }
            }
        }
    }

    private void startUpdates() {
        this.sensorService.getState();
        this.sensorService.attachTotalsDevice(this, 2, false);
        this.lastTickMillis = System.currentTimeMillis();
        // wake does nothing after its first call, so repeated calls leave a single running tick
        // loop.
        this.updater.wake();
    }

    private void startStepSensing() {
        this.sensorService.attachStatusDevice(this, 8, 2, false);
        this.sensorService.attachStatusDevice(this, 9, 2, false);
        this.sensorService.attachStatusDevice(this, 10, 2, false);
        this.scheduleStepPoll();
    }

    private void scheduleStepPoll() {
        this.sensorService.configure(this, 0, 25000, 2, false);
    }

    /**
     * Registers StatusDevice to get sensor updates.
     *
     * @param listener listener for value events
     */
    public void addSensorListener(final StatusDevice listener) {
        // Sensor listeners are attached straight to the service and not kept here; a null listener
        // is ignored.
        if (listener != null) {

            sensorService.attachStatusDevice(listener, 22, 2, false);
            sensorService.attachStatusDevice(listener, 6, 2, false);
        }
    }

    private void startStateSensing() {
        this.sensorService.attachStateDevice(this, 2, false);
    }

    public void setTotalsHandler(final Totals t) {
        // The first to fourth totals become steps, stepIdx, windowMS and period in onStepSample,
        // which runs before the totals are forwarded to listeners.
        this.onStepSample(t.getFirstTotal(), t.getSecondTotal(), t.getThirdTotal(),
                t.getFourthTotal());
        synchronized (this.listenersLock) {
            final int len = this.listeners.size();
            for (int i = 0; i < len; ++i) {
                ((TotalsDevice) this.listeners.elementAt(i)).setTotalsHandler(t);
            }
        }
    }

    public String getName() {
        return "MotionX CoreWrapper";
    }

    public void onSummary(final Counters s) {
        // Each count is divided by 256.0 before the squared magnitude is stored.
        this.accumulateMagnitude(0, s.getCountX() / 256.0, s.getCountY() / 256.0, s.getCountZ() / 256.0);
        synchronized (this.sampleLock) {
            final int len = this.sampleListeners.size();
            for (int i = 0; i < len; ++i) {
                ((SummaryDevice) this.sampleListeners.elementAt(i)).onSummary(s);
            }
        }
    }

    public void setStatusHandler(final HasStatus s) {
        // Only statuses 8 and 10 reach handleEvent, and handleEvent acts only on 8.
        switch (s.getStatus()) {
            case 8:
            case 10: {
                this.handleEvent(s.getStatus());
                break;
            }
        }
    }

    public void setStateHandler(final HasState s) {
        synchronized (this.stateLock) {
            // Iterates over a toArray snapshot while holding stateLock.
            for (Object o : this.stateListeners.toArray()) {
                ((StateDevice) o).setStateHandler(s);
            }
        }
    }

    private void resetState() {
        this.sampleCount = 0;
        this.state = 0;
        this.stopPending = false;
        this.stopReference = 0.0;
    }

    synchronized void handleEvent(final int t) {
        switch (t) {
            case 8: {
                // Arms only while moving and not already armed, so the reference time is that of
                // the first stop event in a run.
                if (this.state != 0 && !this.stopPending) {
                    this.stopPending = true;
                    this.stopReference = this.latestAccel;
                }
                break;
            }
        }
    }

    synchronized void onStepSample(final int steps, final int stepIdx, final int windowMS, final int period) {
        ++ this.sampleCount;
        // Any step sample cancels a pending stop, even one about to expire.
        this.stopPending = false;
        if (this.state != 1) {
            this.state = 1;
            if (this.stepListeners.size() != 0) {
                final int windowSize = windowMS / 500;
                if (windowSize <= period) {
                    final int offset = period - windowSize;
                }
                // Listeners hear about the change to 1 only on the transition, not on every
                // sample; this call takes stepLock while the instance monitor is held.
                this.notifyStepListeners(this.state, 0);
            }
        }
        // Equals 10000 times steps per millisecond of window; for example 3 steps over 2000 ms
        // give 0.03 / 0.002 = 15.0.
        final double val = 0.01 * steps / (1.0E-6 * windowMS);
        this.rateWindow.add(val);
        this.timeWindow.add(1.0 * period);
        this.updateSmoothedRate();
    }

    /**
     * Averages rate samples starting from index 0 and moving through -1, -2 and so on, stopping at
     * the first whose period lies more than 15000 from that of index 0. For example, periods of
     * 30000, 20000 and 10000 give differences of 0, 10000 and 20000, so only the first two rates
     * are averaged. An empty window gives 0.0 instead of dividing by zero.
     */
    private void updateSmoothedRate() {
        double sum = 0.0;
        int count = 0;
        final int len = this.rateWindow.size();
        double ms = this.timeWindow.sampleAt(0);
        for (int i = 0; i < len; ++i) {
            final double rate = this.rateWindow.sampleAt(-i);
            final double dt = ms - this.timeWindow.sampleAt(-i);
            if (dt > 15000.0) {
                break;
            }
            sum += rate;
            ++count;
        }
        this.meanRate = (count == 0) ? 0.0 : (sum / count);
    }

    synchronized void accumulateMagnitude(final double t, final double x, final double y, final double z) {
        // Stores the squared magnitude without a square root.
        this.varianceWindow.add(x * x + y * y + z * z);
        ++this.samplesInWindow;
    }

    private synchronized void fillVarianceWindow() {
        final int max = 41;
        final double ratio = 1.0;
        // Pads with 1.0 up to 41 entries per tick, for example 11 entries when 30 summaries
        // arrived; if 41 or more arrived, numFill is zero or negative and nothing is added.
        for (int numFill = max - this.samplesInWindow, i = 0; i < numFill; ++i) {
            this.varianceWindow.add(ratio);
        }
        this.samplesInWindow = 0;
    }

    private void notifyStepListeners(final int nextState, final int time) {

        synchronized (this.stepLock) {
            final int len = this.stepListeners.size();
            // The time argument is in milliseconds and listeners receive seconds; both callers
            // pass 0.
            final double seconds = time / 1000.0;

            for (int i = 0; i < len; ++i) {
                ((ValueListener) this.stepListeners.elementAt(i))
                        .onValue(nextState, seconds);
            }
        }
    }

    synchronized void onTick(final double ms) {
        this.latestAccel = ms;
        this.fillVarianceWindow();
        if (this.stopPending) {
            // dt is seconds since the stop was armed, since both values are tick times in seconds.
            final double dt = this.latestAccel - this.stopReference;
            final boolean tracked = this.sensorService.isConnected();
            // After 6 seconds the pending stop is dropped either way, but the state becomes 0 only
            // while the service reports not connected.
            if (dt > 6.0) {
                this.stopPending = false;
                if (!tracked && this.state != 0) {
                    this.state = 0;
                    this.rateWindow.reset();
                    this.timeWindow.reset();
                    this.meanRate = 0.0;
                    if (this.stepListeners.size() != 0) {
                        this.notifyStepListeners(this.state, 0);
                    }
                }
            } else if (dt > 0.0 && !tracked && this.varianceWindow.range() < 0.5) {
                this.stopPending = false;
                if (this.state != 0) {
                    // Stopping clears both windows and the mean rate, so the next moving period
                    // averages only new samples.
                    this.state = 0;
                    this.rateWindow.reset();
                    this.timeWindow.reset();
                    this.meanRate = 0.0;
                    if (this.stepListeners.size() != 0) {
                        this.notifyStepListeners(this.state, 0);
                    }
                }
            }
        }
    }

    /**
     * running is guarded by this thread object's monitor; run holds that monitor, but wait
     * releases it, which is what lets wake get in.
     */
    private class UpdateThread extends Thread {
        private boolean running;

        public void run() {
            synchronized (this) {
                while (true) {
                    try {
                        // Before wake the thread waits with no timeout and ignores spurious
                        // wakeups; afterwards it ticks every 250 ms. Interrupts are swallowed and
                        // the loop never exits.
                        if (this.running) {
                            this.wait(250L);
                        } else {
                            this.wait();
                        }
                    } catch (InterruptedException ex) {}
                    if (this.running) {
                        // onTick takes the tracker's monitor while this thread still holds its
                        // own.
                        MotionTracker.this.onTick(System.currentTimeMillis() * 0.001);
                    }
                }
            }
        }

        private synchronized void wake() {
            // Notifies only on the first call; later calls find running already true.
            if (!this.running) {
                this.running = true;
                this.notify();
            }
        }
    }
}
