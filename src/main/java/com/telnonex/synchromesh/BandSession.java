/*
 * Runs one band's connection and sync lifecycle by turning public calls and BandConnection
 * callbacks into integer event codes. Those codes are queued, delayed or held back, then run by
 * tasks on a single-thread scheduled event executor, while the package-private handlers such as
 * performSync, wakeBand and resetBand do the band work and post follow-up codes. The bits in
 * stateFlags record the phases, and most entry points test them first; bit 0x2, set by
 * runSyncCycle, decides whether a code is posted at once or held until flushPending. Band commands
 * pass computeStatus, share a ValueHolder with the tasks they submit, and reach listeners through
 * enqueueEvent. teardown ends the object by shutting down its three executors and nulling the
 * device, session and database fields.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABHand;

import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.BandDevice;
import com.telnonex.bandito.BandDiagnosticsImpl;
import com.telnonex.bandito.BandSettings;
import com.telnonex.bandito.DeviceFinder;
import com.telnonex.bandito.SessionHolder;
import com.telnonex.bandito.SyncUtils;
import com.telnonex.bandito.WirelessChannel;
import com.telnonex.support.Logger;
import com.telnonex.support.TaskExecutor;

import galmerio.BandConnection;
import galmerio.BandListener;
import galmerio.ConnectionState;
import galmerio.DeviceAdapter;
import galmerio.EventBus;
import galmerio.InternalEventType;
import galmerio.Generator;
import galmerio.GeneratorType;
import galmerio.GeoPoint;
import galmerio.ImageType;
import galmerio.MessageHandler;
import galmerio.PayloadWrapper;
import galmerio.Recording;
import galmerio.RecordingAdapter;
import galmerio.RecordingMode;
import galmerio.SleepDatabase;
import galmerio.SyncProtocol;
import galmerio.ValueHolder;
import galmerio.Window;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BandSession
    implements BandListener, MessageHandler
{
    private static final Logger log;
    /**
     * Phase bits, named after the accessors that read them: 0x2 decides post versus defer, 0x4
     * isSyncActive, 0x8 isConnecting, 0x10 isRetryPending, 0x20 isSyncing, 0x40 isFirmwareBusy,
     * 0x80 isResetting, 0x100 isConnected, 0x800 isWaitingForBand. abortSync sets 0x400 and
     * 0x1000, and 0x2000 gates the three read calls. Masks such as 0x60 test 0x20 or 0x40, and
     * 0x16 tests 0x2, 0x4 and 0x10 together.
     */
    public int stateFlags;
    /**
     * Wall-clock millis before which a new connect attempt waits, or 0 for none; nextRetryDelay
     * sets it on a first attempt, and NEEDS_MORE_DELAY is true while it lies in the future.
     */
    private long retryDeadline;
    protected BandSessionManager statusListener;
    public SynchromeshManager bandSession;
    protected ProgressTracker progressTracker;
    public BandConnection device;
    /**
     * Name sent once by syncTimeAdvertised, which clears it after the send.
     */
    protected String pendingAdvertisedName;
    private Future timeoutFuture;
    protected boolean inBackground;
    /**
     * Handle of the last delayed GarbageCollectTask from scheduleDelayedRetry;
     * cancelScheduledRetry cancels it only once retryDeadline has passed.
     */
    private Future scheduledFuture;
    /**
     * Set by onConnectionChanged and resetBand; nextRetryDelay consumes it to retry with no delay.
     */
    private boolean connectionLost;
    /**
     * Set by runConditionalSync for every mode but IFAST and cleared by onConnected. While it is
     * set and the connection window is disabled, runConditionalSync posts 29 instead of tuning the
     * link.
     */
    private boolean throttled;
    /**
     * Consumed by nextRetryDelay for a one-time 1500 ms delay.
     */
    private boolean shortRetry;
    /**
     * Set by markBleStarted; nextRetryDelay turns it into one 3000 ms delay and clears it, and
     * checkCondition reports it as BLE_JUST_STARTED.
     */
    private boolean bleJustStarted;
    /**
     * Location handed to the band sync calls; performSync replaces it with the last known location
     * before each sync.
     */
    protected GeoPoint syncConfig;
    protected RecordingConfig statusInfo;
    /**
     * runSyncCycle calls notify on this monitor after each pass, which wakes one thread waiting on
     * it.
     */
    final Object notifyLock;
    /**
     * True until nextRetryDelay takes its first-attempt branch; onConnected sets it back to true.
     */
    private boolean firstAttempt;
    protected final ArrayList listeners;
    /**
     * Guards delayedEvents, pendingEvents and queuedEvents; every access to the three lists here
     * holds it.
     */
    protected final Object eventLock;
    /**
     * Events waiting for their scheduled EventDispatchTask. Here entries are only rewritten to
     * code 27 and never dropped, so their count stays equal to the number of tasks scheduled for
     * them.
     */
    protected final ArrayList delayedEvents;
    /**
     * Events held back until flushPending hands them to dispatchEvent; runSyncCycle discards any
     * still here when it starts.
     */
    protected final ArrayList pendingEvents;
    /**
     * Events waiting for the QueuedEventDispatchTask that dispatchEvent submitted for each one.
     */
    protected final ArrayList queuedEvents;
    protected Generator bandRecord;
    protected SleepDatabase database;
    protected HSMSync hsmSync;
    protected BandMessageHandler messageHandler;
    protected TaskExecutor eventExecutor;
    protected TaskExecutor commandExecutor;
    protected TaskExecutor notifyExecutor;
    protected EventBus eventBus;
    /**
     * Delay in seconds for the next scheduleBackoffRetry; it doubles on each call.
     */
    protected int backoffSeconds;
    
    /**
     * Builds only the locks, the lists and the two config holders. bandRecord, database, hsmSync,
     * the executors and progressTracker stay null and backoffSeconds stays 0, so methods that use
     * them need the other constructors.
     */
    public BandSession() {
        super();
        this.syncConfig = new GeoPoint();
        this.statusInfo = new RecordingConfig();
        this.notifyLock = new Object();
        this.firstAttempt = true;
        this.listeners = new ArrayList();
        this.eventLock = new Object();
        this.delayedEvents = new ArrayList();
        this.pendingEvents = new ArrayList();
        this.queuedEvents = new ArrayList();
    }
    
    /**
     * Order matters here. database is needed by setDevice, progressTracker must exist before
     * setDevice hands it to SynchromeshManager, and commandExecutor becomes the device's callback
     * executor there. PauseTask is the first task on the single-thread eventExecutor, so it runs
     * before any event dispatch.
     */
    private BandSession(final Generator bandRecord, final BandConnection device) {
        super();
        this.syncConfig = new GeoPoint();
        this.statusInfo = new RecordingConfig();
        this.notifyLock = new Object();
        this.firstAttempt = true;
        this.listeners = new ArrayList();
        this.bandRecord = new Generator(bandRecord);
        this.database = SleepDatabase.getCurrent();
        this.hsmSync = new HSMSync(this);
        this.messageHandler = new BandMessageHandler(this);
        // A pool of one scheduled thread runs both the immediate tasks and the delayed
        // EventDispatchTask runs, so events and commands execute one at a time.
        this.eventExecutor = new TaskExecutor(Executors
                                              .newScheduledThreadPool(1));
        this.eventExecutor.submit(new PauseTask(this));
        // commandExecutor carries the device callbacks that setDevice routes to it, and
        // notifyExecutor carries the recording-type updates; each has its own thread, apart from
        // the event thread.
        this.commandExecutor = new TaskExecutor(Executors.newSingleThreadExecutor());
        this.notifyExecutor = new TaskExecutor(Executors.newSingleThreadExecutor());
        this.eventLock = new Object();
        this.delayedEvents = new ArrayList();
        this.pendingEvents = new ArrayList();
        this.queuedEvents = new ArrayList();
        this.eventBus = EventBus.getInstance();
        this.createProgressTracker();
        this.setDevice(device);
        // Starts with recording type UNKNOWN, which is delivered through notifyExecutor.
        this.updateRecordingType(ABDefs.ABRecordingType.UNKNOWN);
        // First backoff step: scheduleBackoffRetry waits 15 s, then 30, 60 and so on.
        this.backoffSeconds = 15;
    }
    
    public BandSession(final Generator generator) {
        // Starts without a device. setDevice(null) finds no device to swap, so bandSession stays
        // null until a device is attached.
        this(generator, null);
    }
    
    public boolean isSyncActive() {
        return true && (this.stateFlags & 0x4) != 0x0;
    }
    
    public boolean isConnecting() {
        return true && (this.stateFlags & 0x8) != 0x0;
    }
    
    public boolean isRetryPending() {
        return true && (this.stateFlags & 0x10) != 0x0;
    }
    
    public boolean isSyncing() {
        return true && (this.stateFlags & 0x20) != 0x0;
    }
    
    public boolean isFirmwareBusy() {
        return true && (this.stateFlags & 0x40) != 0x0;
    }
    
    public boolean hasFullFirmware() {
        // False before any device has created a SynchromeshManager, and after releaseBand or
        // teardown.
        return this.bandSession != null && this.bandSession.isReady();
    }
    
    public boolean isHsmBusy() {
        return this.hsmSync.isParkedForMxu();
    }
    
    public boolean isResetting() {
        return true && (this.stateFlags & 0x80) != 0x0;
    }
    
    public boolean isConnected() {
        return true && (this.stateFlags & 0x100) != 0x0;
    }
    
    public boolean isStatusActive() {
        return this.getStatusInfo().isReady();
    }
    
    public boolean isLiveStepsEnabled() {
        return this.bandRecord.isFlagOne();
    }
    
    public int getSyncProgress() {
        return this.progressTracker.getSyncValue();
    }
    
    public int getFirmwareProgress() {
        return this.progressTracker.getFirmwareValue();
    }
    
    private boolean isWaitingForBand() {
        return true && (this.stateFlags & 0x800) != 0x0;
    }
    
    void onUserConfigSent() {
        this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_USER_CONFIG_SENT, new Object[0]);
    }
    
    public ABDefs.ABRecordingType getRecordingType() {
        return this.getStatusInfo().getRecordingType();
    }
    
    /**
     * Null when no SynchromeshManager exists.
     */
    public BandCommander getSessionInfo() {
        BandCommander channel;
        if (this.bandSession != null) {
            channel = this.bandSession.getChannel();
        }
        else {
            channel = null;
        }
        return channel;
    }
    
    private static String callerLocation() {
        // Takes the stack frame at index 4 and formats its method name and line number as "name
        // line N". That text travels with the event as its source note.
        final StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        return String.format("%s line %d", stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
    }
    
    void postEvent(final int n) {
        this.postEventAt(n, callerLocation());
    }
    
    private void postEventAt(final int n, final String s) {
        this.dispatchEvent(new HSMBase.Event(n, s));
    }
    
    /**
     * Appends the event under eventLock and then submits one QueuedEventDispatchTask, so each
     * queued entry gets exactly one task on the event thread.
     */
    private void dispatchEvent(final HSMBase.Event event) {
        if (this.eventExecutor != null || !(this instanceof BandDevice)) {
            synchronized (this.eventLock) {
                this.queuedEvents.add(event);
            }
            this.eventExecutor.submit(new QueuedEventDispatchTask(this));
        }
    }
    
    /**
     * Arguments are (delay in seconds, event code), the reverse of the HSMBase.Event constructor.
     * For example, postDelayedEvent(4, 17) queues code 17 to run in 4 s.
     */
    private void postDelayedEvent(final int n, final int code) {
        this.postDelayedEventAt(n, code, callerLocation());
    }
    
    private void postDelayedEventAt(final int n, final int code, final String s) {
        synchronized (this.eventLock) {
            final HSMBase.Event event = new HSMBase.Event(code, s);
            event.deferred = true;
            event.deferDelay = n;
            this.delayedEvents.add(event);
        }
        // One EventDispatchTask is scheduled per delayed entry, n seconds from now on
        // eventExecutor.
        this.eventExecutor.scheduleDelayed(new EventDispatchTask(this), n, TimeUnit.SECONDS);
    }
    
    private void deferEvent(final int n) {
        this.deferEventAt(n, callerLocation());
    }
    
    /**
     * Held events get no task of their own; they wait in pendingEvents until flushPending, and
     * runSyncCycle drops any still waiting when it starts.
     */
    private void deferEventAt(final int n, final String s) {
        synchronized (this.eventLock) {
            final HSMBase.Event event = new HSMBase.Event(n, s);
            event.pending = true;
            this.pendingEvents.add(event);
        }
    }
    
    /**
     * Neutralises every scheduled delayed event without cancelling its task. The list keeps its
     * length, so each EventDispatchTask already scheduled still finds one entry.
     */
    private void flushDelayedEvents() {
        synchronized (this.eventLock) {
            int size = this.delayedEvents.size();
            if (size != 0) {
                this.delayedEvents.clear();
                // each dropped delayed event is replaced by a no-op event (code 27)
                while (size > 0) {
                    this.delayedEvents.add(new HSMBase.Event(27, "flush_delayed_events"));
                    size--;
                }
            }
        }
    }
    
    /**
     * Searches all three lists, so an event that is queued, delayed or held back all count. An
     * entry rewritten to 27 no longer matches its old code.
     */
    private boolean hasPendingEvent(final int n) {
        synchronized (this.eventLock) {
            final Iterator<HSMBase.Event> iterator = this.queuedEvents.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().code == n) {
                    return true;
                }
            }
            Iterator<HSMBase.Event> iterator2 = this.delayedEvents.iterator();
            while (iterator2.hasNext()) {
                if (iterator2.next().code == n) {
                    return true;
                }
            }
            iterator2 = this.pendingEvents.iterator();
            while (iterator2.hasNext()) {
                if (iterator2.next().code == n) {
                    return true;
                }
            }
            return false;
        }
    }
    
    private boolean isEventAbsent(final int n) {
        return !this.hasPendingEvent(n);
    }
    
    /**
     * Cancels by rewriting matching codes to 27 in place instead of removing entries, so list
     * sizes still match the tasks already submitted or scheduled. Example: queued codes [25, 6,
     * 25] become [27, 6, 27] after cancelEvents(25).
     */
    private void cancelEvents(final int code) {
        synchronized (this.eventLock) {
            final int size = this.queuedEvents.size();
            for (int i = 0; i < size; ++i) {
                final HSMBase.Event event = (HSMBase.Event) this.queuedEvents.get(i);
                if (code == event.code) {
                    event.code = 27;
                }
            }
            final int delayedCount = this.delayedEvents.size();
            for (int j = 0; j < delayedCount; ++j) {
                final HSMBase.Event delayedEvent = (HSMBase.Event) this.delayedEvents.get(j);
                if (code == delayedEvent.code) {
                    delayedEvent.code = 27;
                }
            }
            final int pendingCount = this.pendingEvents.size();
            for (int k = 0; k < pendingCount; ++k) {
                final HSMBase.Event pendingEvent = (HSMBase.Event) this.pendingEvents.get(k);
                if (code == pendingEvent.code) {
                    pendingEvent.code = 27;
                }
            }
        }
    }
    
    /**
     * Ends the session: it clears every state bit, calls onSessionAdded(this) on each registered
     * listener, empties the list and runs teardown. Nothing that needs the executors or the device
     * can be used afterwards.
     */
    final void resetState() {
        this.stateFlags = 0;
        synchronized (this.listeners) {
            final Iterator<SynchromeshListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSessionAdded(this);
            }
            this.listeners.clear();
        }
        this.teardown();
    }
    
    /**
     * Runs RecordingTypeTask on notifyExecutor, so updates are applied in the order they were
     * requested.
     */
    void updateRecordingType(final ABDefs.ABRecordingType abRecordingType) {
        if (this.notifyExecutor != null || !(this instanceof BandDevice)) {
            this.notifyExecutor.submit(new RecordingTypeTask(this, abRecordingType));
        }
    }
    
    /**
     * Blocks the caller until QueryBooleanTask has run on eventExecutor.
     */
    void scheduleRefresh() {
        this.eventExecutor.submitAndWait(new QueryBooleanTask(this));
    }
    
    /**
     * Returns the Future so that waitForTasks can wait for QueryRecordingTypeTask. startRecording
     * and stopRecording ignore it and let it run between their two tasks.
     */
    private Future scheduleSyncTask() {
        return this.eventExecutor.submit(new QueryRecordingTypeTask(this));
    }
    
    /**
     * Runs QueryBooleanTask to completion, then waits for QueryRecordingTypeTask. Interruption or
     * a failure of that task is swallowed, so runSyncCycle goes on either way.
     */
    private void waitForTasks() {
        this.scheduleRefresh();
        final Future syncTask = this.scheduleSyncTask();
        try {
            syncTask.get();
        }
        catch (InterruptedException ex) {}
        catch (ExecutionException ex) {}
    }
    
    /**
     * The usual gate for band commands, where an active status answers BUSY_ERROR.
     */
    private ResultCode getCurrentStatus() {
        return this.computeStatus(false);
    }
    
    /**
     * The checks run in this order. Bit 0x2 and a session are required, else UN_INIT_ERR. Bit
     * 0x4 is required, else NOCOMM. An active status gives BUSY_ERROR, unless b is true. Finally
     * the device must be connected or be an emulator. Passing true skips only the BUSY_ERROR test.
     */
    private ResultCode computeStatus(boolean b) {
        ResultCode status;
        if ((this.stateFlags & 0x2) != 0x0 && this.bandSession != null) {
            if ((this.stateFlags & 0x4) == 0x0) {
                status = ResultCode.NOCOMM;
            }
            else if (this.getStatusInfo().isActive() && !b) {
                status = ResultCode.BUSY_ERROR;
            }
            else if (this.device != null && (this.device.getState() == ConnectionState.CONNECTED || this.bandRecord.isEmulator())) {
                // With bit 0x20 or 0x40 set, bandSession.pollOnce runs before NOERR is returned;
                // its result is not used.
                if ((this.stateFlags & 0x60) != 0x0) {
                    this.bandSession.pollOnce();
                }
                status = ResultCode.NOERR;
            }
            else {
                status = ResultCode.NOCOMM;
            }
        }
        else {
            status = ResultCode.UN_INIT_ERR;
        }
        return status;
    }
    
    /**
     * Chooses 3 when background suspension is on and 2 otherwise, and only for a connected device.
     * SwitchRecordingTask is submitted only if the status count differs and computeStatus gives
     * NOERR. Example: count 2, suspension on and NOERR give one SwitchRecordingTask(3); a count
     * already at 3 gives none.
     */
    private void updateConnectionPriority() {
        if (this.device != null && this.device.getState() == ConnectionState.CONNECTED) {
            int n;
            if (this.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND)) {
                n = 3;
            }
            else {
                n = 2;
            }
            if (this.getStatusInfo().getCount() != n && this.getCurrentStatus() == ResultCode.NOERR) {
                this.eventExecutor.submit(new SwitchRecordingTask(this, n));
            }
        }
    }
    
    void handleFirmwareState(final RecordingConfig recordingConfig) {
        // Disarms any code 17 still waiting, such as the one onConnected schedules 4 s after
        // connecting or requestReconnect schedules 5 s ahead.
        this.cancelEvents(17);
        final ImageType session = this.bandSession.getSession();
        // With an active config, APP_NEW counts as an unexpected sign-on: disconnect, code 10 and
        // FIRMWARE_DOWNLOAD_FAIL. APP_OLD needs an update and gets code 10. Any other image goes
        // on with code 9 only when the session reports ready, and otherwise gets 10 plus
        // FIRMWARE_UPDATE_REQUIRED.
        if (recordingConfig.isActive()) {
            this.eventExecutor.submit(new AssignStateTask(this, recordingConfig));
            if (session == ImageType.APP_NEW) {
                this.bandSession.disconnect();
                this.postEvent(10);
                this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, new Object[] { ResultCode.DFU_FP_UNEXPECTED_APP_SIGN_ON });
            }
            else if (session == ImageType.APP_OLD) {
                this.postEvent(10);
                this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_UPDATE_REQUIRED, new Object[0]);
            }
            else {
                if (session == ImageType.BSL) {}
                if (!this.bandSession.isReady()) {
                    this.postEvent(10);
                    this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_UPDATE_REQUIRED, new Object[0]);
                }
                else {
                    this.postEvent(9);
                }
            }
        }
        else if (session == ImageType.BSL) {
            if (!this.bandSession.isReady()) {
                this.eventExecutor.submit(new AssignAndRefreshTask(this, recordingConfig));
                this.postEvent(22);
            }
            else {
                this.bandSession.disconnect();
                this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, new Object[] { ResultCode.DFU_FP_NO_APP_SIGN_ON });
            }
        }
        else if (session == ImageType.APP_NEW) {
            this.bandSession.disconnect();
            this.onFirmwareDownloadComplete();
            this.eventExecutor.submit(new SetAndRefreshTask(this, recordingConfig));
            this.postEvent(22);
        }
        else {
            if (session == ImageType.APP_OLD) {}
            this.eventExecutor.submit(new SetCommandTask(this, recordingConfig));
            this.postEvent(22);
        }
    }
    
    /**
     * After the priority is refreshed, and only when the status is not pending, marks the goal,
     * alert, alarm and nap settings dirty and resets the next DST value, then saves the record.
     * The save result is not checked.
     */
    final void syncBandRecord() {
        this.updateConnectionPriority();
        if (this.getStatusInfo().isNotPending()) {
            this.bandRecord.markGoalDirty();
            this.bandRecord.markAlertDirty();
            this.bandRecord.markAlarmDirty();
            this.bandRecord.markNapDirty();
            this.bandRecord.resetNextDst();
            if (this.database.getGeneratorRepository().save(this.bandRecord) == 0L) {}
        }
    }
    
    private void notifySyncProgress(final int n) {
        this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_PROGRESS, new Object[] { new Integer(n) });
    }
    
    private void notifyFirmwareProgress(final int n) {
        this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_PROGRESS, new Object[] { new Integer(n) });
    }
    
    /**
     * Cancels any code 20 still waiting and posts 19 for the download-and-activate flavor. Then it
     * reports FIRMWARE_DOWNLOAD_COMPLETE to listeners.
     */
    public void onFirmwareDownloadComplete() {
        this.cancelPendingSync();
        if (this.bandRecord.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
            this.postEvent(19);
        }
        this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_COMPLETE, new Object[0]);
    }
    
    private void cancelPendingSync() {
        this.cancelEvents(20);
    }
    
    @Override
    public void handle(final InternalEventType eventType, final Object o) {
        switch (eventType) {
            case IN_PROGRESS_RECORDING_START:
            case IN_PROGRESS_RECORDING_STOP: {
                final Long n = (Long)o;
                final Recording recording = this.database.getRecordingDao().findRecordingById(n.longValue());
                if (recording != null && recording.isActive() && recording.getGeneratorId() == this.bandRecord.getId()) {
                    this.enqueueEvent((eventType == InternalEventType.IN_PROGRESS_RECORDING_START) ? ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST : ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, new Object[] { RecordingAdapter.create(recording, ActiveBandDatabaseImpl.getInstance()) });
                }
                break;
            }
            case GLOBAL_CONFIG_CHANGE: {
                // Re-runs the priority choice, which reads BandSettings.isBackgroundSuspended.
                this.updateConnectionPriority();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    protected void createProgressTracker() {
        this.progressTracker = new ProgressTracker();
    }
    
    protected void releaseProgressTracker() {
        this.progressTracker = null;
    }
    
    /**
     * The steps run in order: delayed events are neutralised first, the device is unhooked from
     * this listener and executor before release, and each executor is shut down before its field
     * is nulled. After it returns the object holds no device, session, database or executors.
     */
    void teardown() {
        this.flushDelayedEvents();
        if (this.device != null) {
            this.device.setListener(null);
            this.device.setCallbackExecutor(null);
            this.device.release();
        }
        this.device = null;
        this.messageHandler = null;
        this.eventBus.removeListener(this);
        this.eventBus = null;
        this.eventExecutor.shutdown();
        this.eventExecutor = null;
        this.commandExecutor.shutdown();
        this.commandExecutor = null;
        this.notifyExecutor.shutdown();
        this.notifyExecutor = null;
        this.bandSession = null;
        this.database = null;
        this.hsmSync = null;
        this.releaseProgressTracker();
        this.progressTracker = null;
    }
    
    public void setStatusListener(final BandSessionManager statusListener) {
        this.statusListener = statusListener;
    }
    
    public Generator getBandRecord() {
        return this.bandRecord;
    }
    
    public void setDevice(final BandConnection device) {
        // Passing the device already held does nothing.
        if (this.device != device) {
            // The old device is unhooked and released first, even when the new one is null;
            // bandSession is left unchanged in that case.
            if (this.device != null) {
                this.device.setListener(null);
                this.device.setCallbackExecutor(null);
                this.device.release();
                this.device = null;
            }
            if (device != null) {
                this.device = device;
                this.device.setListener(this);
                // The status settings and the stored MAC address follow the new device. The
                // generator is saved only when the address changed, and that save result is
                // ignored.
                this.statusInfo.setSettings(this.device.getDeviceInfo());
                final String address = this.device.getAddress();
                if (!address.equals(this.bandRecord.getBleMacAddress())) {
                    this.bandRecord.setBleMacAddress(address);
                    if (this.database.getGeneratorRepository().save(this.bandRecord) == 0L) {}
                }
                // Device callbacks run on commandExecutor rather than on the event thread.
                this.device.setCallbackExecutor(this.commandExecutor);
                if (this.bandSession != null) {
                    this.bandSession.close();
                }
                // The old manager is closed and a new one is built over a fresh WirelessChannel.
                // If the old one was in the BSL image, the new one is built from it instead of
                // from syncConfig and progressTracker.
                final WirelessChannel wirelessChannel = new WirelessChannel(this.device, false);
                if (this.bandSession == null || this.bandSession.getSession() != ImageType.BSL) {
                    this.bandSession = new SynchromeshManager(wirelessChannel, this.database, this.syncConfig, this.progressTracker);
                }
                else if (this.bandSession != null) {
                    this.bandSession = new SynchromeshManager(wirelessChannel, this.database, this.bandSession);
                }
            }
        }
    }
    
    public BandConnection getDevice() {
        return this.device;
    }
    
    public ABDevice getAbDevice() {
        final ActiveBandDatabaseImpl context = ActiveBandDatabaseImpl.getInstance();
        return DeviceAdapter.create(this.bandRecord, context);
    }
    
    /**
     * Removing first keeps each listener at most once. Inserting at index 0 makes enqueueEvent
     * submit the newest listener's dispatch task first.
     */
    public void registerListener(final SynchromeshListener synchromeshListener) {
        synchronized (this.listeners) {
            this.listeners.remove(synchromeshListener);
            this.listeners.add(0, synchromeshListener);
        }
    }
    
    /**
     * Once bit 0x2 is set, posts 14, calling pollOnce first if bit 0x20 or 0x40 is set. Before
     * that, 14 is held in pendingEvents.
     */
    public void disconnectBand() {
        if ((this.stateFlags & 0x2) != 0x0) {
            if (this.bandSession != null && (this.stateFlags & 0x60) != 0x0) {
                this.bandSession.pollOnce();
            }
            this.postEvent(14);
        }
        else {
            this.deferEvent(14);
        }
    }
    
    /**
     * FlushTask is submitted before code 16 is posted, so on the single event thread it runs ahead
     * of that event's dispatch task. Without bit 0x2, 16 is held back.
     */
    public void startScan() {
        this.eventExecutor.submit(new FlushTask(this));
        if ((this.stateFlags & 0x2) != 0x0) {
            this.postEvent(16);
        }
        else {
            this.deferEvent(16);
        }
    }
    
    /**
     * Synchronized on this, the same monitor abortSync takes, so the two never interleave. Returns
     * at once when 0x1000 is set, which abortSync does when it runs before bit 0x2 is set.
     */
    public synchronized void runSyncCycle() {
        if ((this.stateFlags & 0x2) != 0x0) {}
        if ((this.stateFlags & 0x1000) != 0x0) {
            return;
        }
        // Events held back before this pass are discarded, not replayed.
        synchronized (this.eventLock) {
            this.pendingEvents.clear();
        }
        // Builds a score from four conditions: a ready finder or an emulator adds 2, a device adds
        // 3, a connected device adds 5 more, and a visible band record adds 7. Example: ready,
        // connected and visible give 2 + 3 + 5 + 7 = 17.
        int n = 0;
        if (ABDefs.ABDeviceFinderState.fromValue(SessionHolder.getSessionState().getValue()) == ABDefs.ABDeviceFinderState.READY || this.bandRecord.isEmulator()) {
            n += 2;
        }
        if (this.device != null) {
            ++n;
            ++n;
            ++n;
            if (this.device.getState() == ConnectionState.CONNECTED) {
                ++n;
                ++n;
                ++n;
                ++n;
                ++n;
            }
        }
        if (this.bandRecord.isFlagVisible()) {
            ++n;
            ++n;
            ++n;
            ++n;
            ++n;
            ++n;
            ++n;
        }
        // There is a case for every reachable sum (0, 2, 3, 5, 7, 8, 9, 10, 12, 15, 17), and each
        // one sets bit 0x2 and calls hsmSync.postStart. Sum 10 comes both from ready plus a
        // connected device and from a device plus the visible flag, and both take the same branch.
        switch (n) {
            case 0: {
                this.stateFlags &= 0xFFFFFFFB;
                this.onSyncDisabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            case 3: {
                this.stateFlags &= 0xFFFFFFFB;
                this.onSyncDisabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            case 5: {
                this.stateFlags &= 0xFFFFFFFB;
                this.onSyncDisabled();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            // Visible with no device and no ready finder: sync is reported enabled while the band
            // is reported disconnected.
            case 7: {
                this.stateFlags |= 0x4;
                this.onSyncEnabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            // 8 is a connected device with neither ready nor visible; 9 is ready plus visible with
            // no device.
            case 8:
            case 9: {
                this.stateFlags |= 0x4;
                this.onSyncEnabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            case 2: {
                this.stateFlags &= 0xFFFFFFFB;
                this.onSyncDisabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                this.hsmSync.postStart();
                this.stateFlags |= 0x2;
                break;
            }
            // Sets 0x2 and 0x10 and reports CONNECTED with sync disabled. It then waits for the
            // two query tasks and restarts the connection.
            case 10: {
                this.hsmSync.postStart();
                this.stateFlags |= 0x12;
                this.onConnected();
                this.stateFlags &= 0xFFFFFFFB;
                this.onSyncDisabled();
                this.waitForTasks();
                this.restartConnection();
                break;
            }
            // 12 is ready plus visible with a device that is not connected: sync is enabled, 0x10
            // is cleared and DISCONNECTED is reported.
            case 12: {
                this.hsmSync.postStart();
                this.stateFlags |= 0x6;
                this.onSyncEnabled();
                this.stateFlags &= 0xFFFFFFEF;
                this.onDisconnected();
                break;
            }
            // 15 is a connected, visible device without ready, and 17 adds ready. Both enable
            // sync, set 0x10, report CONNECTED, wait for the query tasks and refresh the
            // connection priority.
            case 15:
            case 17: {
                this.hsmSync.postStart();
                this.stateFlags |= 0x6;
                this.onSyncEnabled();
                this.stateFlags |= 0x10;
                this.onConnected();
                this.waitForTasks();
                this.updateConnectionPriority();
                break;
            }
        }
        // Replays the foreground or background transition, so that transition's codes are queued
        // after the cycle.
        if (this.inBackground) {
            this.onBackground();
        }
        else {
            this.onForeground();
        }
        synchronized (this.notifyLock) {
            this.notifyLock.notify();
        }
    }
    
    /**
     * Posts 25 only when bit 0x2 is set, no sync is running, and no 25 waits in any of the three
     * lists, so repeated calls queue a single sync.
     */
    public void requestSync() {
        if ((this.stateFlags & 0x2) != 0x0 && (this.stateFlags & 0x20) == 0x0 && this.isEventAbsent(25)) {
            this.postEvent(25);
        }
    }
    
    /**
     * In background on a real band, a sync is skipped until (stepCount − 1) minutes have passed
     * since the last one. Example: stepCount 5 and a sync 3 minutes ago give 180 s < 240 s, so
     * there is no request. A zero last-sync time or a zero step count always requests.
     */
    public void checkSyncNeeded() {
        boolean b = true;
        if (this.hsmSync.isBackground() && !this.bandRecord.isEmulator()) {
            final long lastSyncTime = this.bandSession.getLastSyncTime();
            final int stepCount = this.bandSession.getStepCount();
            if (lastSyncTime != 0L && stepCount != 0 && System.currentTimeMillis() < lastSyncTime + (stepCount * 60 - 60) * 1000L) {
                b = false;
            }
        }
        if (b) {
            this.requestSync();
        }
    }
    
    /**
     * Does nothing before start or for an emulator. The flag it sets feeds nextRetryDelay's 3000
     * ms branch.
     */
    void markBleStarted() {
        if ((this.stateFlags & 0x2) != 0x0 && !this.bandRecord.isEmulator()) {
            this.bleJustStarted = true;
            this.postEvent(8);
        }
    }
    
    /**
     * Before posting 7, clears codes 6, 18, 25, 12, 28 and 29 from every list and calls pollOnce
     * if 0x20 or 0x40 is set. Does nothing before start or for an emulator.
     */
    void cancelAllSync() {
        if ((this.stateFlags & 0x2) != 0x0 && !this.bandRecord.isEmulator()) {
            this.cancelEvents(6);
            this.cancelEvents(18);
            this.cancelEvents(25);
            this.cancelEvents(12);
            this.cancelEvents(28);
            this.cancelEvents(29);
            if (this.bandSession != null && (this.stateFlags & 0x60) != 0x0) {
                this.bandSession.pollOnce();
            }
            this.postEvent(7);
        }
    }
    
    /**
     * A save returning 0 gives DB_ERROR. Otherwise the result of checkCommReady is returned, and
     * when it is not OK the record also gets flag four and is saved again without checking that
     * save.
     */
    public ABDefs.ABResult commitRecord() {
        this.bandRecord.invalidate();
        final ABDefs.ABResult ok;
        if (this.database.getGeneratorRepository().save(this.bandRecord) == 0L) {
            ok = ABDefs.ABResult.DB_ERROR;
        }
        else {
            ok = this.checkCommReady();
            if (ok != ABDefs.ABResult.OK) {
                this.bandRecord.setFlagFour();
                this.database.getGeneratorRepository().save(this.bandRecord);
            }
        }
        return ok;
    }
    
    /**
     * Needs bits 0x2, 0x4 and 0x10 all set; if any is missing it returns NOCOMM without posting.
     * pollOnce here runs only for 0x20, not for a firmware job.
     */
    public ABDefs.ABResult checkCommReady() {
        final ABDefs.ABResult ok;
        if ((this.stateFlags & 0x16) != 0x16) {
            ok = ABDefs.ABResult.NOCOMM;
        }
        else {
            if (this.bandSession != null && (this.stateFlags & 0x20) != 0x0) {
                this.bandSession.pollOnce();
            }
            this.postEvent(23);
            ok = ABDefs.ABResult.OK;
        }
        return ok;
    }
    
    /**
     * Requires 0x2, 0x4 and 0x10. It posts 13 and then waits for the link bit 0x100, polling the
     * session if a job is running. Returns null without those bits.
     */
    public ABDiagnostics runDiagnostics() {
        if ((this.stateFlags & 0x16) == 0x16) {
            this.postEvent(13);
            if ((this.stateFlags & 0x100) == 0x0 && this.bandSession != null && (this.stateFlags & 0x60) != 0x0) {
                this.bandSession.pollOnce();
            }
            int n = 0;
            // Polls bit 0x100 every 50 ms for at most 30 sleeps, about 1.5 s. The counter is
            // checked before each sleep, and the loop ends once it reaches 30.
            while ((this.stateFlags & 0x100) == 0x0) {
                final int n2 = n + 1;
                if (n >= 30) {
                    break;
                }
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex) {}
                n = n2;
            }
            BandDiagnosticsImpl bandDiagnosticsImpl;
            if ((this.stateFlags & 0x100) != 0x0) {
                bandDiagnosticsImpl = new BandDiagnosticsImpl(this);
            }
            else {
                bandDiagnosticsImpl = null;
            }
            // Without the link bit it returns null and posts 22.
            if (bandDiagnosticsImpl == null) {
                this.postEvent(22);
            }
            return bandDiagnosticsImpl;
        }
        return null;
    }
    
    void onSuspend() {
    }
    
    void onResume() {
    }
    
    /**
     * A type that SyncUtils cannot map gives PARAM_ERR and no listener event. On NOERR the type is
     * marked PENDING, and ParamQueryTask, QueryRecordingTypeTask and StartRecordingTask run in
     * that order on eventExecutor, sharing one holder. On an error, START_RECORDING_RESULT is sent
     * here.
     */
    public ABDefs.ABResult startRecording(final ABDefs.ABRecordingType abRecordingType) {
        final RecordingMode recordingType = SyncUtils.toRecordingType(abRecordingType);
        final ABDefs.ABResult resultForError;
        if (recordingType == null) {
            resultForError = ABDefs.ABResult.PARAM_ERR;
        }
        else {
            final ValueHolder valueHolder = new ValueHolder();
            valueHolder.setValue(this.getCurrentStatus());
            if (valueHolder.getValue() == ResultCode.NOERR) {
                this.updateRecordingType(ABDefs.ABRecordingType.PENDING);
                this.eventExecutor.submit(new ParamQueryTask(this, valueHolder, recordingType));
                this.scheduleSyncTask();
                this.eventExecutor.submit(new StartRecordingTask(this, valueHolder, abRecordingType));
            }
            else {
                this.enqueueEvent(ABDefs.ABBandEventCode.START_RECORDING_RESULT, ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue()), abRecordingType);
            }
            // The return value is read from the holder when this method returns, while the tasks
            // may still be pending.
            resultForError = ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue());
        }
        return resultForError;
    }
    
    /**
     * Same pattern as startRecording, with FetchTask before and StopRecordingTask after the
     * recording-type query; on an error, STOP_RECORDING_RESULT is sent here.
     */
    public ABDefs.ABResult stopRecording() {
        final ValueHolder valueHolder = new ValueHolder();
        valueHolder.setValue(this.getCurrentStatus());
        if (valueHolder.getValue() == ResultCode.NOERR) {
            this.updateRecordingType(ABDefs.ABRecordingType.PENDING);
            this.eventExecutor.submit(new FetchTask(this, valueHolder));
            this.scheduleSyncTask();
            this.eventExecutor.submit(new StopRecordingTask(this, valueHolder));
        }
        else {
            this.enqueueEvent(ABDefs.ABBandEventCode.STOP_RECORDING_RESULT, ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue()));
        }
        return ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue());
    }
    
    /**
     * Sends the setting to the band through EnableLiveStepsTask, whereas setLiveStepsEnabled only
     * changes the stored flag and requests a sync.
     */
    public ABDefs.ABResult enableLiveSteps(final boolean b) {
        final ValueHolder valueHolder = new ValueHolder();
        valueHolder.setValue(this.getCurrentStatus());
        if (valueHolder.getValue() == ResultCode.NOERR) {
            this.eventExecutor.submit(new EnableLiveStepsTask(this, valueHolder, b));
        }
        else {
            this.enqueueEvent(ABDefs.ABBandEventCode.ENABLE_LIVE_STEPS_RESULT, ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue()));
        }
        return ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue());
    }
    
    /**
     * Only a change of the flag is saved; the same value returns OK with no save. A save result of
     * 0 or less is DB_ERROR. With 0x4 and 0x10 set, a running job is polled and a sync is
     * requested.
     */
    public ABDefs.ABResult setLiveStepsEnabled(final boolean b) {
        ABDefs.ABResult abResult = ABDefs.ABResult.OK;
        if (this.bandRecord.isFlagOne() != b) {
            if (b) {
                this.bandRecord.setFlagOne();
            }
            else {
                this.bandRecord.clearFlagOne();
            }
            if (this.database.getGeneratorRepository().save(this.bandRecord) <= 0L) {
                abResult = ABDefs.ABResult.DB_ERROR;
            }
            else if ((this.stateFlags & 0x14) == 0x14) {
                if (this.bandSession != null && (this.stateFlags & 0x60) != 0x0) {
                    this.bandSession.pollOnce();
                }
                this.requestSync();
            }
        }
        return abResult;
    }
    
    /**
     * UN_INIT_ERR before a session exists; otherwise the value goes straight to setRetry.
     */
    public ABDefs.ABResult setSyncMode(final int retry) {
        if (this.bandSession == null) {
            return ABDefs.ABResult.UN_INIT_ERR;
        }
        this.bandSession.setRetry(retry);
        return ABDefs.ABResult.OK;
    }
    
    /**
     * Blocks until SetIntTask has run, then returns what that task left in the holder, or the
     * status error if the task never ran.
     */
    public ABDefs.ABResult scheduleAlarm(final int n) {
        final ValueHolder valueHolder = new ValueHolder();
        valueHolder.setValue(this.getCurrentStatus());
        if (valueHolder.getValue() == ResultCode.NOERR) {
            this.eventExecutor.submitAndWait(new SetIntTask(this, valueHolder, n));
        }
        return ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue());
    }
    
    /**
     * Errors are reported to listeners with the requested flag as a second argument; on NOERR
     * DismissAlarmTask runs later.
     */
    public ABDefs.ABResult dismissAlarm(final boolean b) {
        final ValueHolder valueHolder = new ValueHolder();
        valueHolder.setValue(this.getCurrentStatus());
        if (valueHolder.getValue() == ResultCode.NOERR) {
            this.eventExecutor.submit(new DismissAlarmTask(this, valueHolder, b));
        }
        else {
            this.enqueueEvent(ABDefs.ABBandEventCode.DISMISS_ALARM_RESULT, ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue()), b);
        }
        return ABDefs.ABResult.getResultForError((ResultCode) valueHolder.getValue());
    }
    
    /**
     * Only the download-and-activate flavor is accepted. The payload is sent at once on the
     * calling thread; success posts 20 and failure posts 19.
     */
    public ABDefs.ABResult downloadFirmware(final byte[] array) {
        ABDefs.ABResult resultForError;
        if (this.bandRecord.getDfuFlavor() != SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
            resultForError = ABDefs.ABResult.getResultForError(ResultCode.UNSUPPORTED_OPERATION);
        }
        else if (this.bandSession == null) {
            resultForError = ABDefs.ABResult.UN_INIT_ERR;
        }
        else {
            final ResultCode sendData = this.bandSession.sendData(this.bandRecord, array);
            if (sendData != ResultCode.NOERR) {
                this.postEvent(19);
            }
            else {
                this.postEvent(20);
            }
            resultForError = ABDefs.ABResult.getResultForError(sendData);
        }
        return resultForError;
    }
    
    /**
     * Acts only when the session is ready. A running firmware job (0x40) is polled; otherwise the
     * session is disconnected, 19 is posted for the download-and-activate flavor, and
     * FIRMWARE_DOWNLOAD_FAIL with CANCEL is reported.
     */
    public void abortFirmwareUpdate() {
        if (this.bandSession != null && this.bandSession.isReady()) {
            if ((this.stateFlags & 0x40) != 0x0) {
                this.bandSession.pollOnce();
            }
            else {
                this.bandSession.disconnect();
                if (this.bandRecord.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
                    this.postEvent(19);
                }
                this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, new Object[] { ABDefs.ABResult.getResultForError(ResultCode.CANCEL) });
            }
        }
    }
    
    /**
     * GetStatusTask starts with an empty holder, and its result replaces the NOERR status; the
     * caller blocks until it has run.
     */
    public ABDefs.ABResult resyncNow() {
        ResultCode status = this.getCurrentStatus();
        if (status == ResultCode.NOERR) {
            final ValueHolder valueHolder = new ValueHolder();
            this.eventExecutor.submitAndWait(new GetStatusTask(this, valueHolder));
            status = (ResultCode) valueHolder.getValue();
        }
        return ABDefs.ABResult.getResultForError(status);
    }
    
    public ABDefs.ABResult sendCommand(final byte[] array) {
        final ABDefs.ABResult abResult;
        if (this.bandSession == null) {
            abResult = ABDefs.ABResult.UN_INIT_ERR;
        }
        else {
            // Passing true lets the write through while the status is BUSY_ERROR. After a successful
            // write, code 20 is posted if the HSM is busy and 24 otherwise.
            ResultCode status = this.computeStatus(true);
            final ValueHolder valueHolder = new ValueHolder();
            if (status == ResultCode.NOERR) {
                this.eventExecutor.submitAndWait(new WriteBytesTask(this, valueHolder, array));
                status = (ResultCode) valueHolder.getValue();
                if (status == ResultCode.NOERR) {
                    if (this.hsmSync.isParkedForMxu()) {
                        this.postEvent(20);
                    }
                    else {
                        this.postEvent(24);
                    }
                }
            }
            abResult = ABDefs.ABResult.getResultForError(status);
        }
        return abResult;
    }
    
    /**
     * Requires bit 0x2000 clear, while readHandData and readDeviceInfo require it set;
     * onConnectionChanged clears it. The task is not awaited, so NOERR only means that
     * SessionFlagSetTask was queued.
     */
    public ResultCode readStatus() {
        ResultCode status;
        if ((this.stateFlags & 0x2000) != 0x0) {
            status = ResultCode.USAGE_ERROR;
        }
        else {
            final ValueHolder valueHolder = new ValueHolder();
            valueHolder.setValue(this.getCurrentStatus());
            if (valueHolder.getValue() == ResultCode.NOERR) {
                this.eventExecutor.submit(new SessionFlagSetTask(this, valueHolder));
            }
            status = (ResultCode) valueHolder.getValue();
        }
        return status;
    }
    
    /**
     * USAGE_ERROR unless 0x2000 is set; on NOERR HandStatusTask is queued and not awaited.
     */
    public ResultCode readHandData(final ABHand abHand, final int n) {
        ResultCode status;
        if ((this.stateFlags & 0x2000) == 0x0) {
            status = ResultCode.USAGE_ERROR;
        }
        else {
            final ValueHolder valueHolder = new ValueHolder();
            valueHolder.setValue(this.getCurrentStatus());
            if (valueHolder.getValue() == ResultCode.NOERR) {
                this.eventExecutor.submit(new HandStatusTask(this, valueHolder, abHand, n));
            }
            status = (ResultCode) valueHolder.getValue();
        }
        return status;
    }
    
    public ResultCode readDeviceInfo() {
        ResultCode status;
        if ((this.stateFlags & 0x2000) == 0x0) {
            status = ResultCode.USAGE_ERROR;
        }
        else {
            final ValueHolder valueHolder = new ValueHolder();
            valueHolder.setValue(this.getCurrentStatus());
            if (valueHolder.getValue() == ResultCode.NOERR) {
                this.eventExecutor.submit(new SessionFlagClearTask(this, valueHolder));
            }
            status = (ResultCode) valueHolder.getValue();
        }
        return status;
    }
    
    /**
     * Drops waiting 6 and 18 codes and posts a fresh 18. A sync running while hsmSync is not in
     * foreground loses its queued 25 and is polled.
     */
    void onForeground() {
        this.inBackground = false;
        if ((this.stateFlags & 0x2) != 0x0) {
            this.cancelEvents(6);
            this.cancelEvents(18);
            if ((this.stateFlags & 0x20) != 0x0 && !this.hsmSync.isForeground()) {
                this.cancelEvents(25);
                this.bandSession.pollOnce();
            }
            this.postEvent(18);
        }
    }
    
    /**
     * Drops waiting 18 and 6 codes so only the new 6 remains. Before start only the flag changes.
     */
    void onBackground() {
        this.inBackground = true;
        if ((this.stateFlags & 0x2) != 0x0) {
            this.cancelEvents(18);
            this.cancelEvents(6);
            this.postEvent(6);
        }
    }
    
    /**
     * Only EMU_LOCAL records are accepted; the caller blocks until TimedCommandTask has run.
     */
    public ABDefs.ABResult stopEmulator() {
        final ABDefs.ABResult abResult;
        if (this.bandRecord.getType() != GeneratorType.EMU_LOCAL) {
            abResult = ABDefs.ABResult.UNSUPPORTED_DEVICE;
        }
        else {
            ResultCode status = this.getCurrentStatus();
            if (status == ResultCode.NOERR) {
                final ValueHolder valueHolder = new ValueHolder();
                this.eventExecutor.submitAndWait(new TimedCommandTask(this, valueHolder));
                status = (ResultCode) valueHolder.getValue();
            }
            abResult = ABDefs.ABResult.getResultForError(status);
        }
        return abResult;
    }
    
    /**
     * Same as stopEmulator, but with ZeroCommandTask.
     */
    public ABDefs.ABResult startEmulator() {
        final ABDefs.ABResult abResult;
        if (this.bandRecord.getType() != GeneratorType.EMU_LOCAL) {
            abResult = ABDefs.ABResult.UNSUPPORTED_DEVICE;
        }
        else {
            ResultCode status = this.getCurrentStatus();
            if (status == ResultCode.NOERR) {
                final ValueHolder valueHolder = new ValueHolder();
                this.eventExecutor.submitAndWait(new ZeroCommandTask(this, valueHolder));
                status = (ResultCode) valueHolder.getValue();
            }
            abResult = ABDefs.ABResult.getResultForError(status);
        }
        return abResult;
    }
    
    /**
     * After start, polls a running job and posts 21. Before start, sets 0x400 and 0x1000, so the
     * next runSyncCycle returns at once, and queues NotifyStateTask.
     */
    protected void abortSync() {
        synchronized (this) {
            if ((this.stateFlags & 0x2) != 0x0) {
                if (this.bandSession != null && (this.stateFlags & 0x60) != 0x0) {
                    this.bandSession.pollOnce();
                }
                this.postEvent(21);
            }
            else {
                this.stateFlags |= 1024;
                this.stateFlags |= 4096;
                this.scheduleNextSync();
            }
        }
    }
    
    /**
     * Sets 0x400 even when bit 0x2 is set, where abortSync alone would not.
     */
    void requestAbort() {
        this.stateFlags |= 1024;
        this.abortSync();
    }
    
    /**
     * Submits one BandEventDispatchTask per listener to TaskExecutor.getDefault() while holding
     * the listeners lock, so no listener is added or removed mid-loop.
     */
    public void enqueueEvent(final ABDefs.ABBandEventCode abBandEventCode, final Object... array) {
        synchronized (this.listeners) {
            final Iterator<SynchromeshListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                TaskExecutor.getDefault().submit(new BandEventDispatchTask(this, iterator.next(), abBandEventCode, array));
            }
        }
    }
    
    void onSyncStart() {
        // Zeroing syncProgress lets ProgressTracker report any nonzero first value of the new
        // sync.
        this.progressTracker.syncProgress = 0;
        this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_START, new Object[0]);
    }
    
    void onSyncEnd(final ResultCode error) {
        this.progressTracker.syncProgress = 0;
        if (error == ResultCode.NOERR) {
            this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_END_OK, new Object[0]);
        }
        else {
            this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_END_FAIL, new Object[] { ABDefs.ABResult.getResultForError(error) });
        }
    }
    
    void onConnecting() {
        this.enqueueEvent(ABDefs.ABBandEventCode.CONNECTING, new Object[0]);
    }
    
    void onConnected() {
        this.enqueueEvent(ABDefs.ABBandEventCode.CONNECTED, new Object[0]);
    }
    
    protected void onDisconnected() {
        this.enqueueEvent(ABDefs.ABBandEventCode.DISCONNECTED, new Object[0]);
    }
    
    void onSyncEnabled() {
        this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_ENABLED, new Object[0]);
    }
    
    void onSyncDisabled() {
        this.enqueueEvent(ABDefs.ABBandEventCode.SYNC_DISABLED, new Object[0]);
    }
    
    @Override
    public void onConnected(final BandConnection band) {
        this.throttled = false;
        this.firstAttempt = true;
        if ((this.stateFlags & 0x2) != 0x0) {
            this.postEvent(11);
            this.postDelayedEvent(4, 17);
        }
        else {
            this.deferEvent(11);
        }
    }
    
    @Override
    public void onPacket(final BandConnection band, final PayloadWrapper payloadWrapper) {
        this.flushDelayedEvents();
        if ((this.stateFlags & 0x2) != 0x0) {
            new DeviceConnectThread(this, payloadWrapper, band).start();
        }
        else {
            this.deferEvent(5);
        }
    }
    
    @Override
    public void onConnectionChanged(final BandConnection band, final boolean connectionLost) {
        // Mask 0xFFFFD7C7 clears 0x8, 0x10, 0x20, 0x800 and 0x2000 and keeps the rest, including
        // 0x2.
        this.stateFlags &= 0xFFFFD7C7;
        this.updateRecordingType(ABDefs.ABRecordingType.UNKNOWN);
        // Stored for nextRetryDelay, which retries immediately after a lost connection.
        this.connectionLost = connectionLost;
        this.onDisconnected();
        if ((this.stateFlags & 0x2) != 0x0) {
            this.postEvent(15);
        }
        else {
            this.deferEvent(15);
        }
    }
    
    @Override
    public void onNotification(final BandConnection band, final PayloadWrapper payloadWrapper) {
        this.messageHandler.dispatch(payloadWrapper);
    }
    
    /**
     * Posts 32, then asks for a sync; requestSync adds 25 only if none is waiting.
     */
    void onWakeRequest() {
        this.postEvent(32);
        this.requestSync();
    }
    
    /**
     * b starts true, so cases without an assignment return true unless their test sets false.
     * Unlisted events return false.
     */
    boolean checkCondition(final StateEnums.ConnectionEvent connectionEvent) {
        boolean b = true;
        boolean b2 = false;
        switch (connectionEvent) {
            case NOW_CONNECTED: {
                if (this.device != null && this.device.getState() == ConnectionState.CONNECTED) {
                    break;
                }
                b = false;
                break;
            }
            case NOW_NO_BLE: {
                // True for a real band whose device finder is not READY; emulators always count as
                // having BLE.
                b = !this.bandRecord.isEmulator() && ABDefs.ABDeviceFinderState.fromValue(SessionHolder.getSessionState().getValue()) != ABDefs.ABDeviceFinderState.READY ? true : b2;
                break;
            }
            case NOW_DISABLED: {
                if (this.bandRecord.isFlagVisible()) {
                    b = false;
                }
                break;
            }
            case NOW_BIGFAST: {
                // True when no unique record id is stored or the status timestamp is more than 50
                // ahead. Example: timestamp 120 with last id 60 gives 60 > 50, true; last id 80
                // gives 40, false.
                b = this.bandRecord.getLastUniqueRecordId() == 0L || this.getStatusInfo().getTimestamp() - this.bandRecord.getLastUniqueRecordId() > 50L ? true : b2;
                break;
            }
            case NOW_HAVE_WB: {
                if (this.device == null) {
                    b = false;
                }
                break;
            }
            case NOW_IN_BACKGROUND: {
                b = this.inBackground;
                break;
            }
            case NOW_IN_FOREGROUND: {
                if (this.inBackground) {
                    b = false;
                }
                break;
            }
            case NOW_IN_BG_SUSPEND: {
                b = BandSettings.isBackgroundSuspended();
                break;
            }
            case FW_FULL: {
                b = this.bandSession.isReady();
                break;
            }
            case BLE_JUST_STARTED: {
                b = this.bleJustStarted;
                break;
            }
            case NEEDS_MORE_DELAY: {
                // True while retryDeadline lies in the future; 0 or a past deadline gives false.
                if (this.retryDeadline - System.currentTimeMillis() <= 0L) {
                    b = false;
                }
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b;
    }
    
    /**
     * Moves held events into dispatchEvent in their original order. eventLock is taken again
     * inside dispatchEvent, which Java's re-entrant monitors allow.
     */
    void flushPending() {
        synchronized (this.eventLock) {
            while (!this.pendingEvents.isEmpty()) {
                this.dispatchEvent((HSMBase.Event) this.pendingEvents.remove(0));
            }
        }
    }
    
    /**
     * true clears bit 0x4 and reports SYNC_DISABLED, and false sets it and reports SYNC_ENABLED;
     * each happens only when the bit actually changes.
     */
    void setSyncEnabled(final boolean b) {
        if (b && (this.stateFlags & 0x4) != 0x0) {
            this.stateFlags &= 0xFFFFFFFB;
            this.onSyncDisabled();
        }
        else if (!b && (this.stateFlags & 0x4) == 0x0) {
            this.stateFlags |= 0x4;
            this.onSyncEnabled();
        }
    }
    
    void scheduleNextSync() {
        this.eventExecutor.submit(new NotifyStateTask(this));
    }
    
    /**
     * The holder receives a Boolean from findDevice. No device posts 17; a device with an explicit
     * FALSE is attached and 17 is posted. Any other value marks the device authenticated, attaches
     * it and posts 22.
     */
    void reconnectDevice() {
        final DeviceFinder deviceFinder = new DeviceFinder();
        final ValueHolder valueHolder = new ValueHolder();
        final BandConnection device = deviceFinder.findDevice(this.bandRecord.getBleMacAddress(), this.bandRecord.getIdentifierValue(), valueHolder);
        final Boolean b = (Boolean) valueHolder.getValue();
        if (device == null) {
            this.postEvent(17);
        }
        else if (b == Boolean.FALSE) {
            this.setDevice(device);
            this.postEvent(17);
        }
        else {
            device.setAuthenticated();
            this.setDevice(device);
            this.postEvent(22);
        }
    }
    
    /**
     * Bit 0x20 covers the whole sync and is cleared even after a caught SyncException. After a
     * successful pollOnce, each mode makes its own call: sync for BIGFAST, syncQuick for FG,
     * syncTimed for BG. When BLE is available, a time step follows: syncTime, or pollAfterDelay
     * for BG. Any other mode skips the band and ends OK.
     */
    void performSync(final StateEnums.ActivityMode activityMode) {
        this.stateFlags |= 0x20;
        this.onSyncStart();
        ResultCode result = ResultCode.NOERR;
        if (activityMode == StateEnums.ActivityMode.BIGFAST) {
            try {
                ResultCode syncResult = this.bandSession.pollOnce();
                if (syncResult == ResultCode.NOERR) {
                    // syncConfig is replaced with the last known location only after pollOnce
                    // succeeds.
                    this.syncConfig = com.telnonex.bandito.BandSynchronizer.getInstance().getLastLocation();
                    syncResult = this.bandSession.sync(this.bandRecord, this.syncConfig);
                }
                // syncTime runs even when the sync failed. If both fail the sync error wins; if
                // only syncTime fails, its error becomes the result and 28 is posted. Without BLE
                // only the sync result counts.
                if (!this.checkCondition(StateEnums.ConnectionEvent.NOW_NO_BLE)) {
                    result = this.bandSession.syncTime();
                    if (result != ResultCode.NOERR) {
                        this.postEvent(28);
                    }
                    if (syncResult != ResultCode.NOERR) {
                        result = syncResult;
                    }
                }
                else {
                    result = syncResult;
                }
            }
            catch (SyncException ex) {
                result = ex.error;
            }
            if (result != ResultCode.NOERR) {}
        }
        else if (activityMode == StateEnums.ActivityMode.FG) {
            try {
                ResultCode syncResult = this.bandSession.pollOnce();
                if (syncResult == ResultCode.NOERR) {
                    this.syncConfig = com.telnonex.bandito.BandSynchronizer.getInstance().getLastLocation();
                    syncResult = this.bandSession.syncQuick(this.bandRecord, this.syncConfig);
                }
                if (!this.checkCondition(StateEnums.ConnectionEvent.NOW_NO_BLE)) {
                    result = this.bandSession.syncTime();
                    if (result != ResultCode.NOERR) {
                        this.postEvent(28);
                    }
                    if (syncResult != ResultCode.NOERR) {
                        result = syncResult;
                    }
                }
                else {
                    result = syncResult;
                }
            }
            catch (SyncException ex) {
                result = ex.error;
            }
            if (result != ResultCode.NOERR) {}
        }
        else if (activityMode == StateEnums.ActivityMode.BG) {
            try {
                ResultCode syncResult = this.bandSession.pollOnce();
                if (syncResult == ResultCode.NOERR) {
                    this.syncConfig = com.telnonex.bandito.BandSynchronizer.getInstance().getLastLocation();
                    syncResult = this.bandSession.syncTimed(this.bandRecord, this.syncConfig);
                }
                if (!this.checkCondition(StateEnums.ConnectionEvent.NOW_NO_BLE)) {
                    result = this.bandSession.pollAfterDelay();
                    if (result != ResultCode.NOERR) {
                        this.postEvent(28);
                    }
                    if (syncResult != ResultCode.NOERR) {
                        result = syncResult;
                    }
                }
                else {
                    result = syncResult;
                }
            }
            catch (SyncException ex) {
                result = ex.error;
            }
            if (result != ResultCode.NOERR) {}
        }
        this.stateFlags &= 0xFFFFFFDF;
        this.onSyncEnd(result);
        // NOERR posts 22 and any error posts 26.
        if (result == ResultCode.NOERR) {
            this.postEvent(22);
        }
        else {
            this.postEvent(26);
        }
        // 0x20 was cleared above, so this requestSync can post 25 when settings still wait for the band.
        if (result == ResultCode.NOERR && this.bandRecord.isAnyDirty()) {
            this.requestSync();
        }
    }
    
    /**
     * Clears 0x20 and schedules 25 after backoffSeconds, doubling it each time: 15, 30, 60 up to
     * 7680 s, ten delayed retries. Once the value reaches 15360, 14 is posted instead, and it is
     * posted again on each later call.
     */
    void scheduleBackoffRetry() {
        this.stateFlags &= 0xFFFFFFDF;
        if (this.backoffSeconds != 15360) {
            this.postDelayedEvent(this.backoffSeconds, 25);
            this.backoffSeconds *= 2;
        }
        else {
            this.postEvent(14);
        }
    }
    
    /**
     * A failed syncTime posts 28; a sync is requested only when none is running. For the
     * download-and-activate flavor, a ready session posts 20 and otherwise 19.
     */
    void scheduleRetry() {
        if (this.bandSession.syncTime() != ResultCode.NOERR) {
            this.postEvent(28);
        }
        if ((this.stateFlags & 0x20) == 0x0) {
            this.requestSync();
        }
        if (this.bandRecord.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
            if (this.bandSession.isReady()) {
                this.postEvent(20);
            }
            else {
                this.postEvent(19);
            }
        }
    }
    
    /**
     * Posts 28 when the time step fails.
     */
    void checkSyncFinished() {
        if (this.bandSession.syncTime() != ResultCode.NOERR) {
            this.postEvent(28);
        }
    }
    
    /**
     * Like scheduleRetry, but uses pollAfterDelay for the time step and requests no sync.
     */
    void checkSyncDone() {
        if (this.bandSession.pollAfterDelay() != ResultCode.NOERR) {
            this.postEvent(28);
        }
        if (this.bandRecord.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
            if (this.bandSession.isReady()) {
                this.postEvent(20);
            }
            else {
                this.postEvent(19);
            }
        }
    }
    
    /**
     * Posts 28 when pollAfterDelay fails.
     */
    void checkBgCompletion() {
        if (this.bandSession.pollAfterDelay() != ResultCode.NOERR) {
            this.postEvent(28);
        }
    }
    
    /**
     * Code 17 in 5 s; handleFirmwareState cancels it if it is still waiting.
     */
    void requestReconnect() {
        this.postDelayedEvent(5, 17);
    }
    
    /**
     * Neutralises delayed events and moves the state from connecting (0x8) to retry pending
     * (0x10). For an idle status it runs the band check, clears pending on success and resets the
     * counters. CONNECTED is then reported.
     */
    void wakeBand() {
        this.flushDelayedEvents();
        this.stateFlags &= 0xFFFFFFF7;
        this.stateFlags |= 0x10;
        if (this.getStatusInfo().isIdle()) {
            // Read before runCheck and clearPending, so whether 25 is posted depends on the state
            // before this wake.
            final boolean notPending = this.getStatusInfo().isNotPending();
            if (this.bandSession.runCheck(this.bandRecord) == ResultCode.NOERR) {
                this.getStatusInfo().clearPending();
            }
            if (notPending) {
                this.postEvent(25);
            }
            this.bandSession.resetCounters();
        }
        this.onConnected();
    }
    
    /**
     * Holds 0x40 for the whole job. A session that is not ready fails with
     * DFU_FP_PACKAGE_INCOMPLETE, a startSync error is rethrown, and APP_NEW posts 33. On failure
     * the session is disconnected and 29 is posted if the device is still connected.
     */
    void runFirmwareUpdate() {
        this.stateFlags |= 0x40;
        try {
            if (!this.bandSession.isReady()) {
                throw new SyncException(ResultCode.DFU_FP_PACKAGE_INCOMPLETE);
            }
            final ResultCode readVersions = this.bandSession.startSync(this.getStatusInfo().isActive());
            if (readVersions != ResultCode.NOERR) {
                throw new SyncException(readVersions);
            }
            if (this.bandSession.getSession() == ImageType.APP_NEW) {
                this.postEvent(33);
            }
        }
        catch (SyncException ex) {
            this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, new Object[] { ABDefs.ABResult.getResultForError(ex.error) });
            this.bandSession.disconnect();
            if (this.device.getState() == ConnectionState.CONNECTED) {
                this.postEvent(29);
            }
        }
        this.stateFlags &= 0xFFFFFFBF;
    }
    
    /**
     * Posts 25 when the band's timestamp is past the last stored unique record id; equal values
     * post nothing.
     */
    void checkPollingDue() {
        if (this.bandRecord.getLastUniqueRecordId() < this.getStatusInfo().getTimestamp()) {
            this.postEvent(25);
        }
    }
    
    /**
     * Sets 0x8 and reports CONNECTING before connect is called.
     */
    void beginConnect() {
        if (this.device == null) {}
        this.stateFlags |= 0x8;
        this.onConnecting();
        this.device.connect();
    }
    
    /**
     * The delay is computed before cancelScheduledRetry because nextRetryDelay may set a future
     * deadline, which keeps the earlier retry alive. A zero delay submits the task now and leaves
     * scheduledFuture unchanged.
     */
    void scheduleDelayedRetry() {
        final GarbageCollectTask connectAttemptTask = new GarbageCollectTask(this);
        final int nextRetryDelay = this.nextRetryDelay();
        this.cancelScheduledRetry();
        if (nextRetryDelay != 0) {
            this.scheduledFuture = this.eventExecutor.scheduleDelayed(connectAttemptTask, nextRetryDelay, TimeUnit.MILLISECONDS);
        }
        else {
            this.eventExecutor.submit(connectAttemptTask);
        }
    }
    
    void requestRetry() {
        // Code 30 after 5 s.
        this.postDelayedEvent(5, 30);
    }
    
    /**
     * Checks its sources in priority order, and each one is consumed once. A future deadline
     * returns the remaining millis and clears it; then BLE start gives 3000, shortRetry 1500, a
     * lost connection 0, and a first attempt gives the window max and sets the deadline. Otherwise
     * it returns 300000 in background and 5000 in foreground.
     */
    private int nextRetryDelay() {
        final Window connection = SessionHolder.getConnection();
        final long n = this.retryDeadline - System.currentTimeMillis();
        int delay = 0;
        if (n > 0L) {
            delay = (int)n;
            this.retryDeadline = 0L;
        }
        else if (this.bleJustStarted) {
            delay = 3000;
            this.bleJustStarted = false;
        }
        else if (this.shortRetry) {
            delay = 1500;
            this.shortRetry = false;
        }
        else if (this.connectionLost) {
            this.connectionLost = false;
        }
        else if (this.firstAttempt) {
            this.firstAttempt = false;
            delay = connection.getMax();
            this.retryDeadline = System.currentTimeMillis() + delay;
        }
        else {
            delay = (this.inBackground ? 300000 : 5000);
        }
        return delay;
    }
    
    /**
     * cancel(false) lets a task that is already running finish.
     */
    void cancelTimeout() {
        if (this.timeoutFuture != null && !this.timeoutFuture.isCancelled() && !this.timeoutFuture.isDone()) {
            this.timeoutFuture.cancel(false);
        }
    }
    
    /**
     * Acts only once retryDeadline has passed; until then a pending first-attempt retry is left in
     * place.
     */
    void cancelScheduledRetry() {
        if (this.retryDeadline - System.currentTimeMillis() <= 0L) {
            this.retryDeadline = 0L;
            if (this.scheduledFuture != null && !this.scheduledFuture.isCancelled() && !this.scheduledFuture.isDone()) {
                this.scheduledFuture.cancel(false);
            }
        }
    }
    
    /**
     * Drops any code 20 still waiting. With no device it posts 15; otherwise the device is reset.
     */
    void restartConnection() {
        this.cancelEvents(20);
        if (this.device == null) {
            this.postEvent(15);
        }
        else {
            this.device.onReset();
        }
    }
    
    void markDeviceLinked() {
        this.stateFlags |= 0x100;
    }
    
    /**
     * Holds 0x40 around requestSyncNow. MON_XFER_FAIL, UNSUPPORTED_OPERATION or CANCEL disconnect,
     * post 19 and report FIRMWARE_DOWNLOAD_FAIL. A ready session then posts 20; otherwise any code
     * 20 is cancelled, the session is disconnected and 19 is posted.
     */
    void finishFirmwareUpdate() {
        if (this.bandSession != null) {
            this.stateFlags |= 0x40;
            final ResultCode readBandStats = this.bandSession.requestSyncNow();
            this.stateFlags &= 0xFFFFFFBF;
            if (readBandStats == ResultCode.MON_XFER_FAIL || readBandStats == ResultCode.UNSUPPORTED_OPERATION || readBandStats == ResultCode.CANCEL) {
                this.bandSession.disconnect();
                this.postEvent(19);
                this.enqueueEvent(ABDefs.ABBandEventCode.FIRMWARE_DOWNLOAD_FAIL, new Object[] { ABDefs.ABResult.getResultForError(readBandStats) });
            }
            else if (this.bandSession.isReady()) {
                this.postEvent(20);
            }
            else {
                this.cancelEvents(20);
                this.bandSession.disconnect();
                this.postEvent(19);
            }
        }
    }
    
    /**
     * Holds 0x80 during transfer and reports BAND_RESET_OK with 22, or BAND_RESET_FAIL. An invalid
     * record then posts 21; otherwise connectionLost is set so the next retry runs at once, and 22
     * is posted.
     */
    void resetBand() {
        if (this.bandSession != null) {
            this.stateFlags |= 0x80;
            final ResultCode transfer = this.bandSession.transfer(this.bandRecord);
            this.stateFlags &= 0xFFFFFF7F;
            if (transfer == ResultCode.NOERR) {
                this.enqueueEvent(ABDefs.ABBandEventCode.BAND_RESET_OK, new Object[0]);
                this.postEvent(22);
            }
            else {
                this.enqueueEvent(ABDefs.ABBandEventCode.BAND_RESET_FAIL, new Object[] { ABDefs.ABResult.getResultForError(transfer) });
            }
            if (this.bandRecord.isInvalid()) {
                this.postEvent(21);
            }
            else {
                this.connectionLost = true;
                this.postEvent(22);
            }
        }
    }
    
    void clearDeviceLinked() {
        this.stateFlags &= 0xFFFFFEFF;
    }
    
    /**
     * Reports DISCONNECTED only when 0x8 or 0x10 was set. It then clears 0x8 through 0x40,
     * releases the device and drops the session.
     */
    void releaseBand() {
        if ((this.stateFlags & 0x18) != 0x0) {
            this.onDisconnected();
        }
        this.stateFlags &= 0xFFFFFF87;
        this.setDevice(null);
        this.bandSession = null;
    }
    
    /**
     * An emulator only posts 32. A throttled link with the window disabled drops 25 and 29 and
     * posts 29, unless 0x800 is set. Otherwise the mode selects a single link call on the session.
     */
    void runConditionalSync(StateEnums.ForegroundState mode) {
        if (this.bandRecord.isEmulator()) {
            this.postEvent(32);
        }
        else {
            final Window connection = SessionHolder.getConnection();
            if (this.throttled && !connection.getEnabled()) {
                this.cancelEvents(25);
                this.cancelEvents(29);
                if (!this.isWaitingForBand()) {
                    this.postEvent(29);
                }
            }
            else {
                // IFASTER_THAN_FAST falls back to IFAST when the feature mask built from the
                // protocol id and PDU bits lacks core support.
                if (mode == StateEnums.ForegroundState.IFASTER_THAN_FAST && !new FeatureMask(this.bandRecord.getProtocolId(), this.bandRecord.getPduBits()).supportsCore()) {
                    mode = StateEnums.ForegroundState.IFAST;
                }
                ResultCode result = ResultCode.NOERR;
                if (mode == StateEnums.ForegroundState.IFAST) {
                    result = this.bandSession.applyDefaultLink();
                }
                else if (mode == StateEnums.ForegroundState.IFG) {
                    result = this.bandSession.configureThroughput();
                }
                else if (mode == StateEnums.ForegroundState.IBG) {
                    result = this.bandSession.configureRate();
                }
                else if (mode == StateEnums.ForegroundState.IFASTER_THAN_FAST) {
                    result = this.bandSession.tuneLink();
                }
                // Any mode other than IFAST sets throttled; onConnected clears it. OVERLAPPING
                // repeats code 32 after 2 s.
                if (mode != StateEnums.ForegroundState.IFAST) {
                    this.throttled = true;
                }
                if (result == ResultCode.OVERLAPPING) {
                    this.postDelayedEvent(2, 32);
                }
            }
        }
    }
    
    /**
     * Sends the pending name once and reports SET_ADVERTISED_NAME_RESULT; the name is cleared
     * whatever the result.
     */
    void syncTimeAdvertised() {
        if (this.pendingAdvertisedName != null) {
            final ResultCode sendMessage = this.bandSession.sendMessage(this.pendingAdvertisedName);
            this.pendingAdvertisedName = null;
            this.enqueueEvent(ABDefs.ABBandEventCode.SET_ADVERTISED_NAME_RESULT, ABDefs.ABResult.getResultForError(sendMessage));
        }
    }
    
    /**
     * Re-holds an existing event: marks it urgent and pending, replaces its note, increments its
     * count, and leaves it for flushPending.
     */
    void enqueueEvent(final HSMBase.Event event) {
        synchronized (this.eventLock) {
            event.urgent = true;
            event.note = callerLocation();
            ++event.count;
            event.pending = true;
            this.pendingEvents.add(event);
        }
    }
    
    /**
     * Reconnects only a device that exists and is not connected.
     */
    void reconnectIfNeeded() {
        if (this.device != null && this.device.getState() != ConnectionState.CONNECTED) {
            this.device.connect();
        }
    }
    
    /**
     * The HSM leaves the connected states: the band session drops what it holds for the link.
     */
    void resetSession() {
        if (this.bandSession != null) {
            this.bandSession.disconnect();
        }
    }
    
    void closeDevice() {
        if (this.device != null) {
            this.device.onClose();
        }
    }
    
    /**
     * Refreshes the settings from the device on each call. With no device the last settings are
     * returned.
     */
    final RecordingConfig getStatusInfo() {
        if (this.device != null) {
            this.statusInfo.setSettings(this.device.getDeviceInfo());
        }
        return this.statusInfo;
    }
    
    static {
        log = Logger.forClass(BandSession.class);
    }
    
    /**
     * Receives mode callbacks from the SynchromeshManager built in setDevice and turns them into
     * listener events and progress values.
     */
    private class ProgressTracker implements ModeListener
    {
        private int firmwareProgress;
        private int syncProgress;
        
        ProgressTracker() {
            super();
            this.syncProgress = 0;
        }
        
        int getSyncValue() {
            return this.syncProgress;
        }
        
        int getFirmwareValue() {
            return this.firmwareProgress;
        }
        
        @Override
        public void onStart() {
            BandSession.this.onUserConfigSent();
        }
        
        @Override
        public void onProgress(final int n) {
            // Reports only changes. Example: values 10, 10, 25 give two SYNC_PROGRESS events.
            if (n != this.syncProgress) {
                notifySyncProgress(n);
                this.syncProgress = n;
            }
        }
        
        @Override
        public void onError(final int n) {
            // Unlike onProgress, reports every value, repeats included, as
            // FIRMWARE_DOWNLOAD_PROGRESS.
            notifyFirmwareProgress(n);
            this.firmwareProgress = n;
        }
        
        @Override
        public void onStop() {
            BandSession.this.onFirmwareDownloadComplete();
        }
    }
}
