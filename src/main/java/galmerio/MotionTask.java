/*
 * Tracks motion, sleep, nap and workout sessions for the band. The singleton is built once. start
 * then fetches the engine, trackers and storage, sets default thresholds and nap limits, registers
 * for notifications and sensor callbacks, and restores totals saved in PStore. Notifications reach
 * onEvent through MotionDataListener, while the gesture and state listeners turn sensor callbacks
 * into stats sent through LocalBand and events posted to EventQueue. statusBits holds the active
 * modes and workoutStart the start second shared by workout, sleep and nap. start must run before
 * any event or listener call, since these use the fields it sets.
 */
package galmerio;

import com.telnonex.support.Logger;
import java.util.Timer;

class MotionTask
{
    final Logger log = Logger.forClass( getClass() );

    // singleton
    private static MotionTask instance;
    public static MotionTask getInstance() {
        if( instance == null ) {
            instance = new MotionTask();
        }
        return instance;
    }

    // what notifications we care about
    private final Notifications motionEngine;
    /**
     * Static and shared; the constructor sets it on motionEngine, and it forwards to whatever
     * getInstance returns.
     */
    private static final Notifications.Listener dataListener = new MotionDataListener();

    // step recording, gesture and state listeners
    private final StepTracker recorder;
    private final GestureListener gestureListener;
    private final StateChangeListener stateListener;

    private SleepStageTracker sleepMonitor;
    private MotionEngine sensorDevice;
    private IntervalTracker stepCounters;
    private CalibrationTable motionIo;
    RecordStorage dataSink;

    int startTime;

    boolean motionReady;

    private int activeCounter;
    private int sessionCounter;
    private int wearState;
    private int currentState;
    private boolean stateChanged;

    int statusBits;

    private boolean suspended;
    /**
     * Counted in ClockUtil.ticks32k units, 32768 per second.
     */
    private long suspendUntil;

    private long lastUpdateTime;

    /**
     * Start second of the current workout, sleep or nap. Zero stops the nap cap check in onEvent,
     * and a value above zero is also needed for that check to run.
     */
    int workoutStart;
    private Timer timer;
    private MethodInvokeTask napCompleteTask;
    private MethodInvokeTask napAlmostTask;
    /**
     * Set once a nap's warning timer is scheduled, so later sleep gestures in the same nap do not
     * schedule it again; startNap clears it.
     */
    private boolean napActive;
    boolean napPending;

    public WideRecord alertConfig;
    /**
     * alertMinutesRemaining is the countdown to the get-active alert: resetAlert reloads it from
     * alertConfig.third, and disableAlert or a closed window sets it to 0.
     */
    public int alertTriggeredCount;
    public int alertMinutesRemaining;
    /**
     * Limit for alertTriggeredCount, derived from alertConfig.fourth in setAlertConfig; a count
     * above it restarts the countdown instead of letting it fire.
     */
    private int alertDuration;

    private RecordEntry thresholdConfig;
    /**
     * x is the nap alarm length in seconds and y the nap cap in seconds, as the nap start log
     * prints them.
     */
    private IntPoint napConfig;

    /**
     * Seconds spent in state 0, state 3 and any other state since the last flushTopHour, filled by
     * accumulateTime.
     */
    private int idleSeconds;
    private int restSeconds;
    private int activeSeconds;

    /**
     * Turns each gesture id from the sensor into a stat, a queue event, and for sleep ids the nap
     * warning timer.
     */
    static class GestureListener implements StatusDevice
    {
        private final MotionTask motionTask;
        public GestureListener(MotionTask owner) { this.motionTask = owner; }

        @Override
        public void setStatusHandler(HasStatus sensor)
        {
            int id = sensor.getStatus();
            motionTask.log.info( "MT : Sending async gesture id:%d", id );

            // Every id except 42 goes out as stat 0x2013 before the switch, so ids matched by no
            // case are still forwarded.
            if (id != 42) {
                LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord((short) id));
            }

            switch( id ) {
                case 1:
                case 2:
                case 17:
                case 18:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    motionTask.log.info( "MT: Tap Gesture" );
                    EventQueue.post(EventType2.TAP_TAP);
                    break;

                case 3:
                    motionTask.log.info( "MT: SHAKE_SHAKE" );
                    EventQueue.post(EventType2.SHAKE_SHAKE);
                    break;

                case 4:
                    motionTask.log.info( "MT: SHAKE_MULTI" );
                    EventQueue.post(EventType2.MULTI_SHAKE);
                    break;

                case 36:
                    motionTask.log.info( "MT: SHAKE_OTHER");
                    EventQueue.post(EventType2.SHAKE_OTHER);
                    break;

                case 40:
                case 39:
                    // Only while a nap is active and its warning is not yet scheduled; napActive
                    // then blocks rescheduling until startNap clears it.
                    if ( motionTask.isNapActive() && !motionTask.napActive ) {
                        int alarmDuration = motionTask.napConfig.x;
                        NapSettings.check();
                        int warningDelay;
                        // The warning is due 60 s before the alarm, so with x = 1590 the delay is
                        // 1530 s; an alarm of 60 s or less warns after 1 s.
                        if ( alarmDuration > 60 ) {
                            int duration = motionTask.napConfig.x;
                            NapSettings.check();
                            warningDelay = duration - 60;
                        } else {
                            warningDelay = 1;
                        }

                        // setup timer that will invoke almost done
                        motionTask.napAlmostTask = new MethodInvokeTask(motionTask, "fullpowerNapAlmostComplete");
                        // The new task replaces the one built in start, so a later stopNap cancels
                        // this scheduled one.
                        motionTask.timer.schedule( motionTask.napAlmostTask, warningDelay * 1000L );
                        motionTask.napActive = true;
                        motionTask.log.info( "MT:[%d] FPNap - starting with alarm duration = %d s (max = %d s)",
                                ClockUtil.nowMillis(), motionTask.napConfig.x, motionTask.napConfig.y );
                    }
                    // falls through

                case 38:
                    // Ids 39 and 40 fall through to here, so all three log the current sleep state
                    // while sleep or nap is active, or when registers 26 and 16 both read
                    // positive. Only 38 posts USER_AWAKE; 39 and 40 post USER_ASLEEP.
                    if (motionTask.isSleepActive() || motionTask.isNapActive() || (Registers.readOr(26, 0) > 0 && Registers.readOr(16, 0) > 0)) {
                        motionTask.logCurrentSleep();
                    }
                    EventQueue.post(id == 38 ? EventType2.USER_AWAKE : EventType2.USER_ASLEEP);
                    break;
            }
        }

        @Override
        public String getName() { return "MotionTask GestureClient"; }
    }

    /**
     * Maps engine states to a stat and a motion event: 1 and 2 give tag 6 and MOTION_ACTIVE, 0
     * gives tag 5, 3 gives tag 22, and other states are ignored.
     */
    static class StateChangeListener implements StateDevice {

        private final MotionTask motionTask;
        public StateChangeListener(MotionTask owner) { this.motionTask = owner; }

        @Override
        public String getName() { return "MotionTask StateChange Listener"; }

        @Override
        public void setStateHandler(HasState sensor) {
            int state = sensor.getState();

            switch (state) {
                case 2:
                    // State 2 reports activity only when currentState is neither 4 nor 1, while
                    // state 1 always reports it.
                    if ( motionTask.currentState != 4 && motionTask.currentState != 1 ) {
                        motionTask.log.info( "MT : ACTIVE" );
                        LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord(6));
                        EventQueue.post(EventType2.MOTION_ACTIVE);
                    }
                    break;

                case 1:
                    motionTask.log.info( "MT : ACTIVE" );
                    LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord(6));
                    EventQueue.post(EventType2.MOTION_ACTIVE);
                    break;

                case 0:
                    motionTask.log.info( "MT : IDLE LONG" );
                    LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord(5));
                    EventQueue.post(EventType2.MOTION_IDLE_LONG);
                    break;

                case 3:
                    LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord(22));
                    EventQueue.post(EventType2.MOTION_IDLE_SHORT);
                    break;
            }
        }
    }

    /**
     * Builds only the notification filter and the three listeners; engine, storage and timer
     * objects wait for start.
     */
    private MotionTask() {

        motionEngine = new Notifications();
        motionEngine.setListener( MotionTask.dataListener );

        recorder = new StepTracker( this );
        gestureListener = new GestureListener( this );
        stateListener = new StateChangeListener( this );
    }

    public void start()
    {
        log.debug( "MotionTask::init()" );

        MotionHub.getInstance(); // initialize engine

        this.sensorDevice = MotionTracker2.getInstance().getEngine();

        this.sleepMonitor = this.sensorDevice.getOutputStage();
        this.stepCounters = this.sensorDevice.getStatusReporter();
        this.dataSink = RecordStorage.getInstance();
        this.motionIo = CalibrationTable.getInstance();

        this.timer = new Timer();
        // These names are looked up by reflection. A renamed method is reported only when the
        // task runs.
        this.napCompleteTask = new MethodInvokeTask(this, "fullpowerNapComplete");
        this.napAlmostTask = new MethodInvokeTask(this, "fullpowerNapAlmostComplete");

        wearState = 0;
        stateChanged = false;
        currentState = 0;
        statusBits = 0;

        suspended = false;
        suspendUntil = 0;

        napPending = false;
        startTime = ClockUtil.nowSeconds();

        motionReady = false;

        alertMinutesRemaining = 0;
        this.thresholdConfig = new RecordEntry();
        // Kind 1 makes computeActivityLevel compare the step count against third, fourth and
        // fifth, so 2500 steps gives level 1, 7500 gives 2 and 10000 gives 3.
        this.thresholdConfig.kind = 1;
        this.thresholdConfig.third = 2500;
        this.thresholdConfig.fourth = 7500;
        this.thresholdConfig.fifth = 10000;
        this.thresholdConfig.first = 480;
        this.thresholdConfig.second = 1020;

        this.napConfig = new IntPoint();
        // With these values the warning timer runs at 1530 s, and onEvent posts
        // ALARM_PRE_WINDOW_OPEN once elapsed passes 2640 s and fires the alarm past 2700 s.
        this.napConfig.x = 1590;
        this.napConfig.y = 2700;

        this.alertConfig = new WideRecord();

        // 40 is 0x20 | 0x08, the two sources that onEvent handles.
        this.motionEngine.setFlags(40);
        Notifications.register(this.motionEngine);

        MotionTracker.getInstance().addSensorListener( gestureListener );
        MotionTracker.getInstance().addStateListener( stateListener );

        lastUpdateTime = ClockUtil.nowSeconds();
        // Counters start from now, so the first accumulateTime covers only the time since start.
        restSeconds = idleSeconds = activeSeconds = 0;
        this.loadSettings();
        this.restoreSavedMotion();
    }

    /**
     * Starts a fresh countdown of alertConfig.third with the trigger count cleared.
     */
    public void resetAlert() {
        alertTriggeredCount = 0;
        alertMinutesRemaining = alertConfig.third;
    }

    public void disableAlert() {
        log.info("MT: Get Active Alert disabled");
        alertMinutesRemaining = 0;
    }

    /**
     * Returns whether the new config differs by equals, and always keeps the new object.
     */
    public boolean setAlertConfig( WideRecord config ) {
        boolean isChanged = !alertConfig.equals( config );
        alertConfig = config;

        // A zero third disables the alert, and the kind is then not checked.
        if ( alertConfig.third != 0 ) {
            // Kind 1 uses fourth as is, 2 multiplies it by 1000 and 3 by 100, so kind 2 with
            // fourth 5 gives 5000. Any other kind throws AssertionError after alertConfig has
            // already been replaced.
            switch(config.kind) {
                case 1:
                alertDuration = config.fourth;
                break;
                case 2:
                alertDuration = config.fourth * 1000;
                break;
                case 3:
                alertDuration = config.fourth * 100;
                break;
                default:
                throw new AssertionError();
            }
            resetAlert();

        } else {
            disableAlert();
        }
        return isChanged;
    }

    public WideRecord getAlertConfig() {
        return alertConfig;
    }

    /**
     * The new object is kept by reference; the result only says whether it differs by equals.
     */
    public boolean setThresholds( RecordEntry config ) {
        boolean isChanged = !thresholdConfig.equals( config );
        thresholdConfig = config;

        return isChanged;
    }

    public boolean setNapConfig( IntPoint config ) {
        boolean isChanged = !napConfig.equals( config );
        napConfig = config;

        return isChanged;
    }

    public SleepStageTracker.SleepStage getCurrentSleepState() {
        return sleepMonitor.getStage();
    }

    public boolean isWorn() {
        return sleepMonitor.isAwakeNow();
    }

    /**
     * Kind 0 clears the tables first and is then stored as an ordinary entry through storeEntry.
     */
    public boolean handleRequest(byte kind, int first, int second, int subkind, int timestamp) {
        boolean result = false;

        if ( kind == 0 ) {
            motionIo.resetTables();
        }

        // A byte holding 0xFF widens to -1, which equals the int 0xFFFFFFFF; that branch stores
        // table info instead of an entry.
        if ( kind == 0xFF || kind == 0xFFFFFFFF ) {
             if ( motionIo.storeTableInfo(first, subkind, timestamp) ) {
                loadSettings();
                // Only a successful store reloads the engine's cadence bank and saves the time
                // under code 7.
                RecordStorage.getInstance().saveTime(7, ClockUtil.nowSeconds());
                result = true;
            }
        } else {
            result = motionIo.storeEntry( kind, first, second, subkind );
        }
        return result;
    }

    /**
     * fetchTable fills the holder, and the value is unboxed as an Integer; stopWorkout uses it to
     * pick the summary type.
     */
    public int readStatus() {
        TrackedValueHolder holder = new TrackedValueHolder( 0 );
        motionIo.fetchTable( holder );
        return (Integer) holder.getValue();
    }

    public CalibrationEntry getMotionPoint( int id ) {
        // Indexes the array that fetchTable returns for a null holder, so an id outside it throws
        // ArrayIndexOutOfBoundsException.
        return motionIo.fetchTable( null )[id];
    }

    /**
     * Loads the active calibration bank into the motion engine.
     */
    private boolean loadSettings() {
        boolean result = false;
        CadenceRow[] steps = motionIo.getBank(motionIo.getActiveBank());
        // A null bank leaves the engine's cadence table unchanged and returns false.
        if ( steps != null ) {
            MotionTracker2.getInstance().setCadenceTable(steps);
            result = true;
        }
        return result;
    }

    /**
     * Adds the totals that onEvent saved for source 8, data 6 back into the step counters: steps
     * go into currentHits, distance into totalCount and calories into totalOther.
     */
    void restoreSavedMotion() {
        if ( PStore.getBoolean("FP_PSID_PREDFU_SAVED_MOTION_STEPS") ) {
            SavedMotion bkp = new SavedMotion();
            bkp.steps = PStore.getInt("FP_PSID_PREDFU_SAVED_MOTION_STEPS", 0);
            bkp.distance  = PStore.getInt("FP_PSID_PREDFU_SAVED_MOTION_DISTANCE", 0);
            bkp.calories = PStore.getInt("FP_PSID_PREDFU_SAVED_MOTION_CALORIES", 0);
            bkp.activeTime = PStore.getInt("FP_PSID_PREDFU_SAVED_MOTION_ACTIVETIME", 0);
            stepCounters.currentHits += bkp.steps;
            stepCounters.totalCount += bkp.distance;
            stepCounters.totalOther += bkp.calories;
        }
        // The steps key is removed even when nothing was restored; the other three keys stay.
        PStore.remove("FP_PSID_PREDFU_SAVED_MOTION_STEPS");
    }

    /**
     * Adds the seconds since the previous call to one bucket chosen by state: 0 is idle, 3 is
     * rest, and any other state is active.
     */
    void accumulateTime( int state ) {
        long now = ClockUtil.nowSeconds();
        long delta = now - lastUpdateTime;
        lastUpdateTime = now;
        // A gap over 86460 s (one day plus a minute) is dropped, though lastUpdateTime still moves
        // to now; for example, a 90000 s gap adds nothing.
        if ( delta <= 86460L ) {
            switch (state) {
                case 0:
                    idleSeconds += delta;
                    break;
                case 3:
                    restSeconds += delta;
                    break;
                default:
                    activeSeconds += delta;
                    break;
            }
            log.info( "MT: Status elapsed: %d state = %d, idle:%d, rest:%d, act:%d",
                    delta, state, idleSeconds, restSeconds, activeSeconds );
        }
    }

    /**
     * Closes the running interval first, so the saved record includes time up to now, then saves
     * the three totals and zeroes them for the next hour.
     */
    void flushTopHour() {
        StatsRecord stats = new StatsRecord();

        accumulateTime( currentState );
        log.debug( "MT: top-hour status: idle:%d, rest:%d, act:%d",
                idleSeconds, restSeconds, activeSeconds  );
        stats.activeSeconds = activeSeconds;
        stats.restSeconds = restSeconds;
        stats.idleSeconds = idleSeconds;
        dataSink.save( stats );
        idleSeconds = 0;
        restSeconds = 0;
        activeSeconds = 0;

    }

    /**
     * utc is only logged; the saved record holds the state code and the metric.
     */
    void logSleepState( SleepStageTracker.SleepStage stage, int sleepMetric, int utc ) {
        SleepRecord sleepRec = new SleepRecord();
        int state;
        // Any stage other than LIGHT or DEEP, including a null stage, is stored as AWAKE.
        if ( stage == SleepStageTracker.SleepStage.LIGHT ) {
            state = SleepState.LIGHT.getCode();
        } else if ( stage == SleepStageTracker.SleepStage.DEEP ) {
            state = SleepState.DEEP.getCode();
        } else {
            state = SleepState.AWAKE.getCode();
        }

        sleepRec.activity = state;
        sleepRec.sleepMetric = sleepMetric;
        dataSink.save( sleepRec );
        log.info( "MT:[%d] sleep state=%s, count=%d, utc=%d",
                ClockUtil.nowMillis(), stage.name(), sleepMetric, utc );
    }

    void logCurrentSleep() {
        logSleepState( sleepMonitor.getStage(), sleepMonitor.currentLevel(), ClockUtil.nowSeconds() );
    }

    void resetRecorder() {
        sensorDevice.applyFlags( 0x17 );
        recorder.clearSession();
    }

    /**
     * offMask is cleared before onMask is set, so a bit in both masks ends up set; for example,
     * bits 0x12 with on 0 and off 0x10 give 0x02.
     */
    int updateStatusBits( int onMask, int offMask ) {
        statusBits &= ~offMask;
        statusBits |= onMask;
        return statusBits;
    }

    int getStatusBits() { return statusBits; }

    /**
     * Source 0x20 does all its work only when data bit 1 is set: it sends steps, logs sleep,
     * checks the nap cap and the workout limit, counts down the alert, and tests bits 4, 8 and
     * 0x88. Source 8 handles persisting totals (6), suspend (11) and resume (12).
     */
    void onEvent( int source, int data ) {

        if ( source == 0x20) {
            // Bits 4, 8 and 0x88 are read inside this block, so they have no effect without bit 1.
            if ( (data & 1) != 0 ) {
                recorder.sendRecordingSteps();
                if ( (isSleepActive() || isNapActive()) && Registers.readOr(16, 0) != 0 ) {
                    logCurrentSleep();
                }

                if ( isNapActive() && workoutStart > 0 ) {
                    int elapsed = ClockUtil.nowSeconds() - workoutStart;

                    // Past the cap the alarm fires, and notifyNapAlarm zeroes workoutStart so this
                    // check stops. With y = 2700 the alarm fires once elapsed reaches 2701 s.
                    if ( elapsed > napConfig.y ) {
                        log.info( "MT:[%d] FPNap - Max time expired %d s", ClockUtil.nowMillis(), ClockUtil.nowSeconds() - workoutStart );

                        // make sure that the timers are cancelled
                        napAlmostTask.cancel();
                        napCompleteTask.cancel();
                        timer.purge();
                        notifyNapAlarm();

                    } else if ( napConfig.y >= 60 && elapsed > ( napConfig.y - 60 ) ) {
                        // Posted on every qualifying event while elapsed is between y - 60 and y,
                        // for example 2641 to 2700 s.
                        EventQueue.post(EventType2.ALARM_PRE_WINDOW_OPEN);
                    }
                }

                // 0xC * 3600 is 43200 s, twelve hours; stopWorkout then marks the summary as bad
                // data, since it uses the same limit.
                if ( isWorkoutActive() && ( ClockUtil.nowSeconds() - workoutStart ) >= ( 0xC * 3600 ) ) {
                    stopWorkout();
                }

                // Inside the window, a trigger count above alertDuration restarts the countdown;
                // otherwise each event takes one from the countdown and the alert fires at 0. With
                // third = 60 set by setAlertConfig, the 60th event fires it. A countdown already
                // at 0 is reloaded, and outside the window it is zeroed and stat tag 42 is sent.
                if ( isAlertWindowOpen() ) {
                    log.info("MT: Alert time window valid test(%d > %d) mins remain: %d", alertTriggeredCount, alertDuration, alertMinutesRemaining );
                    if ( alertTriggeredCount > alertDuration ) {
                        log.info("MT: Get Active alert reset %d > %d", alertTriggeredCount, alertDuration );
                        alertTriggeredCount = 0;
                        alertMinutesRemaining = alertConfig.third;
                    } else if ( alertMinutesRemaining > 0 ) {
                        alertMinutesRemaining--;
                        if ( alertMinutesRemaining == 0 ) {
                            log.info("MT: Get Active alert fired %d <= %d", alertTriggeredCount, alertDuration);
                            EventQueue.post(EventType2.GET_ACTIVE_ALERT);
                            resetAlert(); // alert fired, restart the countdown
                        }
                    } else if ( alertConfig.third > 0) {
                        resetAlert();
                    }
                } else {
                    alertMinutesRemaining = 0;
                    LocalBand.getInstance().sendStat(0x2013, new TaggedValueRecord(42));
                }

                if ( (data & 4) != 0 ) {
                    flushTopHour();
                }

                if ( (data & 8) != 0 ) {
                    resetRecorder();
                    // 8 / 4 is 2, so the engine time is set two seconds ahead.
                    sensorDevice.setTime( ClockUtil.nowSeconds() + (8 / 4) );
                }
                // 0x88 includes bit 8, so data with bit 8 set sets the time here a second time.
                if ( (data & 0x88) != 0 ) {
                    sensorDevice.setTime( ClockUtil.nowSeconds() + (8 / 4) );
                }
            }
        } else if ( source == 8 ) {
            switch ( data ) {

                // persist the running totals
                case 6:
                // Totals are saved only when steps are positive, while the record storage is
                // flushed either way; restoreSavedMotion adds them back during the next start.
                if ( getSteps() > 0 ) {
                    PStore.putInt( "FP_PSID_PREDFU_SAVED_MOTION_STEPS", this.getSteps() );
                    PStore.putInt( "FP_PSID_PREDFU_SAVED_MOTION_DISTANCE", this.getDistance() );
                    PStore.putInt( "FP_PSID_PREDFU_SAVED_MOTION_CALORIES", this.getCalories() );
                    PStore.putInt( "FP_PSID_PREDFU_SAVED_MOTION_ACTIVETIME", recorder.getSessionSteps() );
                }
                RecordStorage.getInstance().flush();
                break;

                case 11:
                suspend();
                break;

                case 12:
                resume(1000);
                break;
            }
        }
    }

    void suspend() {
        this.suspended = true;
        // Integer.MAX_VALUE ticks past now is about 65536 s at 32768 ticks per second.
        this.suspendUntil = ClockUtil.ticks32k() + Integer.MAX_VALUE;
        log.info("MT:[%d] Suspending Motion Engine", ClockUtil.nowMillis());
    }

    /**
     * Ends the suspension at once when the band is not worn (wearState of 0 or less) or duration
     * is not positive. Otherwise only suspendUntil moves, to now plus ticksToMillis(duration), and
     * suspended stays true; duration 1000 adds 32768 ticks.
     */
    void resume(int duration) {
        if ( wearState <= 0 || duration <= 0 ) {
            this.suspended = false;
        } else {
            this.suspendUntil = ClockUtil.ticks32k() + ClockUtil.ticksToMillis(duration);
        }
        log.info("MT:[%d] Resuming Motion Engine", ClockUtil.ratioToSeconds(ClockUtil.ticks32k()));
    }

    public void setWearState( final int wearState ) {
        int realWearState = wearState;
        // During sleep or nap the argument is replaced by 0x28, so the not-worn branch below
        // cannot run in those modes.
        if ( isSleepActive() || isNapActive() ) {
            realWearState = 0x28;
        }

        // Only a change acts: any change to a positive value sets the engine time a second ahead,
        // and a change to 0 closes the time interval, applies flag 0x80 and resets currentState.
        if ( this.wearState != realWearState ) {
            if ( realWearState > 0 ) {
                sensorDevice.setTime( ClockUtil.nowSeconds() + 1 );
            }
            this.wearState = realWearState;

            if ( this.wearState == 0 ) {
                accumulateTime( currentState );
                sensorDevice.applyFlags( 0x80 );
                currentState = 0;
            }
        }
    }

    void resetEngine() {
        sensorDevice.applyFlags(0xFF);
        recorder.resetSession();
    }

    int getSteps() { return stepCounters.getCurrentHits(); }
    int getDistance() { return stepCounters.getTotalCount(); }
    int getCalories() { return stepCounters.getTotalOther(); }

    /**
     * Sent only when register 35 has bit 0x40 set; the start methods pass 1 for workout, 2 for
     * sleep and 3 for nap.
     */
    void notifyStartRecording( int type ) {
        log.info( "MT: asyncNotifyStartRecording" );
        if ( (Registers.readOr(35, 0) & 0x40) != 0 ) {
            LocalBand.getInstance().sendStat(0x200C, new ModeRecord(type));
        }
    }

    void notifyRecording( boolean isBadData, int type ) {
        // 0x23 is register 35, the same gate as notifyStartRecording; bad data sends stat 0x200E,
        // good data 0x200D.
        if ( (Registers.readOr(0x23, 0) & 0x40) != 0 ) {
            if (isBadData) {
                LocalBand.getInstance().sendStat(0x200E, new ModeRecord(type));
            } else {
                LocalBand.getInstance().sendStat(0x200D, new ModeRecord(type));
            }
        }
    }

    /**
     * Ends any workout, sleep or nap in progress, each through its own stop method, so the mode
     * that is starting runs alone.
     */
    void stopActiveModes() {
        if ( isWorkoutActive() ) { stopWorkout(); }
        if ( isSleepActive() ) { stopSleepMode(); }
        if ( isNapActive() ) { stopNap(); }
    }

    void startWorkout() {
        log.info( "MT: startWorkout" );
        int now = ClockUtil.nowSeconds();
        stopActiveModes();
        workoutStart = now;
        this.statusBits |= RecordFlag.RECORD_WORKOUT.bit;
        EventDispatcher.getInstance().disconnect();
        dataSink.saveTime(1, now);
        notifyStartRecording(1);
        try {
            // A failing register write is only logged, and the workout still starts.
            Registers.write( 36, 0x20 );
        } catch ( Throwable e ) {
            log.error( "Could not write to register: FP_REGISTER_BLE_NOTIFICATION_MASK_CLEAR" );
        }
        activeCounter = 0;
        sessionCounter = 0;
        recorder.start();
    }

    /**
     * The summary type is 5 when readStatus exceeds 0xFFFF, 4 when it is positive, else 3, with
     * 0x80 added for a workout of 12 hours or more. For example, status 70000 after 13 hours gives
     * 0x85.
     */
    void stopWorkout() {
        log.info( "MT: stopWorkout" );
        SummaryRecord summary = new SummaryRecord();
        int now = ClockUtil.nowSeconds();
        boolean isBadData = ( now - workoutStart ) >= 0xC * 3600;
        // This local shadows the field, which only loses the workout bit on the next line.
        int statusBits = readStatus();
        this.statusBits &= ~RecordFlag.RECORD_WORKOUT.bit;
        recorder.stop();

        // Saves one history record for each of the 32 bins that has positive steps, with bins[0]
        // as cadence and bins[1] as steps.
        for (int i = 0; i < 32; i++) {
            int[] bins = this.stepCounters.getBinSummary( i );
            int steps = bins[1];
            if ( steps > 0 ) {
                CalStepHistoryRecord rec = new CalStepHistoryRecord();

                rec.cadence = bins[0];
                rec.stepCount = steps;
                dataSink.save( rec );
            }
        }

        summary.type = ( statusBits > 0xffff ) ? 5 : statusBits > 0 ? 4 : 3;
        if ( isBadData ) {
            summary.type = summary.type | 0x80;
        }
        recorder.fillStepStatus(summary);
        dataSink.save( summary );
        try {
            Registers.write( 37, 0x20 );
        } catch ( Throwable e ) {
            log.error( "Could not write to register: FP_REGISTER_BLE_NOTIFICATION_MASK_CLEAR" );
        }
        notifyRecording( isBadData, 1 );
        log.info( "MT: Workout Done - active:%d s, dist:%d m, steps %d, elapsed: %d s",
                summary.timeS, summary.distM, summary.steps, now - workoutStart );
    }

    boolean isWorkoutActive() { return (getStatusBits() & 8) != 0; }

    public void startSleepMode() {
        log.info("MT: startSleepMode");
        int now = ClockUtil.nowSeconds();
        stopActiveModes();
        SleepStageTracker.WearMode wearMode = SleepStageTracker.WearMode.WRIST;
        // Register 0x37 equal to 2 selects bed mode, and any other value, including a failed read
        // that returns 0, keeps wrist mode.
        if ( Registers.readOr(0x37, 0) == 2 ) wearMode = SleepStageTracker.WearMode.BED;
        sleepMonitor.setWearMode(wearMode);
        workoutStart = now;
        recorder.ticks = 0;
        dataSink.saveTime(2, now);
        sleepMonitor.resetToAwake();
        logSleepState(SleepStageTracker.SleepStage.AWAKE, 0xff, now);
        updateStatusBits( 2, 0 );
        notifyStartRecording(2);
        activeCounter = 0;
        sessionCounter = 0;
    }

    public void flushSleepCounter() {
        sleepMonitor.resetToAwake();
    }

    public void stopSleepMode() {
        log.info("MT: stopSleepMode");
        int now = ClockUtil.nowSeconds();
        // 1000000 or more recorder ticks marks the sleep as bad data, which changes the saved time
        // code from 3 to 0x11 and the stat to 0x200E.
        boolean isBadData = recorder.ticks >= 1000000;
        updateStatusBits( 0, 2 );
        logSleepState( SleepStageTracker.SleepStage.AWAKE, 255, now );
        dataSink.saveTime( isBadData ? 0x11 : 3, now );
        notifyRecording( isBadData, 2 );
    }

    boolean isSleepActive() { return (getStatusBits() & 2) != 0; }

    void startNap() {
        int now = ClockUtil.nowSeconds();
        stopActiveModes();
        workoutStart = now;
        recorder.ticks = 0;
        napActive = false;
        dataSink.saveTime( 8, now );
        sleepMonitor.resetToAwake();
        logSleepState( SleepStageTracker.SleepStage.AWAKE, 255, now );
        updateStatusBits( 0x10, 0 );
        notifyStartRecording( 3 );
    }

    void stopNap() {
        int now = ClockUtil.nowSeconds();
        // The same tick limit as sleep applies, with time code 0x12 instead of 9 for bad data.
        boolean isBadData = recorder.ticks >= 1000000;
        // Both nap tasks are cancelled and workoutStart is cleared, so onEvent's cap checks stop
        // with the nap bit.
        napCompleteTask.cancel();
        napAlmostTask.cancel();
        workoutStart = 0;
        updateStatusBits( 0, 0x10 );
        logSleepState( SleepStageTracker.SleepStage.AWAKE, 255, now );
        dataSink.saveTime( isBadData ? 0x12 : 9, now );
        notifyRecording( isBadData, 3 );
    }

    boolean isNapActive() { return (getStatusBits() & 0x10) != 0; }

    /**
     * Zeroing workoutStart ends onEvent's cap checks while the nap bit stays set.
     */
    void notifyNapAlarm() {
        log.info( "MT:[%d] FPNap Notifying of Alarm ready", ClockUtil.nowMillis() );
        EventQueue.post(EventType2.FULLPOWER_NAP_ALARM_TRIGGER);
        workoutStart = 0;
    }

    /**
     * Closed during sleep or nap or when third is 0. Otherwise subkind is a mask tested with bit 1
     * << getEpoch(), and the low 12 bits of first and second bound the minute. start < end gives a
     * same-day window; start > end wraps, so 1320 to 360 is open at 1400 and at 100. Equal bounds
     * mean always open.
     */
    boolean isAlertWindowOpen() {
        if ( isSleepActive() || isNapActive() || alertConfig.third == 0 ) return false;
        int dayOfWeek = MinuteClock.getEpoch();
        int currentMinute = MinuteClock.minuteOfDay();
        int start = alertConfig.first & 0xFFF;
        int end = alertConfig.second & 0xFFF;
        boolean result = false;

        byte flag = (byte)(1 << dayOfWeek);
        if ( (flag & alertConfig.subkind) != 0 ) {
            if ( start < end ) {
                result = currentMinute >= start && currentMinute < end;
            } else if ( start > end ) {
                result = currentMinute >= start || currentMinute < end;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares the running totals with the configured thresholds.
     * @return 0 below all thresholds, low = 1, medium = 2, high = 3
     */
    int computeActivityLevel() {
        int value = 0;
        int result = 0;

        // Kind 2 divides totalCount by 100 and kind 3 divides totalOther by 1000. An unknown kind
        // compares 0, so it yields level 0 unless third is 0 or below. With the defaults, 8000
        // steps give level 2.
        switch ( this.thresholdConfig.kind ) {
            case 1:
                value = this.stepCounters.getCurrentHits();
                break;
            case 2:
                value = this.stepCounters.getTotalCount() / 100;
                break;
            case 3:
                value = this.stepCounters.getTotalOther() / 1000;
                break;
        }

        if ( value >= this.thresholdConfig.fifth ) {
            result = 3;
        } else if ( value >= this.thresholdConfig.fourth ) {
            result = 2;
        } else if ( value >= this.thresholdConfig.third ) {
            result = 1;
        }
        return result;
    }

    /**
     * Bits kept in statusBits; isSleepActive, isWorkoutActive and isNapActive test 2, 8 and 0x10
     * directly.
     */
    public enum RecordFlag { RECORD_STEPS(0x1), RECORD_SLEEP(0x2), RECORD_RAW_ACCEL(0x4), RECORD_WORKOUT(0x8), RECORD_FULLPOWER_NAP(0x10);
        final int bit;
        RecordFlag(int bit) { this.bit = bit; }
    }

    /**
     * Holds the four values that restoreSavedMotion reads back from PStore.
     */
    class SavedMotion {
        int steps;
        int distance;
        int calories;
        int activeTime;
    }

}
