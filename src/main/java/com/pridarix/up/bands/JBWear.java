package com.pridarix.up.bands;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.DataLinkManager;
import com.pridarix.framework.wearlink.DataMappable;
import com.pridarix.framework.wearlink.wearmodel.MetaData;
import com.pridarix.framework.wearlink.wearmodel.WearableInfo;
import com.pridarix.framework.wearlink.wearmodel.WearableSettings;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.model.LaunchActivityRequest;
import com.pridarix.up.model.Step;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
public class JBWear {
    private static final String TAG = "JBWear";
    // SharedPreferences key holding the timestamp of the step that sorted last in the last
    // completed sync; getLastSyncTime reads it and the start command carries it to the watch.
    public static final String KEY_LAST_WEARABLE_SYNC = "LAST_WEARABLE_SYNC";
    // Shared instance; the constructor assigns it as well, and release sets it back to null so a
    // later init builds a fresh one with a new handler thread and timer.
    private static JBWear instance;

    public static final String APP_ID = "YOUR_APP_ID";

    Context context;

    private int counter;

    // Background looper thread and its handler; connect, data sends, node scans and all step and
    // metadata processing are posted here, so they run one at a time off the caller's thread.
    HandlerThread handlerThread;
    Handler handler;
    // Handler on the main looper, used only by activateAndroidWear so band creation runs on the UI
    // thread.
    private final Handler mainHandler;
    private int nodeCountSnapshot;
    // Written only on the handler thread: onNodeLost decrements it and onNodeDetected copies it
    // into nodeCountSnapshot.
    private int connectedNodeCount;

    private boolean ready;
    // Whether the watch reported itself active; rescheduleSync uses it to pick the one-minute or
    // twenty-minute interval, and updateAndroidWearActive ignores a repeated identical value.
    private boolean androidWearActive;

    // Guards singleton creation and release, state transitions, both listener lists and
    // replacement of syncTimer.
    private static final Object LOCK = new Object();

    // 30,000 ms after the start command is acknowledged, the wait for steps is abandoned; the
    // timer repeats startSync every 60,000 ms while active and every 1,200,000 ms (20 minutes)
    // while idle.
    private static final long STEP_TIMEOUT_MS = 30000;
    private static final long ACTIVE_SYNC_INTERVAL_MS = 1 * 60 * 1000;
    private static final long IDLE_SYNC_INTERVAL_MS = 20 * 60 * 1000;

    // Steps gathered across one or more batches and kept until saveBackgroundWorkout stores them.
    // Compound steps such as append-then-measure, sort, iterate and clear also lock the list
    // itself, because the synchronized wrapper only protects single calls.
    private List<Step> receivedSteps = Collections.synchronizedList( new ArrayList<Step>() );

    // Metadata from the watch with command 102 for the current sync; its getLength is the expected
    // number of steps and the denominator for progress. Cleared by release.
    private MetaData syncMetaData;

    private Object monitor;

    public enum WearState {
        STATE_NORMAL,
        STATE_PING,
        STATE_SYN_START,
        STATE_WAITING_FOR_STEPS,
        STATE_RECEIVING_STEPS
    }

    // Current sync phase; startSync only proceeds from STATE_NORMAL, so any other value blocks a
    // new sync until completion, command 101, the step timeout, setup or resetStateIfBusy brings
    // it back.
    private WearState state = WearState.STATE_NORMAL;

    private List<StateListener> stateListeners;
    private List<SyncProgressListener> progressListeners;

    DataLinkManager dataLinkManager;

    // Repeating sync timer: created empty in the constructor, cancelled and replaced with a
    // scheduled one by rescheduleSync, and cancelled by release.
    private Timer syncTimer;

    // Receiver for /STEPS: createDataMappable supplies an empty Step.StepData for the incoming
    // item, and onDataReceived casts the item back to that type and passes it to
    // onStepDataReceived. The other receivers below follow the same pattern for their own path and
    // type.
    private DataLinkManager.DataReceiver stepReceiver = new DataLinkManager.DataReceiver() {
        @Override
        public void onDataReceived(DataMappable dataMappable, String s) {
            handleStepData((Step.StepData) dataMappable, s);
        }

        @Override
        public DataMappable createDataMappable() {
            return createStepData();
        }

        @Override
        public void onMessageReceived(MessageEvent event) {

        }

        @Override
        public String getPath() {
            return "/STEPS";
        }

        public void handleStepData(Step.StepData data, String path) {
            onStepDataReceived(data);
        }

               public Step.StepData createStepData() {
            return new Step.StepData();
        }
    };

    // Receiver for /META_DATA items, passed as MetaData to onMetaDataReceived, which handles them
    // on the handler thread.
    private DataLinkManager.DataReceiver metaReceiver = new DataLinkManager.DataReceiver() {
        @Override
        public void onDataReceived(DataMappable dataMappable, String s) {
            handleMetaData((MetaData) dataMappable, s);
        }

        @Override
        public DataMappable createDataMappable() {
            return createMetaData();
        }

        @Override
        public void onMessageReceived(MessageEvent event) {

        }

        @Override
        public String getPath() {
            return "/META_DATA";
        }

        public void handleMetaData(MetaData music, String path) {
            onMetaDataReceived(music);
        }

               public MetaData createMetaData() {
            return new MetaData();
        }
    };

    // Receiver for /settings items; unlike the step and meta receivers, it calls
    // onSettingsReceived directly on the delivering thread and passes along its string argument.
    private DataLinkManager.DataReceiver settingsReceiver = new DataLinkManager.DataReceiver() {
        @Override
        public void onDataReceived(DataMappable dataMappable, String s) {
            handleSettings((WearableSettings) dataMappable, s);
        }

        @Override
        public DataMappable createDataMappable() {
            return createSettings();
        }

        @Override
        public void onMessageReceived(MessageEvent event) {

        }

        @Override
        public String getPath() {
            return "/settings";
        }

        public void handleSettings(WearableSettings settings, String path) {
            onSettingsReceived(settings, path);
        }

                public WearableSettings createSettings() {
            return new WearableSettings();
        }
    };

    // Only a peer connection is acted on, by calling onNodeDetected; disconnects and connection
    // failures are ignored.
    private DataLinkManager.ConnectionListener connectionListener = new DataLinkManager.ConnectionListener() {
        @Override
        public void onPeerConnected(Node node) {
            JBLog.debug(TAG, "onPeerConnected");
            onNodeDetected(node);
        }

        @Override
        public void onPeerDisconnected(Node node) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {

        }
    };

    // Lets the watch open a phone screen: only the activity name change_step_goal, compared after
    // trimming and lower-casing, opens the goals settings screen; other names are logged and
    // ignored.
    private DataLinkManager.DataReceiver launchReceiver = new DataLinkManager.DataReceiver() {
        @Override
        public void onDataReceived(DataMappable dataMappable, String s) {
            handleLaunchRequest((LaunchActivityRequest) dataMappable, s);
        }

        @Override
        public DataMappable createDataMappable() {
            return createLaunchRequest();
        }

        @Override
        public void onMessageReceived(MessageEvent event) {

        }

        @Override
        public String getPath() {
            return "/WEAR/launchRequest";
        }

        public void handleLaunchRequest(LaunchActivityRequest request, String path) {
            JBLog.debug(TAG, "Received a request from the device: " + request.getActivity());
            final String activity = request.getActivity();
            if ("change_step_goal".equals(activity.trim().toLowerCase())) {
                JBLog.debug(TAG, "Launching Settings!");
                Intent stepGoalIntent = new Intent(context, GoalsSettingFragmentActivity.class);
                // The stored context need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                stepGoalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stepGoalIntent.putExtra(HomeFragmentActivity.EXTRA_SHOW_SETTINGS, true);
                context.startActivity(stepGoalIntent);
            }
        }

        public LaunchActivityRequest createLaunchRequest() {
            return new LaunchActivityRequest();
        }
    };

    /******************************************************************************
     * Static Methods
     ******************************************************************************/

    public static JBWear init(Context context) {
        // Creates the instance at most once; concurrent callers serialize on LOCK and all receive
        // the same object, and later calls ignore their context argument.
        synchronized (LOCK) {
            if(instance == null) {
                instance = new JBWear(context);
            }
        }
        return instance;
    }

    // Throws a RuntimeException before init or after release instead of returning null.
    public static JBWear getInstance() {
        if (instance == null) {
            throw new RuntimeException("JBWear not initialized");
        }
        return JBWear.instance;
    }

    // Teardown order: cancel the timer so no scheduled startSync fires, drop sync metadata,
    // unregister receivers, disconnect, stop the handler thread, then clear the instance. A second
    // call throws, because instance is already null.
    public static void release() {
        if(instance == null) {
            throw new RuntimeException("JBWear not initialized");
        }

        synchronized (LOCK) {
            if (instance.syncTimer != null) {
                JBLog.debug(TAG, "Cancelling the sync timer");
                instance.syncTimer.cancel();
            }

            instance.syncTimer = null;
        }
        instance.syncMetaData = null;

        instance.unregisterListeners();
        instance.dataLinkManager.disconnect();
        // Quitting the looper discards runnables still queued on handler, so work posted just
        // before release may never run.
        instance.handlerThread.quit();
        instance = null;
    }

    /******************************************************************************
     * Methods
     ******************************************************************************/

    private JBWear(Context context) {
        // The worker thread starts before setup, because setup posts the connect call to handler;
        // the Timer created here has no tasks until rescheduleSync replaces it.
        this.context = context;
        JBWear.instance = this;
        this.handlerThread = new HandlerThread("JBWear");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

        this.mainHandler = new Handler(Looper.getMainLooper());

        this.stateListeners = new ArrayList<StateListener>();
        this.progressListeners = new ArrayList<SyncProgressListener>();
        this.syncTimer = new Timer();

        this.dataLinkManager = DataLinkManager.getInstance(this.context);
        this.setup();
    }

    public void startDetection() {
        detectAndroidWear();
    }

    // Registers every receiver again and issues a new connect; it also forces STATE_NORMAL,
    // abandoning any sync in progress.
    public void reconnect() {
        setup();
    }

    // Registers the four data receivers and the connection listener before posting connect to the
    // handler thread, then resets state to normal, notifying every state listener.
    public void setup() {
        JBLog.debug(TAG, "Setup - Registering data change listeners.");

        dataLinkManager.registerDataReceiver(metaReceiver);
        dataLinkManager.registerDataReceiver(stepReceiver);
        dataLinkManager.registerDataReceiver(settingsReceiver);
        dataLinkManager.registerDataReceiver(launchReceiver);
        dataLinkManager.addConnectionListener(connectionListener);

        handler.post(new Runnable() {
            public void run() {
                JBLog.debug(TAG, "Issuing a connect to wearable.");
                dataLinkManager.connect();
            }
        });

        setState(WearState.STATE_NORMAL);
    }

    // Undoes setup's registrations but does not disconnect; release calls disconnect separately.
    public void unregisterListeners() {
        JBLog.debug(TAG, "Logged out - unregistering data change listeners.");

        dataLinkManager.unregisterDataReceiver(metaReceiver);
        dataLinkManager.unregisterDataReceiver(stepReceiver);
        dataLinkManager.unregisterDataReceiver(settingsReceiver);
        dataLinkManager.unregisterDataReceiver(launchReceiver);
        dataLinkManager.removeConnectionListener(connectionListener);
    }

    // Returns false with no side effects while a sync is underway. The check and the switch to
    // STATE_SYN_START happen together under LOCK, so two concurrent callers cannot both start a
    // sync.
    public boolean startSync() {
        synchronized (LOCK) {
            if (state != WearState.STATE_NORMAL) {
                JBLog.debug(TAG, "wear already in sync now");
                return false;
            }
            setState(WearState.STATE_SYN_START);
        }

        handler.post(new Runnable() {
            public void run() {
                JBLog.debug(TAG, "wear starSync");
                MetaData data = new MetaData();
                // Command 100 opens a sync, and the timestamp carries the last sync time from
                // getLastSyncTime.
                data.setCommand(100);
                data.setTimestamp(getLastSyncTime());

                DataLinkManager.getInstance(ArmstrongApplication.getInstance().getApplicationContext()).sendData(data, new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        JBLog.debug(TAG, "wear startSync command COMMAND_SYNC_START success " + dataItemResult.getStatus().isSuccess());
                        // The state advances and the 30-second timeout is armed whenever this
                        // callback runs, whether or not the status reports success, so a send that
                        // did not succeed is also cleared by the timeout.
                        setState(WearState.STATE_WAITING_FOR_STEPS);
                        scheduleStepTimeout(STEP_TIMEOUT_MS);
                    }
                });

            }
        });
        return true;
    }

    // Falls back to ten days before now when nothing is stored; 10*24*60*60*1000 = 864,000,000
    // fits in an int, so the product does not overflow before it is subtracted from the long time.
    private long getLastSyncTime() {
        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        long lastSyncTime = prefs.getLong(KEY_LAST_WEARABLE_SYNC, 0);
        if (lastSyncTime == 0) {
            // 10 days in milliseconds
            lastSyncTime = (Calendar.getInstance().getTimeInMillis() - (10 * 24 * 60 * 60 * 1000));
        }

        return lastSyncTime;
    }

    /**
     * Updates the sync state for the android wear device based on active status of the device.
     * If the state of the device changes, the sync schedule is updated.
     *
     * @param active The current active status for the device.
     */
    public void updateAndroidWearActive(boolean active) {

        // Only an Android Wear current band is affected; with any other band, or none, the flag
        // and the schedule stay unchanged.
        JBand currentBand = BandManager.getInstance().getCurrentBand();
        if (currentBand != null && currentBand.getBandType() == BandManager.BandType.Android_wear) {
            if (androidWearActive == active) {
                // No need to send a duplicate state.
                return;
            }

            androidWearActive = active;
            rescheduleSync();
        }
    }

    // Runs only when shouldUseAndroidWear passes: it writes the current user's xid into the stored
    // wearable settings, saves them and pushes them to the watch.
    public void detectAndroidWear() {
        JBLog.debug(TAG, "Running AndroidWear detection task.");

        final JBand currentBand = BandManager.getInstance().getCurrentBand();
        if (shouldUseAndroidWear(currentBand)) {

            WearableSettings settings = WearableSettings.getInstance(ArmstrongApplication.getInstance());
            settings.setUserXid(User.getCurrent().xid);
            settings.save(ArmstrongApplication.getInstance());
            sendSettings();
        }
    }

    // True only when a user is signed in, step tracking is enabled in the stored settings, and the
    // current band is either absent or a BandCoProcessor.
    private boolean shouldUseAndroidWear(JBand currentBand) {
        final WearableSettings settings = WearableSettings.getInstance(ArmstrongApplication.getInstance());
        return User.getCurrent() != null && settings.isStepsEnabled() && (currentBand == null || currentBand instanceof BandCoProcessor);
    }

    // A cancelled Timer cannot take new tasks, so the old one is discarded and scheduleSync
    // creates a fresh one at the interval chosen by androidWearActive; the new schedule has zero
    // delay, so a sync is attempted at once.
    private void rescheduleSync() {
        // Stop the scheduled sync
        JBLog.debug(TAG, "Updating sync state for android wear device.");
        synchronized (LOCK) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
            syncTimer = null;

            // SetUp the schedule
            scheduleSync(androidWearActive ? ACTIVE_SYNC_INTERVAL_MS : IDLE_SYNC_INTERVAL_MS);
        }
    }

    // Its only caller holds LOCK. Each tick runs on the Timer's own thread and just calls
    // startSync, which drops the tick while a sync is running; when active, ticks fall at 0 s, 60
    // s, 120 s and so on.
    private void scheduleSync(long interval) {
        if (syncTimer == null) {
            syncTimer = new Timer();
        }

        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                JBLog.debug(TAG, "wear scheduled starSync");
                startSync();
            }
        }, 0, interval);
    }

    // Sends command 103 with the step count and last tick minute; it returns true at once, before
    // the send is attempted, and the outcome is only logged.
    public boolean sendStepUpdate(final int steps, final long lastTick) {
        handler.post(new Runnable() {
            public void run() {
                JBLog.debug(TAG, "wear send UP Steps %d %s", steps, String.valueOf(lastTick));
                MetaData data = new MetaData();
                data.setCommand(103);
                data.setSteps(steps);
                data.lastTickMinute = lastTick;
                DataLinkManager.getInstance(ArmstrongApplication.getInstance().getApplicationContext()).sendData(data, new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        JBLog.debug(TAG, "wear send UP Steps command success " + dataItemResult.getStatus().isSuccess());
                    }
                });
            }
        });

        return true;
    }

    // Scans connected nodes on the handler thread and uses only the first nearby one to create an
    // Android Wear band; with activate set it also binds the current user and restarts the sync
    // schedule. Nothing happens when no node is nearby.
    public void refreshConnectedNode(final boolean activate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Node mNode : dataLinkManager.getConnectedNodes()) {
                    if (mNode.isNearby()) {
                        BandManager.getInstance().createAndroidWearBand(mNode.getId());
                        if (activate) {
                            bindCurrentUserToBand();
                            rescheduleSync();
                        }
                        break;
                    }
                }
            }
        });
    }

    // Names the band from currUser.first through BandUtils and links band and user both ways; if
    // peekBand returns null, only the user's band_name changes. Requires a signed-in user, since
    // currUser is dereferenced without a check.
    private void bindCurrentUserToBand() {
        User currUser = User.getCurrent();
        currUser.band_name = BandUtils.getBandString(currUser.first);
        JBand currentBand = BandManager.getInstance().peekBand();
        if (currentBand != null) {
            currentBand.setName(currUser.band_name);
            currentBand.assignUser(currUser);
            currUser.setCurrentBand(currentBand);
        }
    }

    // A null listener is ignored; otherwise it is called on the handler thread once, with the
    // first nearby node, or not at all if none is nearby.
    public void queryAndroidWearDevice(final AndroidWearDeviceQueryListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Node mNode : dataLinkManager.getConnectedNodes()) {
                        if (mNode.isNearby()) {
                            listener.onDeviceFound(mNode);
                            break;
                        }
                    }
                }
            });
        }
    }

    // Pings only the first nearby node; pingNode posts again, so the message goes out on a later
    // handler turn.
    public void pingConnectedNode() {
        handler.post(new Runnable() {
            public void run() {
                for (Node mNode : dataLinkManager.getConnectedNodes()) {
                    if (mNode.isNearby()) {
                        pingNode(mNode);
                        break;
                    }
                }
            }
        });
    }

    // Each batch is appended on the handler thread and progress is size divided by length; with
    // length 120 and 60 steps received it reports 0.5. Completion needs the count to equal the
    // length exactly, after which the steps are sorted and the last one's timestamp becomes the
    // new last sync time.
    private void onStepDataReceived(final Step.StepData stepData) {
        handler.post(new Runnable() {
            public void run() {
                synchronized (receivedSteps) {
                    setState(WearState.STATE_RECEIVING_STEPS);
                    JBLog.debug(TAG, "wear received step data size " + stepData.getSteps().size());
                    receivedSteps.addAll(stepData.getSteps());
                    // Steps arriving without sync metadata are kept, but the sync ends because
                    // there is no expected length to measure against.
                    if (syncMetaData == null) {
                        setState(WearState.STATE_NORMAL);
                        return;
                    }
                    float ps = 1f * receivedSteps.size() / syncMetaData.getLength();
                    final List<SyncProgressListener> listeners;
                    synchronized (LOCK) {
                        // Copies the listener list under LOCK so listeners can be added or removed
                        // while this loop calls them; these calls run synchronously on the handler
                        // thread, unlike setState's notifications.
                        listeners = new ArrayList<SyncProgressListener>(progressListeners);
                    }
                    for (SyncProgressListener listener : listeners) {
                        listener.onSyncProgress(ps);
                    }
                    if (ps == 1f) {
                        JBLog.debug(TAG, "wear received all step completed step data size " + receivedSteps.size());
                        // Sorting uses Step's natural order, and the element that sorts last
                        // supplies the stored sync time that the next start command sends. The
                        // list is not cleared here; saveBackgroundWorkout does that.
                        Collections.sort(receivedSteps);
                        setLastSyncTime(receivedSteps.get(receivedSteps.size() - 1).timestamp);
                        setState(WearState.STATE_NORMAL);
                    }
                }
            }
        });
    }

    // Resets to normal only if no batch has arrived in the meantime; once the state is
    // STATE_RECEIVING_STEPS, this timer does nothing and the sync ends through the full count or
    // command 101.
    private void scheduleStepTimeout(long timeout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "wear timeout wait for step state " + String.valueOf(state));
                if (state == WearState.STATE_WAITING_FOR_STEPS) {
                    JBLog.debug(TAG, "wear timeout wait for step state " + String.valueOf(state));
                    setState(WearState.STATE_NORMAL);
                }
            }
        }, timeout);
    }

    // Command 102 stores the metadata that sets the expected step count, command 101 ends the
    // sync, and any other command is only logged.
    private void onMetaDataReceived(final MetaData data) {
        handler.post(new Runnable() {
            public void run() {
                JBLog.debug(TAG, "wear received Meta data command " + data.getCommand() + " timestamp " + data.getTimestamp());
                switch (data.getCommand()) {

                    case 102:
                        syncMetaData = data;
                        break;
                    case 101:
                        setState(WearState.STATE_NORMAL);
                        break;
                }

            }
        });
    }

    // Copies connectedNodeCount into nodeCountSnapshot on the handler thread; the node argument is
    // not used.
    private void onNodeDetected(final Node node) {
        JBLog.debug(TAG, "on node detected");
        handler.post(new Runnable() {
            @Override
            public void run() {
                nodeCountSnapshot = connectedNodeCount;
            }
        });
    }

    private void onNodeLost(final Node node) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectedNodeCount--;
            }
        });
    }

    // Sends an empty message on /WEAR/PING to the given node from the handler thread.
    public void pingNode(final Node node) {
        handler.post(new Runnable() {
            public void run() {
                JBLog.debug(TAG, "Pinging the connected device: " + node.toString());
                dataLinkManager.sendMessage(node.getId(), "/WEAR/PING", new byte[0]);
            }
        });
    }

    // Saves a new Band row for the node id before wrapping it, so the returned BandAndroidWear
    // refers to a stored record.
    public static JBand createBand(String id) {
        Band b = Band.createAndroidWear(id);
        b.save();
        return new BandAndroidWear(b);
    }

    // Builds one background workout from receivedSteps and stores it with its ticks. The list
    // stays locked throughout, so onStepDataReceived cannot append mid-save; steps are cleared
    // only after the workout insert succeeds, so after a failure they remain for another attempt.
    public void saveBackgroundWorkout() {
        // Save steps in local DB
        synchronized (receivedSteps) {
            Workout workout = new Workout();
            workout.setLocalXid();
            workout.setUser(User.getCurrent());
            workout.background = true;
            workout.bandType = BandManager.BandType.Android_wear.getCode();
            workout.band_type = BandManager.BandType.Android_wear.getCode();

            List<WorkoutTick> ticks = new ArrayList<WorkoutTick>();
            long startTime = 0;
            for (Step step : receivedSteps) {

                int ts = (int) (step.timestamp / 1000);
                // Timestamps are milliseconds, so 120,500 ms becomes 120 s; steps with a
                // non-positive second value or a zero count produce no tick.
                if (ts > 0 && step.steps != 0) {
                    WorkoutTick tick = new WorkoutTick();
                    tick.steps = step.steps;
                    tick.background = true;
                    tick.time = (int) (step.timestamp / 1000);
                    tick.user_xid = workout.user_xid;
                    tick.event_xid = workout.xid;
                    tick.bid = workout.user().bid;

                    // ts/60 counts whole minutes since the epoch, and %60 gives the minute within
                    // the hour; ts = 3,540 gives 59 % 60 = 59, so that tick's calories are forced
                    // to 0.
                    if ((ts / 60) % 60 == 59) {
                        // This is the last minute of the hour
                        JBLog.warn(TAG, "throwing out BMR calories");
                        tick.calories = 0;
                    }

                    ticks.add(tick);
                    startTime = startTime == 0 ? ts : startTime;
                }

            }
            workout.band_ticks = ticks.toArray(new WorkoutTick[ticks.size()]);
            // The date comes from workout.time_created, not from the step timestamps.
            workout.date = UserEventsSync.getDateForTime(workout.time_created);
            workout.resolution = 60;
            workout.type = "move_local";
            workout.sync_state = 4;

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            boolean success = Workout.builder.insert(db, workout);
            if (!success) {
                JBLog.error(TAG, "loadBackgroundWorkout >>> Failed to insert workout in database");
            } else {
                // Ticks are inserted and the snapshot made only after the workout row was
                // inserted.
                WorkoutTick.builder.insertBulk(db, workout.band_ticks);
                Workout.createSnapshotForWorkout(workout);
                receivedSteps.clear();
            }
        }
    }

    // apply writes to disk in the background but updates the in-memory preferences at once, so
    // getLastSyncTime sees the new value immediately.
    public void setLastSyncTime(long time) {
        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        prefs.edit().putLong(KEY_LAST_WEARABLE_SYNC, time).apply();
    }

    // Base receiver for /WEAR/PONG items decoded as WearableInfo, with subclasses implementing
    // onInfoReceived. setup does not register one, so a subclass receives data only after it is
    // registered with DataLinkManager.
    public abstract static class AbstractEchoReceiver implements DataLinkManager.DataReceiver {
        @Override
        public void onDataReceived(DataMappable dataMappable, String s) {
            handleInfo((WearableInfo) dataMappable, s);
        }

        @Override
        public DataMappable createDataMappable() {
            return createWearableInfo();
        }

        @Override
        public void onMessageReceived(MessageEvent event) {

        }

        @Override
        public String getPath() {
            return "/WEAR/PONG";
        }

        public void handleInfo(WearableInfo info, String path) {
            this.onInfoReceived(info, path);
        }

                public abstract void onInfoReceived(WearableInfo info, final String path);

        public WearableInfo createWearableInfo() {
            return new WearableInfo();
        }
    }

    // Called with the previous and new state, each time on a separate new thread.
    public interface StateListener {
        public void onWearStateChanged(WearState state, WearState newState);
    }

    public interface SyncProgressListener {
        public void onSyncProgress(float progress);
    }

    public interface AndroidWearDeviceQueryListener {
        public void onDeviceFound(Node node);
    }

    // Null and duplicate listeners are ignored; changes hold LOCK, the lock setState holds while
    // iterating, so the list cannot change during a notification round.
    public void addStateListener(StateListener listner) {
        JBLog.debug(TAG, "wear addStateListener " + listner);
        if (listner != null) {
            synchronized (LOCK) {
                if (!stateListeners.contains(listner)) {
                    stateListeners.add(listner);
                }
            }
        }
    }

    public void removeStateListener(StateListener listner) {
        JBLog.debug(TAG, "wear removeStateListener " + listner);
        if (listner != null) {
            synchronized (LOCK) {
                if (stateListeners.contains(listner)) {
                    stateListeners.remove(listner);
                }
            }
        }
    }

    // Same rules as the state-listener methods: null and duplicates are ignored, and changes are
    // made under LOCK.
    public void addSyncProgressListener(SyncProgressListener progressListener) {
        if (progressListener != null) {
            synchronized (LOCK) {
                if (!progressListeners.contains(progressListener)) {
                    progressListeners.add(progressListener);
                }
            }
        }
    }

    public void removeSyncProgressListener(SyncProgressListener progressListener) {
        if (progressListener != null) {
            synchronized (LOCK) {
                if (progressListeners.contains(progressListener)) {
                    progressListeners.remove(progressListener);
                }
            }
        }
    }

    public boolean isWearConnected() {
        return dataLinkManager.isConnected();
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    // When any sync phase is active, forces STATE_NORMAL and returns true so the next startSync
    // can proceed; when already normal, it returns false.
    public boolean resetStateIfBusy() {
        if (state != WearState.STATE_NORMAL) {
            setState(WearState.STATE_NORMAL);
            return true;
        } else {
            return false;
        }
    }

    public boolean isSupported() {
        return true;
    }

    // Swaps the state under LOCK and starts one new thread per listener, so listeners never run
    // while holding LOCK but may see notifications out of order when states change quickly. Every
    // call notifies, even if the state is unchanged.
    private void setState(WearState state) {
        JBLog.debug(TAG, "setState " + state + " listener size " + stateListeners.size());
        synchronized (LOCK) {
            WearState oldState = this.state;
            this.state = state;
            for (final StateListener listener : stateListeners) {
                JBLog.debug(TAG, "setState for listener null? " + (listener == null));
                final WearState finalState = state;
                Runnable notifyTask = new Runnable() {

                    @Override
                    public void run() {
                        listener.onWearStateChanged(oldState, finalState);
                    }

                };
                new Thread(notifyTask).start();
            }
        }
    }

    // Notifies each progress listener on its own new thread, whereas onStepDataReceived calls
    // progress listeners directly.
    private void notifySyncProgress(float progress) {
        for (final SyncProgressListener listener : progressListeners) {
            final float finp = progress;
            Runnable notifyTask = new Runnable() {

                @Override
                public void run() {
                    listener.onSyncProgress(finp);
                }

            };
            new Thread(notifyTask).start();
        }
    }

    // Runs on whichever thread delivered the settings item. Enabled step tracking makes the watch
    // the active band only when no band, or a BandCoProcessor, is current; disabled tracking while
    // the watch is the current band unpairs it.
    private void onSettingsReceived(WearableSettings settings, String nodeId) {
        final WearableSettings currentSettings = WearableSettings.getInstance(ArmstrongApplication.getInstance());

        final JBand currentBand = BandManager.getInstance().getCurrentBand();
        if (currentBand == null || currentBand instanceof BandCoProcessor) {
            // Evaluate settings
            if (settings.isStepsEnabled()) {
                JBLog.debug(TAG, "Using android wear as active band.");
                activateAndroidWear(nodeId);
            }
        } else if (!settings.isStepsEnabled() && currentBand.getBandType() == BandManager.BandType.Android_wear) {
            // Disable the current band
            JBLog.debug(TAG, "Clearing the active band.");
            currentBand.unpair();

        }

        // Newer settings are saved, and a changed step goal is written to the user row inside a
        // transaction, with the goals request queued only after the update succeeds. On an
        // exception or a failed update, endTransaction rolls back because the transaction was
        // never marked successful.
        if (currentSettings.shouldUpdateFrom(settings)) {
            settings.save(ArmstrongApplication.getInstance());

            User user = User.getCurrent();
            if (settings.getStepGoal() != user.up_goals().move.steps) {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                try {
                    user.sync_state |= 4;
                    user.up_goals().move.steps = settings.getStepGoal();
                    boolean success = User.builder.updateWhereEquals(db, user, "xid");
                    if (success) {
                        db.setTransactionSuccessful();
                        if ((user.sync_state & 4) != 0) {
                            SettingsRequest.UpdateGoals request = new SettingsRequest.UpdateGoals(context, Utils.getUserXid(context), null);
                            request.enqueue();
                        }
                    }
                } catch (Exception e) {
                    JBLog.error(TAG, "Exception: " + e.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    // Pushes the stored settings to the watch from the calling thread; the result is only logged.
    public void sendSettings() {
        final WearableSettings settings = WearableSettings.getInstance(ArmstrongApplication.getInstance());

        dataLinkManager.sendData(settings, new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                JBLog.debug(TAG, "sendSettings result " + dataItemResult);
            }
        });
    }

    // Band creation is posted to the main thread, using the id string that onSettingsReceived
    // passes in.
    private void activateAndroidWear(final String id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "Step tracking is enabled on the watch.  Adding it as the active band. : %s", id);
                BandManager.getInstance().createAndroidWearBand(id);
            }
        });
    }

}
