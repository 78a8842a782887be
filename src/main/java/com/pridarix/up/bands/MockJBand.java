/*
 * Provides a band of a chosen type whose answers are fixed values. Most operations return false or
 * null, the battery reads 75, and the bid and version are constants. startFirmwareUpdate hands a
 * staging task to a single worker thread; the task reports stage start, a run of progress events
 * and completion to BandManager, then keeps a hash of the given file's bytes.
 * importBackgroundSteps parses a built-in JSON list of ticks and lays them out as consecutive
 * one-minute ticks ending now. It then fills in calories, time offsets and totals, and inserts the
 * workout and its ticks into the local database. getInstance keeps one shared instance and
 * replaces it whenever a different band type is requested.
 */
package com.pridarix.up.bands;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.BandType;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public class MockJBand extends JBand {

    private static final String LOG_TAG = MockJBand.class.getSimpleName();
    private static final String FIRMWARE_VERSION = "1.2.14";
    private static final String MIN_FIRMWARE_VERSION = "1.2.14";
    /**
     * Created when the class loads, with the Armstrong type. Building it runs the JBand
     * constructor, which saves a new Band record.
     */
    private static MockJBand instance = new MockJBand(BandType.Armstrong, null);
    private static final int BATTERY_LEVEL = 75;
    private static final int MODE = 3;
    /**
     * There is a single worker thread, so the staging and cancel tasks run one at a time, in the
     * order they are submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private File firmwareFile;
    /**
     * Set once staging completes and never cleared, so every later startFirmwareUpdate returns
     * false.
     */
    private boolean firmwareStaged;
    private Runnable cancelTask = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Raises firmwareStageProgress by one every 100 ms until it passes 100; from 0 that is 101
     * progress events over about ten seconds. The file is read only after the loop. An interrupt
     * or a read error is printed and leaves firmwareStaged false, and then no OTA_STAGE_COMPLETED
     * event is sent.
     */
    private Runnable stageTask = new Runnable() {
        @Override
        public void run() {
            try {
                BandManager.getInstance().onBandEvent(BandEvent.OTA_STAGE_START, MockJBand.this);
                Thread.sleep(100);
                while (firmwareStageProgress <= 100) {
                    BandManager.getInstance().onBandEvent(BandEvent.OTA_STAGE_PROGRESS, MockJBand.this);
                    Thread.sleep(100);
                    JBLog.debug(LOG_TAG, "Pretending to stage firmware: "+firmwareStageProgress+"%");
                    firmwareStageProgress += 1;
                }
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(firmwareFile));
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    Utils.copy(is, os);
                } finally {
                    is.close();
                }
                // Only the hash of the file content is kept. getFirmwareBytes returns it, and it
                // stays null until a staging run finishes.
                firmwareBytes = Utils.hashBytes(os.toByteArray());
                firmwareStaged = true;
                BandManager.getInstance().onBandEvent(BandEvent.OTA_STAGE_COMPLETED, MockJBand.this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    private String version = FIRMWARE_VERSION;
    private byte[] firmwareBytes;

    private MockJBand(BandType bandType, Band band) {
        super(bandType, band);
    }

    /**
     * Reuses the shared instance when its type matches. Otherwise it builds a new one with a fresh
     * Band record and makes that the shared instance, so callers that alternate types get a new
     * object each time.
     */
    public static JBand getInstance(BandType bandType) {
        JBand jBand;
        if (instance.getBandType() == bandType) {
            jBand = instance;
        } else {
            jBand = instance = new MockJBand(bandType, null);
        }
        return jBand;
    }

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    protected void setLedMode(int mode) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setSyncEnabled(boolean enabled) {

    }

    @Override
    public boolean setRecordingState(RecordingState recordingState) {
        return false;
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public boolean setConnected(boolean enabled) {
        return false;
    }

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    protected boolean disownBand() {
        return false;
    }

    @Override
    public void setAutoSync(boolean enabled) {

    }

    @Override
    public boolean bindUser(User user) {
        return false;
    }

    @Override
    public boolean pairWithUser(User user) {
        return false;
    }

    @Override
    public boolean isPairedWith(User user) {
        return false;
    }

    @Override
    public boolean unbindUser(User user) {
        return false;
    }

    @Override
    public int getBandModel() {
        // JBand.getBatteryLifeDays returns this value, 3, for this band.
        return MODE;
    }

    @Override
    public boolean hasDisplay() {
        return false;
    }

    @Override
    public boolean isFirmwareUpdating() {
        // True only while pendingEvent holds one of these three in-progress OTA events.
        return pendingEvent == BandEvent.OTA_STAGE_START || pendingEvent == BandEvent.OTA_STAGE_PROGRESS || pendingEvent == BandEvent.OTA_UPGRADE_START;
    }

    @Override
    public Heartrate.HeartRateResponse getHeartRateResponse() {
        return null;
    }

    @Override
    public Heartrate.HeartRateNotification getHeartRateNotification() {
        return null;
    }

    @Override
    public boolean supportsHeartRate() {
        // Follows the band type's own capability, not a fixed answer.
        return getCapabilities().supportsHeartRate();
    }

    @Override
    public int getBandVersionCode() {
        return 5;
    }

    @Override
    public RecordingState readRecordingState() {
        return RecordingState.IDLE;
    }

    @Override
    protected void onReconnect() {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    protected void onReset() {

    }

    @Override
    public boolean setLiveMode(boolean isEnabled) {
        return false;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public int getBattery() {
        // Ignores band.battery, so the inherited isBatteryLow check always gives false for this
        // band.
        return BATTERY_LEVEL;
    }

    @Override
    public boolean startFirmwareUpdate(File apkFile) {
        boolean ret;
        // A call after staging has completed is refused. A call made while staging is still
        // running is accepted and queued behind it on the same thread, and its loop is skipped
        // because progress is already past 100.
        if (firmwareStaged) {
            ret = false;
        } else {
            firmwareFile = apkFile;
            executor.execute(stageTask);
            ret = true;
        }
        return ret;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getHardwareRevision() {
        return null;
    }

    @Override
    public String getBid() {
        // This fixed bid is what importBackgroundSteps stamps on the workouts it creates.
        return "21245000570ED03A";
    }

    @Override
    public void cancelUpdate() {
        executor.execute(cancelTask);
    }

    @Override
    public byte[] getFirmwareBytes() {
        return firmwareBytes;
    }

    public void importBackgroundSteps()
    {
        final SQLiteDatabase database = ArmstrongProvider.getDatabase();
        boolean isOnlyBackground = true;
        // The end time is now, in seconds, so the last built-in tick ends at the moment of import.
        Workout workout = createBackgroundWorkout(parseWorkoutTicks(), DateTime.now().getMillis() / 1000L, isOnlyBackground);
        // Null only when the parsed list was empty, and then nothing is written.
        if (workout != null)
        {
            workout.date = UserEventsSync.getDateForTime(workout.time_created);
            // The zone offset is taken at the workout's start, converted from ms to seconds, and
            // includes daylight saving, like each tick's time_offset.
            workout.details.tz = Utils.formatGmtOffset((TimeZone.getDefault().getOffset(workout.time_created * 1000L) / 1000));
            workout.bid = getBid();
            workout.band_type = getBandType().getCode();
            workout.battery = getBattery();
            // Sixty matches the 60-second spacing that createBackgroundWorkout gives each tick.
            workout.resolution = 60;
            workout.type = "move_local";
            workout.sync_state = 4;

            // The ticks, the local move and the snapshot are written only after the workout row is
            // inserted. A failed insert is logged and writes none of them.
            if (!Workout.builder.insert(database, workout)) {
                JBLog.error(LOG_TAG, "importBackgroundSteps >>> Failed to insert workout in database");
            } else {
                WorkoutTick.builder.insertBulk(database, workout.band_ticks);
                ActiveBand.saveLocalMove(workout);
                Workout.createSnapshotForWorkout(workout);
            }
        }
    }

    /**
     * Two ticks with string values. createBackgroundWorkout replaces their time and
     * time_completed, and enrichTick replaces calories, time_offset, background, user_xid and
     * event_xid. Steps (200 + 196 = 396) and distance (1 + 1) carry through to the totals.
     */
    String workoutJson = "[\n" +
            "  {\n" +
            "    \"time\" : \"1442102057\",\n" +
            "    \"user_xid\" : \"Xa1b2c3d-4E\",\n" +
            "    \"time_offset\" : \"0\",\n" +
            "    \"event_xid\" : \"uplocal:workouts:1442100630368\",\n" +
            "    \"met0\" : \"0\",\n" +
            "    \"calories\" : \"0\",\n" +
            "    \"speed\" : \"0\",\n" +
            "    \"active_time\" : \"60\",\n" +
            "    \"background\" : \"true\",\n" +
            "    \"sleep_depth1\" : \"0\",\n" +
            "    \"band_removed\" : \"1\",\n" +
            "    \"sleep_depth0\" : \"0\",\n" +
            "    \"time_completed\" : \"1442102117\",\n" +
            "    \"met1\" : \"0\",\n" +
            "    \"is_charging\" : \"0\",\n" +
            "    \"aerobic\" : \"false\",\n" +
            "    \"distance\" : \"1\",\n" +
            "    \"hr\" : \"0\",\n" +
            "    \"steps\" : \"200\",\n" +
            "    \"bid\" : \"21245000570ED03A\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"time\" : \"1442102117\",\n" +
            "    \"user_xid\" : \"Xa1b2c3d-4E\",\n" +
            "    \"time_offset\" : \"0\",\n" +
            "    \"event_xid\" : \"uplocal:workouts:1442103275724\",\n" +
            "    \"met0\" : \"0\",\n" +
            "    \"calories\" : \"0\",\n" +
            "    \"speed\" : \"0\",\n" +
            "    \"active_time\" : \"60\",\n" +
            "    \"background\" : \"true\",\n" +
            "    \"sleep_depth1\" : \"0\",\n" +
            "    \"band_removed\" : \"1\",\n" +
            "    \"sleep_depth0\" : \"0\",\n" +
            "    \"time_completed\" : \"1442104553\",\n" +
            "    \"met1\" : \"0\",\n" +
            "    \"is_charging\" : \"0\",\n" +
            "    \"aerobic\" : \"false\",\n" +
            "    \"distance\" : \"1\",\n" +
            "    \"hr\" : \"0\",\n" +
            "    \"steps\" : \"196\",\n" +
            "    \"bid\" : \"21245000570ED03A\"\n" +
            "  }]";


    private WorkoutTick[] parseWorkoutTicks()
    {
        // If Jackson cannot read workoutJson, the exception is printed and this one-slot array is
        // returned instead.
        WorkoutTick ticks[] = new WorkoutTick[1];
        ObjectMapper mapper = new ObjectMapper();
        try {
            ticks = mapper.readValue(workoutJson, WorkoutTick[].class);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ticks;
    }

    private WorkoutTick enrichTick(WorkoutTick tick, boolean isOnlyBackground, Workout workout)
    {
        // Calories come from BandSparta's formula, using the user's height, weight, age and sex
        // and the tick's duration in seconds, which is 60 once createBackgroundWorkout has set the
        // times.
        tick.calories = BandSparta.calculateCalories(0, 1f, workout.user().basic_info().height(),
                workout.user().basic_info().weight(), workout.user().basic_info().age(), (int) (tick.time_completed - tick.time), !workout.user().basic_info().isFemale());
        // The default zone's offset at the tick's start, converted from ms to seconds and
        // including daylight saving; a zone at +01:00 gives 3600.
        tick.time_offset = TimeZone.getDefault().getOffset(tick.time * 1000L) / 1000;
        tick.background = isOnlyBackground;
        tick.user_xid = workout.user_xid;
        tick.event_xid = workout.xid;
        tick.spartaTick = new WorkoutTick.SpartaTick();
        tick.spartaTick.met0 =  1;
        tick.spartaTick.met1 =  1;
        // Running totals kept on workout.details. The km total holds the raw sum of tick distances
        // until createBackgroundWorkout divides it by 1000.
        workout.details.km += tick.distance;
        workout.details.calories += tick.calories;
        workout.details.steps += tick.steps;
        return tick;
    }


    /**
     * Create a workout out of the historical activity.
     *
     * @param allTicks Array containing all ticks
     * @param time     Time at which the last tick ends
     * @return The newly created workout
     */
    private Workout createBackgroundWorkout(WorkoutTick allTicks[], long time, boolean backgroundOnly) {
        Workout workout = new Workout();
        // The xid and user are set before the loop because enrichTick copies workout.xid and
        // workout.user_xid and reads the user's basic info.
        workout.setLocalXid();
        workout.setUser(User.getCurrent());
        workout.background = backgroundOnly;

        List<WorkoutTick> ticksToSave = new ArrayList<>();
        final String prefix = backgroundOnly ? "Background" : "";
        long firstStep = 0;
        long lastStep = 0;
        int index = 0;
        // Lays the ticks end to end so the last one ends at time. With two ticks and time T they
        // cover T-120 to T-60 and T-60 to T.
        long start = time - (allTicks.length * 60);
        for (WorkoutTick tick : allTicks) {
            index++;
            tick.time = start;
            tick.time_completed = start + 60;
            start += 60;
            int currentRawTime = (int) tick.time;
            // Zero marks that no tick has been seen yet, so firstStep takes the first tick's
            // start.
            if (firstStep == 0) {
                firstStep = currentRawTime;
                JBLog.debug(LOG_TAG, "firstStep = " + firstStep);
            }
            lastStep = tick.time_completed;
            JBLog.warn(LOG_TAG, "create"+prefix+"WorkoutMoveRecords >>> New steps: "+tick.steps);
            // enrichTick runs after the new times are set, because both the calorie duration and
            // the zone offset depend on them.
            ticksToSave.add(enrichTick(tick, true, workout));
            JBLog.debug(LOG_TAG, "lastStep = " + lastStep);
        }
        // An empty input array gives a null workout instead of one with no ticks.
        if (ticksToSave.size() == 0) {
            JBLog.debug(LOG_TAG, "create"+prefix+"WorkoutMoveRecords >>> No ticks");
            workout = null;
        } else {
            workout.band_ticks = ticksToSave.toArray(new WorkoutTick[ticksToSave.size()]);
            workout.time_created = firstStep;
            workout.time_completed = lastStep;
            // The span in seconds, which is 120 for the two built-in ticks.
            workout.details.time = workout.time_completed - workout.time_created;
            // Divides the summed tick distances by 1000, so the two built-in ticks with distance 1
            // give 0.002.
            workout.details.km = workout.details.km / 1000.0f;
            JBLog.debug(LOG_TAG, "create"+prefix+"WorkoutMoveRecords >>> New background workout found starting at " +
                    Utils.formatTimestamp(firstStep * 1000) + " and ending at " + Utils.formatTimestamp(lastStep * 1000) +
                    " > " + workout.details.steps + " steps");
        }
        return workout;
    }

}
