/*
 * Turns cumulative step-sensor readings into stored background workouts. updateSteps checks each
 * reading against the previous reading kept in shared preferences and keeps the accepted value in
 * sensorStepCount. uploadSteps, which reposts itself every 60 seconds and also runs on foreground
 * and background changes, subtracts the counter value saved at the last tick. It queues the
 * difference as a tick running from the last step time to now. Flushing the queue builds one
 * Workout from every queued tick, inserts it and its ticks, merges it into the day's move and
 * requests a sync.
 */
package com.pridarix.up.bandless;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.UPService;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandlessSteps;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.utils.FabricCustomLog;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Responsible for collecting Steps coming from different sources and save
 * them in the database for the syncing.
 */
public class BandlessStepCollector {

    public static final String TAG = "BandlessStepCollector";
    /**
     * Seconds between timed uploads; getLastStepTime also uses it as the default length of the
     * first tick.
     */
    public static final long UPLOAD_INTERVAL_SECONDS = 60;
    /**
     * In the background, queued ticks are held until the first one ended more than 1200 seconds
     * ago.
     */
    public static final long MAX_BACKGROUND_TICK_AGE_SECONDS = 20 * 60;
    /**
     * Preference holding the counter value recorded when the last tick was queued; the next tick's
     * steps are measured from it.
     */
    public static final String STEP_SENSOR_PREF_KEY = "up_open_step_sensor";
    /**
     * Preference holding the end time of the last tick in epoch seconds, used as the next tick's
     * start time.
     */
    public static final String LAST_STEP_TIME_PREF_KEY = "up_open_last_step_time";

    private static final int MAX_TICK_COUNT = 25 * 60;
    private static final String INVALID_STEPS_ERROR_FORMAT = "Error - Invalid cummulative steps %s mCummulative = %d prevCummulativeSteps = %d currentTime = %d lastStepTime = %d";
    /**
     * Created eagerly, so the no-argument Handler below binds to the Looper of whichever thread
     * first loads this class.
     */
    private static final BandlessStepCollector INSTANCE = new BandlessStepCollector();

    /**
     * Latest cumulative reading accepted by updateSteps, or 0 after a rejected one.
     */
    private int sensorStepCount;
    /**
     * Only decides which branch of a timed uploadSteps flushes the queue; forced uploads ignore
     * it.
     */
    private boolean isForeground = true;
    private Handler handler = new Handler();
    /**
     * Ticks waiting to be written; every uploadTicks call in this class is followed by clearing
     * it.
     */
    private ArrayList<CoprocessorTick> pendingTicks = new ArrayList<CoprocessorTick>();
    /**
     * uploadSteps reposts this task at its end, so it repeats every 60 seconds until
     * removeCallbacks is called.
     */
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(TAG, "timedTask-uploadSteps");
            uploadSteps(false);
        }
    };

    private BandlessStepCollector() {
    }

    public static BandlessStepCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the sensor and the first timed upload only when the sensor is not yet registered and
     * the state is TIMED_STEP or WORKOUT; a null context or any other state does nothing.
     */
    public void registerBandListener(final JBand.RecordingState recordingState, Context context) {
        JBLog.debug(TAG, "registerBandListener()");
        if (context != null) {
            JBLog.debug(TAG, "startRecording for settings BandLess");
            boolean isSensorRegistered = UPService.isStepSensorRegistered();
            if (!isSensorRegistered && (recordingState == JBand.RecordingState.TIMED_STEP || recordingState == JBand.RecordingState.WORKOUT)) {
                UPService.registerStepSensor();
                handler.postDelayed(uploadTask, UPLOAD_INTERVAL_SECONDS * 1000);
            }
        }
    }

    public void deregisterBandListener() {
        JBLog.debug(TAG, "deregisterBandListener()");
        boolean isSensorRegistered = UPService.isStepSensorRegistered();
        if (isSensorRegistered) {
            UPService.unregisterStepSensor();
        }
        // Stops the repeating loop. Steps counted since the last uploadSteps are not queued here
        // and stay as the gap between sensorStepCount and the stored counter.
        handler.removeCallbacks(uploadTask);
        // Queued ticks are uploaded here before the queue is emptied.
        uploadTicks(pendingTicks);
        pendingTicks.clear();
    }

    public boolean isCoProcessorOn() {
        JBLog.debug(TAG, "isCoProcessorOn():" + UPService.isStepSensorRegistered());
        return UPService.isStepSensorRegistered();
    }

    public void onAppForeground() {
        JBLog.debug(TAG, "Going ForeGround");
        isForeground = true;
        // The flag is set before the forced upload, so the rescheduled timed runs use the new
        // state.
        uploadCollectedSteps();
    }

    public void onAppBackground() {
        JBLog.debug(TAG, "Going BackGround");
        isForeground = false;
        uploadCollectedSteps();
    }

    /**
     * Queues a tick with the given steps and time range for the next upload.
     */
    private void addTick(int mSteps, long mStartTime, long mEndTime) {
        CoprocessorTick tick = new CoprocessorTick(mSteps, mStartTime, mEndTime);
        pendingTicks.add(tick);
    }

    public void uploadCollectedSteps() {
        JBLog.debug(TAG, "uploadCollectedSteps");
        // Removing the pending run first matters because uploadSteps posts a new one, so only a
        // single timed task stays queued.
        handler.removeCallbacks(uploadTask);
        uploadSteps(true);
    }

    /**
     * Example: stored counter 1000 and sensorStepCount 1150 give walkedSteps 150, queued as a tick
     * from the last step time to now, after which both preferences move forward. A forced call
     * flushes any queue; a foreground timed call flushes only when this run added a tick; a
     * background call flushes once the backlog is old enough.
     */
    private void uploadSteps(boolean force) {
        JBLog.debug(TAG, "uploadSteps");
        int walkedSteps;
        int lastTickStepCount = getSensorStepCount();
        // Re-sync the stored counter with the in-memory one if it was not saved yet
        if(sensorStepCount > 0 && lastTickStepCount == 0){
            JBLog.debug(TAG, "mSteps > 0 && lastTickStepCount <= 0: updateSensorStepCounter(%d)", sensorStepCount);
            saveSensorStepCount(sensorStepCount);
            lastTickStepCount = sensorStepCount;
        }

        // When this is zero or negative, no tick is queued and neither preference changes.
        walkedSteps = sensorStepCount - lastTickStepCount;
        JBLog.debug(TAG, "steps WALKED =%d, WalkedSteps =%d", walkedSteps, lastTickStepCount);
        // Epoch seconds, the unit used for every tick time.
        long time = Calendar.getInstance().getTimeInMillis() / 1000;
        if (walkedSteps > 0) {
            long lastTime = getLastStepTime();
            addTick(walkedSteps, lastTime, time);
            JBLog.debug(TAG, "steps > 0: updateSensorStepCounter(%d)", sensorStepCount);
            saveSensorStepCount(sensorStepCount);
            saveLastStepTime(time);
        }

        if (force) {
            if (pendingTicks.size() > 0) {
                JBLog.debug(TAG, "mTickSteps.size() > 0");
                uploadTicks(pendingTicks);
                pendingTicks.clear();
            }
        } else if (isForeground) {
            if (walkedSteps > 0) {
                JBLog.debug(TAG, "mIsForeground-steps > 0: updateSensorStepCounter(%d)", sensorStepCount);
                uploadTicks(pendingTicks);
                pendingTicks.clear();
            }
        } else {
            if (walkedSteps > 0) {
                JBLog.debug(TAG, "background-steps > 0: updateSensorStepCounter(%d)", sensorStepCount);
            }

            // Purge the backlog if need be.
            if ((pendingTicks.size() > 0) && (time - pendingTicks.get(0).getEndTime() > MAX_BACKGROUND_TICK_AGE_SECONDS)) {
                uploadTicks(pendingTicks);
                pendingTicks.clear();
            }
        }

        //register for handler to next time
        JBLog.debug(TAG, "postDelayed call timerTask");
        // Reposted on every call, whichever branch ran.
        handler.postDelayed(uploadTask, UPLOAD_INTERVAL_SECONDS * 1000);
    }


    /**
     * steps is the cumulative sensor step count. It is validated against the previously stored
     * value and saved together with the current time.
     */
    public void updateSteps(int steps, String type) {
        JBLog.debug(TAG, "updateSteps");
        // isValidSteps reads the previous reading before saveCumulativeStepsAndTime overwrites it,
        // even for a rejected value. Example: previous 1000, new 900 is rejected and both counters
        // become 0. A following 920 is then valid with a difference of 20, and the next
        // uploadSteps resyncs to 920 instead of queuing a jump.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        boolean valid = isValidSteps(steps, currentTime, type);
        saveCumulativeStepsAndTime(steps, currentTime);
        if (!valid) {
            JBLog.debug(TAG, "updateSteps-invalid step count : steps=%d", steps);
            sensorStepCount = 0;
            saveSensorStepCount(sensorStepCount);
        } else {
            sensorStepCount = steps;
            // The difference is only logged; uploadSteps computes the real tick size later.
            int lastStepCount = getSensorStepCount();
            int tickSteps = sensorStepCount - lastStepCount;
            JBLog.debug(TAG, "updateSteps-Steps tracked = %d, mSteps = %d", tickSteps, sensorStepCount);
        }
    }

    private void uploadTicks(ArrayList<CoprocessorTick> ticks) {
        JBLog.debug(TAG, "tickSize = %d", ticks.size());
        // A workout is built only when at least one tick is queued.
        if (ticks != null && ticks.size() > 0) {
            saveBackgroundWorkout(ticks);
        }
    }

    private void saveBackgroundWorkout(ArrayList<CoprocessorTick> ticks) {
        User user = User.getCurrent();
        BandManager.getInstance().noOp();
        // Nothing is saved without a current user, or when buildWorkout returns null because every
        // tick had zero steps.
        if (user != null) {
            Calendar.getInstance();
            Workout workout = buildWorkout(ticks);
            if (null != workout) {
                // The workout's date comes from its start time, the first tick's start.
                workout.date = UserEventsSync.getDateForTime(workout.time_created);

                JBLog.debug(TAG, "loadBackgroundWorkout >>> WORKOUT DATE : %s", workout.date);

                workout.details.tz = Utils.getTimezone(0);
                workout.bid = Utils.getBid();
                workout.resolution = 60;
                // mergeIntoMove acts only on this type.
                workout.type = "move_local";
                workout.sync_state = 4;
                workout.band_type = BandManager.BandType.Android_coprocessor.getCode();

                JBLog.debug(TAG, "loadBackgroundWorkout >>> Steps before saving : %d", workout.details.steps);

                SQLiteDatabase database = ArmstrongProvider.getDatabase();
                // Ticks are inserted only after the workout row succeeds; on failure they are lost
                // because the caller clears the queue anyway.
                boolean success = Workout.builder.insert(database, workout);
                if (!success) {
                    JBLog.error(TAG, "loadBackgroundWorkout >>> Failed to insert workout in database");
                } else {
                    WorkoutTick.builder.insertBulk(database, workout.band_ticks);
                    // Put this workout into the move aggregate
                    mergeIntoMove(workout);
                    // Create a snapshot for the workout
                    Workout.createSnapshotForWorkout(workout);

                    JBLog.debug(TAG, "loadBackgroundWorkout >>> steps:" + workout.details.steps);
                    JBLog.debug(TAG, "loadBackgroundWorkout >>> tz:" + workout.details.tz);
                    JBLog.debug(TAG, "loadBackgroundWorkout >>> details_time:" + workout.details.time);
                    JBLog.debug(TAG, "loadBackgroundWorkout >>> time_created:" + workout.time_created);
                    JBLog.debug(TAG, "loadBackgroundWorkout >>> time_completed:" + workout.time_completed);
                    // The sync is requested only after all local writes, merge and snapshot.
                    UPService.requestSync();
                }
            }
        }
    }

    /**
     * Requires a non-empty list, which uploadTicks guarantees. Example: ticks (150 steps,
     * 1000–1060) and (40 steps, 1060–1120) give steps 190, time_created 1000, time_completed 1120,
     * details.time 120. Negative tick steps count as 0, and a zero total returns null.
     */
    private Workout buildWorkout(ArrayList<CoprocessorTick> ticks) {
        Workout workout = new Workout();
        // The xid must exist before ticks are built, since each tick copies it as event_xid.
        workout.setLocalXid();
        workout.setUser(User.getCurrent());
        workout.background = true;
        List<WorkoutTick> buildWorkoutTick = new ArrayList<WorkoutTick>();
        JBLog.debug(TAG, "ticks size = " + ticks.size() + " ,isForeground = " + isForeground);
        int mTotalSteps = 0;
        for (CoprocessorTick tick : ticks) {
            int tickSteps = tick.getSteps();
            if (tickSteps < 0) {
                tickSteps = 0;
            }
            int tick_time_completed = (int) tick.getEndTime();
            buildWorkoutTick.add(buildWorkoutTick(tickSteps, true, workout, (int) tick.getStartTime(), tick_time_completed));
            mTotalSteps += tickSteps;
        }

        int time_completed = (int) ticks.get(ticks.size() - 1).getEndTime();
        int time_created = (int) ticks.get(0).getStartTime();
        if ((buildWorkoutTick.size() != 0) && (mTotalSteps != 0)) {
            JBLog.debug(TAG, "time_created = " + time_created);
            JBLog.debug(TAG, "time_completed = " + time_completed);
            workout.band_ticks = buildWorkoutTick.toArray(new WorkoutTick[buildWorkoutTick.size()]);
            workout.time_created = time_created;
            workout.time_completed = time_completed;
            workout.details.time = workout.time_completed - workout.time_created;
            // Converts the accumulated distance; since every tick's distance is 0, this stays 0.
            workout.details.km = workout.details.km / 1000.0f;
        } else {
            workout = null;
        }
        return workout;
    }

    /**
     * Besides building the tick, adds its distance, calories and steps into workout.details, so
     * the workout's totals are the sums of its ticks. Calories, distance and speed are fixed at 0
     * and active_time at 60 whatever the tick's real span.
     */
    private WorkoutTick buildWorkoutTick(int tickSteps, boolean isBackground, Workout workout,
                                         int tick_time_created, int tick_time_completed) {
        WorkoutTick tick = new WorkoutTick();
        tick.time_offset = 0;
        tick.active_time = 60;
        tick.aerobic = false;
        tick.calories = 0f;
        tick.distance = 0f;
        tick.speed = 0f;
        tick.steps = tickSteps < 0 ? 0 : tickSteps;
        JBLog.debug(TAG, "tick time =" + tick_time_created);
        tick.time = tick_time_created;
        tick.background = isBackground;
        tick.user_xid = workout.user_xid;
        tick.event_xid = workout.xid;
        tick.time_completed = tick_time_completed;
        tick.bid = Utils.getBid();

        workout.details.km += tick.distance;
        workout.details.calories += tick.calories;
        workout.details.steps += tick.steps;
        return tick;
    }

    /**
     * If the day has no move yet, a copy is saved as type "move" under a fresh xid, then type and
     * xid are restored so the caller's object still matches the inserted local workout. Otherwise
     * the workout is added into the existing move, which is saved. The score is then updated from
     * whichever object is now the move.
     */
    private void mergeIntoMove(Workout w) {
        if (w.type.equals("move_local")) {
            Workout move = Workout.getMoveForDate(w.date);
            if (move == null) {
                // Save it once as a move, then restore the original type and xid
                String backupType = w.type;
                String backupXid = w.xid;
                w.type = "move";
                w.setLocalXid();
                w.save();
                w.type = backupType;
                w.xid = backupXid;
            } else {
                // There is an existing move for the day. Merge in the new one.
                move.addMove(w);
                move.save();
                w = move; // Use the move
            }
            Score.updateScoreForWorkout(w);
        }
    }


    /**
     * method responsible for saving current sensor step couter
     */
    public synchronized void saveSensorStepCount(int steps) {
        JBLog.debug(TAG, "updateSensorStepCounter(%d)", steps);
        if (steps < 0) {
            return;
        }
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(STEP_SENSOR_PREF_KEY, steps);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is stored, which triggers the resync in uploadSteps.
     */
    private synchronized int getSensorStepCount() {
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        return pref.getInt(STEP_SENSOR_PREF_KEY, 0);
    }


    public void saveLastStepTime(long mTime) {
        JBLog.debug(TAG, "updateLastStepTime =%d", mTime);
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_STEP_TIME_PREF_KEY, mTime);
        editor.commit();
    }

    /**
     * With no stored time, the first tick starts one interval before now: at 10000 seconds it
     * starts at 9940.
     */
    private long getLastStepTime() {
        JBLog.debug(TAG, "getLastStepTime");
        long time;

        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        time = pref.getLong(LAST_STEP_TIME_PREF_KEY, 0);

        if (time == 0) {
            time = Calendar.getInstance().getTimeInMillis() / 1000 - UPLOAD_INTERVAL_SECONDS;
        }
        return time;
    }

    /**
     * Checks the current cummulative steps against the stored previous value and the
     * steps per second thresholds.
     *
     * @return true if the current step count can be trusted ie threholds are passing else false
     */
    public synchronized boolean isValidSteps(long cummulativeSteps, long time, String stepSource) {

        JBLog.debug(TAG, "%s - isValidSteps cummulativeSteps=%d, time=%d", stepSource, cummulativeSteps, time);
        long prevCummulativeSteps = getCumulativeSteps();
        long prevCummulativeStepsTime = getCumulativeStepsTime();
        long stepDiffFromPrevious = cummulativeSteps - prevCummulativeSteps;
        long timeDiffFromrPrevious = time - prevCummulativeStepsTime;

        //Ensure that time diff is not 0
        if (timeDiffFromrPrevious <= 0) {
            timeDiffFromrPrevious = 1;
        }

        JBLog.debug(TAG, "%s - isValidSteps - prevCummulativeSteps=%d, prevCummulativeStepTime=%d,step diff from previous =%d", stepSource, prevCummulativeSteps,
                prevCummulativeStepsTime, stepDiffFromPrevious);

        // On a first reading the previous values are 0, so the time difference is the whole
        // epoch-second count and the rate rounds to 0, which passes.
        BandlessSteps steps = new BandlessSteps(cummulativeSteps, time, prevCummulativeSteps, prevCummulativeStepsTime, stepDiffFromPrevious);
        steps.save();

        if (cummulativeSteps < 0) {
            JBLog.warn(TAG, "%s >> %s", stepSource, "Negative cummulativeStep value");
            FabricCustomLog.logFabricEvent(FabricCustomLog.FabricMainEvent.BANDLESS, FabricCustomLog.FabricSubEvent.STEPS, FabricCustomLog.FabricInfo.CUM_NEGATIVE);
            try {
                throw new RuntimeException(String.format(INVALID_STEPS_ERROR_FORMAT,
                        stepSource, cummulativeSteps, prevCummulativeSteps, time, prevCummulativeStepsTime));
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                return false;
            }
        } else if (stepDiffFromPrevious < 0) {
            JBLog.warn(TAG, "%s >> %s", stepSource, "Negative cummulativeStep difference");
            FabricCustomLog.logFabricEvent(FabricCustomLog.FabricMainEvent.BANDLESS, FabricCustomLog.FabricSubEvent.STEPS, FabricCustomLog.FabricInfo.CUM_DIFF_NEGATIVE);
            try {
                throw new RuntimeException(String.format(INVALID_STEPS_ERROR_FORMAT, stepSource, cummulativeSteps, prevCummulativeSteps, time, prevCummulativeStepsTime));
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                return false;
            }
        } else {
            // Integer division truncates: 15 steps in 2 seconds gives 7, which is accepted.
            long avgStepsPerSec = stepDiffFromPrevious / timeDiffFromrPrevious;
            JBLog.debug(TAG, "%s - avg steps per sec =%d", stepSource, avgStepsPerSec);
            if (avgStepsPerSec > 7) {
                try {
                    throw new RuntimeException(String.format(INVALID_STEPS_ERROR_FORMAT, stepSource, cummulativeSteps, prevCummulativeSteps, time, prevCummulativeStepsTime));
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    // Above 13 and above 7 only choose the logged category; both return false.
                    if (avgStepsPerSec > 13) {
                        JBLog.warn(TAG, "%s >> %s", stepSource, "avgSteps > 13 per sec");
                        FabricCustomLog.logFabricEvent(FabricCustomLog.FabricMainEvent.BANDLESS, FabricCustomLog.FabricSubEvent.STEPS, FabricCustomLog.FabricInfo.CUM_DIFF_AVG_PER_SEC_GT_13);
                    } else {
                        JBLog.warn(TAG, "%s >> %s", stepSource, "avgSteps > 7 per sec");
                        FabricCustomLog.logFabricEvent(FabricCustomLog.FabricMainEvent.BANDLESS, FabricCustomLog.FabricSubEvent.STEPS, FabricCustomLog.FabricInfo.CUM_DIFF_AVG_PER_SEC_GT_7);
                    }
                    return false;
                }

            }
        }

        return true;
    }


    /**
     * @param cummulativeSteps cumulative steps to save.
     * @param time             the time this step was received.
     */
    public synchronized void saveCumulativeStepsAndTime(long cummulativeSteps, long time) {
        JBLog.debug(TAG, "saveCummulativeStepsAndTime cummulativeSteps=%d, time=%d", cummulativeSteps, time);
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("CUMMULATIVE_STEPS", cummulativeSteps);
        editor.putLong("CUMMULATIVE_STEPS_TIME", time);
        editor.commit();
    }

    /**
     * Missing values read as 0, the baseline for the first check.
     */
    private synchronized long getCumulativeSteps() {
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        return pref.getLong("CUMMULATIVE_STEPS", 0);
    }

    private synchronized long getCumulativeStepsTime() {
        SharedPreferences pref = ArmstrongApplication.getInstance().getPreferences();
        return pref.getLong("CUMMULATIVE_STEPS_TIME", 0);
    }
}
