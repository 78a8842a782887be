/*
 * Bridges the app to the activeband library through one process-wide instance that opens a
 * per-user library database, registers itself as the synchronizer and band-event listener, and
 * turns each library callback into a BandManager event carrying a JBand. Starting a sync,
 * cancelling one, toggling band detection and the completion callbacks all share syncLock, and
 * cancelSyncAndWait sleeps on it until a completion or maybe-connected callback calls notifyAll.
 * After a sync, loadAllBandEvents copies workout recordings, sleep recordings and per-day activity
 * summaries from the library database into Workout, SleepSession and tick rows of the app
 * database. Static helpers write the user's profile, goal, nap, alert and alarm settings into the
 * library's user config and map serial characters to model and color strings.
 */
package com.pridarix.up.bands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABActivitySlotSummary;
import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDeviceInfo;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABLibrary;
import com.telnonex.activeband.ABPowerNap;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSlot;
import com.telnonex.activeband.ABSleepSlotSummary;
import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABSynchronizerListener2;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABUserProfile;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.activeband.ABWorkoutRecording;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.BandEventRequest;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.BandTimestamp;
import com.pridarix.up.datamodel.LastKnownBandSyncInfo;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Single listener for both library interfaces. Library callbacks write deviceInfo, the last sync
 * or reset result and syncProgress; notifyPendingSyncResults and the inaugural helpers read them
 * back, and resetState clears all of them at once.
 */
public class ActiveBand implements ABBandEventListener, ABSynchronizerListener2
{

    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss.SSSZ";
    /**
     * Finder sensitivity applied by registerListeners and by startPairing(true); LOW_SENSITIVITY
     * is applied only by startPairing(false).
     */
    private static final int HIGH_SENSITIVITY = 5;
    private static final int LOW_SENSITIVITY = 2;

    private static final String TAG = "ActiveBand";

    /**
     * The single instance, created by init and cleared by destroy; getInstance throws while it is
     * null.
     */
    private static ActiveBand instance;

    /**
     * Base library database name. getDatabaseName appends '-' and the user xid, and switchUser and
     * renameDatabaseForUser rename the file at context.getDatabasePath(DB_NAME) to that same
     * suffixed form, so the next ABLibrary.init for that user opens the renamed file.
     */
    private static final String DB_NAME = "ActiveBandDB";

    /**
     * Set true when doSync or resetBand hands work to the library, and back to false in
     * onSyncStopped when the sync or reset result arrives.
     */
    private boolean syncInProgress;

    /**
     * Xid of the user whose library database is open; read on the init thread and replaced by
     * switchUser. Null means the shared DB_NAME database is open.
     */
    private String userXid;

    /**
     * Defaults to Pottier in the constructor; bandEvent uses it as the key when it stores a
     * pairing failure code in BandManager.pairFailures.
     */
    private BandManager.BandType bandType;

    /**
     * Mirrors the state last passed to enableBandDetection, so setBandDetection calls the library
     * only on a real change. switchUser and renameDatabaseForUser set it false after
     * re-initialising the library.
     */
    private boolean bandDetectionEnabled = false;

    /**
     * Monitor shared by startSync, cancelSyncAndWait, setBandDetection, maybeBandConnected and the
     * sync and reset completion callbacks. cancelSyncAndWait waits on it; the callbacks call
     * notifyAll on it.
     */
    private Object syncLock = new Object();

    /**
     * Device info from the last syncConnectedDeviceInfo callback. resetState clears it, which is
     * why startSync saves and restores it around its own reset.
     */
    private ABDeviceInfo deviceInfo;
    /**
     * Result of the last sync, kept so notifyPendingSyncResults can replay syncCompleted. It is
     * null until a result arrives after the last resetState.
     */
    public ABDefs.ABResult lastSyncResult;

    private Context context;

    /**
     * The thread running the first ABLibrary.init; the library must not be used or terminated
     * before it has finished.
     */
    private Thread libraryInitThread;

    /**
     * Passed to syncCompleted when notifyPendingSyncResults replays a stored result; resetState
     * sets both to 0.
     */
    public int lastSyncStartTime;
    public int lastSyncEndTime;

    /**
     * Process-wide flag that is set only after the settings activity was started from the prompt.
     * While it is false, promptSoundEnhancerSettings may show its dialog again.
     */
    private static boolean htcSettingShown = false;

    /**
     * Result of the last band reset, replayed by notifyPendingSyncResults through
     * syncBandResetCompleted.
     */
    public ABDefs.ABResult lastResetResult;

    /**
     * Wall-clock milliseconds recorded in doSync right after resetState; it is 0 until a sync
     * starts.
     */
    public long syncStartMillis;

    /**
     * Last percentage reported to syncProgressAsFloat. notifyPendingSyncResults replays it only
     * when it is above 0 and neither a sync nor a reset result is stored.
     */
    public double syncProgress;

    // -------------------------------------------------------------------------
    // /
    // / API methods
    // /
    // -------------------------------------------------------------------------

    public static void init( Context context )
    {
        // Only the first call creates the instance and keeps its context. Later calls ignore their
        // argument until destroy clears the instance.
        if ( instance == null )
        {
            instance = new ActiveBand( context );
        }
    }

    public static ActiveBand getInstance()
    {
        if ( instance == null )
        {
            throw new RuntimeException( "ActiveBand not initialized" );
        }

        return instance;
    }

    public static void destroy()
    {
        if ( instance != null )
        {
            // Waits for the first library init, so term does not run while that thread is still
            // inside ABLibrary.init or registering listeners.
            instance.awaitLibraryInit();
        }
        // Runs even when no instance exists, so every destroy clears the synchronizer listener and
        // terminates the library.
        shutdownLibrary();

        instance = null;
    }

    private ActiveBand( Context context )
    {
        // Set before initLibrary starts the init thread; bandEvent reads it once the listeners are
        // registered.
        bandType = BandManager.BandType.Pottier;

        this.context = context;

        initLibrary();
    }

    private void initLibrary()
    {
        // Library init runs on a background thread, so getInstance can return before the database
        // is open and the listeners are registered. destroy and switchUser wait for it.
        libraryInitThread = new Thread()
        {
            @Override
            public void run()
            {
                JBLog.debug( TAG, "initLibrary-run" );

                // Assigned on the init thread, not in the constructor, so userXid can still be
                // null right after init returns.
                userXid = Utils.getUserXid();

                // Opens the database named by getDatabaseName for this user. The library always
                // starts in background mode here, whereas switchUser chooses foreground or
                // background from the app state.
                ABLibrary.init( ArmstrongApplication.getInstance(), getDatabaseName( userXid ) );
                ABLibrary.background();

                JBLog.debug( TAG, "After ABLibrary.init" );

                // Listeners are registered only after ABLibrary.init has returned on this thread.
                registerListeners();
            }
        };
        libraryInitThread.start();
    }

    /**
     * Blocks until the background init of initLibrary has finished. Returns at once on that
     * thread itself.
     */
    private void awaitLibraryInit()
    {
        // Copied to a local so the null check, the same-thread check and the join all use one
        // value.
        Thread initThread = libraryInitThread;
        // The same-thread check stops a call made on the init thread from joining itself and
        // blocking forever.
        if ( initThread != null && initThread != Thread.currentThread() )
        {
            try
            {
                initThread.join();
            }
            catch ( InterruptedException e )
            {
                // On interrupt the flag is restored and the method returns without the init having
                // finished.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void shutdownLibrary()
    {
        // Clears the synchronizer listener before term; the band-event listeners set by
        // registerListeners are not changed here.
        ABSynchronizer.getSynchronizer().setSynchronizerListener( null );
        ABLibrary.term();
    }

    private void registerListeners()
    {
        // Called after each ABLibrary.init in this class (initLibrary, switchUser,
        // renameDatabaseForUser). Each call also sets the finder sensitivity back to
        // HIGH_SENSITIVITY, replacing a low value chosen by startPairing.
        ABSynchronizer synchronizer = ABSynchronizer.getSynchronizer();

        synchronizer.setSynchronizerListener( this );
        synchronizer.setBandEventListener( this );

        ABWirelessDeviceFinder finder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
        finder.setSensitivity( HIGH_SENSITIVITY );
        finder.setBandEventListener( this );
    }

    public boolean switchUser( String user_xid, boolean retainDatabase )
    {
        JBLog.debug( TAG, "switchUser > " );

        boolean switchedUser = false;
        // No switch happens when both xids are null or when they are equal. A null argument
        // against a non-null current xid, or the reverse, counts as a switch. Returns true only
        // when a switch was made.
        if ( ( user_xid == null && this.userXid == null ) || ( user_xid != null && user_xid.equals( this.userXid ) ) )
        {
            JBLog.debug( TAG, "switchUser > No switch required" );
        }
        else
        {
            JBLog.debug( TAG, "switchUser > Switching ..." );
            JBLog.debugToLogcat( TAG, "switchUser > current = " + this.userXid );
            JBLog.debugToLogcat( TAG, "switchUser > new = " + user_xid );
            // A running sync is cancelled before the library is terminated, and this call waits
            // until the modem is released. The first init must have finished before that.
            awaitLibraryInit();
            cancelSyncAndWait();

            // When leaving the shared no-user database without retaining it, the library resets
            // its contents before term.
            if ( this.userXid == null )
            {
                if ( !retainDatabase )
                {
                    ABDatabase.database().reset();
                }
            }
            ABLibrary.term();

            // Drops the device info and stored results of the old user's session before the new
            // database is opened.
            resetState();

            // Retention applies only when moving from the shared database to a user. The shared
            // file is renamed to the name getDatabaseName gives the new xid, e.g. ActiveBandDB to
            // ActiveBandDB-abc for xid abc, so the init below opens that file.
            if ( retainDatabase && this.userXid == null )
            {
                JBLog.debug( TAG, "Attempting to retain the ABDatabase." );

                // Form the old db file object
                File oldDBFile = context.getDatabasePath( DB_NAME );

                // Make a new path and make a File object
                String newDBPath = oldDBFile.getAbsolutePath() + '-' + user_xid;
                // An existing per-user file is deleted first, because File.renameTo can fail when
                // the target exists; a failed delete or rename is only logged.
                File newDBFile = new File( newDBPath );

                // delete the file if it exists.
                if ( newDBFile.exists() )
                {
                    JBLog.debug( TAG, "Deleting existing db" );
                    if ( newDBFile.delete() )
                    {
                        JBLog.debug( TAG, "Existing db deleted" );
                    }
                }

                // Rename the file
                if ( oldDBFile.renameTo( newDBFile ) )
                {
                    JBLog.debug( TAG, "Database retained for the new user" );
                }
            }
            else
            {
                JBLog.debug( TAG,
                        "Not attempting to retain the database. Retainment flag is '%b' and this.user_xid is '%s'",
                        retainDatabase, this.userXid );
            }

            // Store the new user xid
            this.userXid = user_xid;

            // getDatabaseName(null) yields plain DB_NAME, so switching back to no user reopens the
            // shared database.
            ABLibrary.init( ArmstrongApplication.getInstance(), getDatabaseName( this.userXid ) );

            // Unlike initLibrary, the new library is put in foreground or background mode to match
            // the app's current state.
            if ( ArmstrongApplication.getInstance().isForeground() )
            {
                ABLibrary.foreground();
            }
            else
            {
                ABLibrary.background();
            }

            // Cleared so that the next setBandDetection(true) calls the library again instead of
            // treating detection as already on.
            bandDetectionEnabled = false;

            // Sets this object as listener and restores high finder sensitivity on the newly
            // initialised library.
            registerListeners();

            switchedUser = true;

            JBLog.debug( TAG, "switchUser > Done" );
        }

        return switchedUser;
    }

    public boolean canStartSync()
    {
        // Both conditions are required: the synchronizer must report a connected band and
        // AudioManager must report a wired headset. For example, a connected band with no wired
        // plug gives false.
        AudioManager am = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
        boolean wiredDeviceConnected = am.isWiredHeadsetOn();
        boolean bandConnected = ABSynchronizer.getSynchronizer().isBandConnected();

        JBLog.info( TAG, "startSync >> isBandConnected = " + bandConnected );

        return ( bandConnected && wiredDeviceConnected );
    }

    public boolean isAudioModemInUse()
    {
        ABSynchronizer synchronizer = ABSynchronizer.getSynchronizer();
        return synchronizer.isAudioModemInUse();
    }

    public boolean startSync( boolean fullSync )
    {
        // deviceInfo is saved across resetState so the inaugural check in doSync still sees the
        // connected device.
        ABDeviceInfo connectedInfo = deviceInfo;
        resetState();
        deviceInfo = connectedInfo;

        boolean success = true;
        // A busy modem only logs a warning and success stays true; false is returned only when
        // canStartSync fails.
        if ( isAudioModemInUse() )
        {
            JBLog.warn( TAG, "Failed to start sync, audio modem in use" );
        }
        else
        {
            // canStartSync and doSync run while holding syncLock, so other code synchronized on
            // syncLock, such as setBandDetection or cancelSyncAndWait, waits until the sync has
            // been started.
            synchronized ( syncLock )
            {
                if ( canStartSync() )
                {
                    JBLog.warn( TAG, "Wired band connected attempting to sync with it" );

                    doSync( fullSync );
                }
                else
                {
                    success = false;
                }
            }
        }

        return success;
    }

    private void doSync( boolean fullSync )
    {
        // The inaugural check reads deviceInfo before the resetState below clears it.
        if ( deviceInfo != null && deviceInfo.isInaugural() )
        {
            // When BandManager already reports a sync in progress, no day limit is set; otherwise
            // LastKnownBandSyncInfo supplies the number of past days passed to
            // limitSyncDataToDaysPast.
            boolean needsInauguralResync = BandManager.getInstance().isSyncInProgress();
            if ( !needsInauguralResync )
            {
                int sync_days_delta = LastKnownBandSyncInfo.load().calculateSyncDaysDelta( null );
                ABDefs.ABResult result = ABSynchronizer.getSynchronizer().limitSyncDataToDaysPast( sync_days_delta );
                JBLog.debug( TAG, "doSync : Setting sync limit to %d, result : %s", sync_days_delta, result.toString() );
            }
            else
            {
                JBLog.debug( TAG, "doSync : Needs full inaugural sync" );
            }
        }

        // Set before the library call; onSyncStopped clears it when syncCompleted or
        // syncBandResetCompleted arrives.
        syncInProgress = true;

        // Clears deviceInfo and the stored results, so isInauguralDevice and the other device
        // helpers return their empty values until syncConnectedDeviceInfo supplies new info.
        resetState();

        syncStartMillis = System.currentTimeMillis();

        // The wake lock is taken after the library call and released in onSyncStopped, so each
        // completion callback balances one acquire.
        ABSynchronizer.getSynchronizer().syncToDbAndBlockUntilDone( false );

        BandManager.getInstance().acquireWakeLock();

        JBLog.info( TAG, "Band sync started ..." );
    }

    /**
     * Loops while the modem reports in use: each pass asks the library to cancel and then waits on
     * syncLock until syncCompleted, syncBandResetCompleted or maybeBandConnected calls notifyAll.
     * An interrupt ends the wait early, and the loop then checks the modem again.
     */
    public void cancelSyncAndWait()
    {
        synchronized ( syncLock )
        {
            ABSynchronizer synchronizer = ABSynchronizer.getSynchronizer();
            while ( synchronizer.isAudioModemInUse() )
            {
                JBLog.info( TAG, "Cancelling sync ..." );

                synchronizer.cancelSyncInProgress();

                try
                {
                    // wait releases syncLock while sleeping, which lets the completion callbacks
                    // enter their synchronized blocks and notify.
                    syncLock.wait();
                }
                catch ( InterruptedException e )
                {
                    e.printStackTrace();
                }

                JBLog.info( TAG, "Band sync cancelled!" );
            }
        }
    }

    /**
     * Refuses while the modem is busy or no band is connected; unlike startSync it does not
     * require a wired headset. Returns true once the reset has been handed to the library.
     */
    public boolean resetBand()
    {
        boolean success = false;
        if ( ABSynchronizer.getSynchronizer().isAudioModemInUse() )
        {
            JBLog.warn( TAG, "Failed to reset, audio modem in use" );
        }
        else if ( !ABSynchronizer.getSynchronizer().isBandConnected() )
        {
            JBLog.warn( TAG, "Failed to reset, band is not plugged" );
        }
        else
        {
            // Same order as doSync: flag, clear state, library call, then wake lock.
            // syncBandResetCompleted releases the lock through onSyncStopped.
            syncInProgress = true;

            resetState();

            ABSynchronizer.getSynchronizer().resetBandAndBlockUntilDone( false );

            BandManager.getInstance().acquireWakeLock();

            JBLog.info( TAG, "Band reset started ..." );
            success = true;
        }

        return success;
    }

    // -------------------------------------------------------------------------
    // /
    // / Private methods
    // /
    // -------------------------------------------------------------------------

    private void onSyncStopped()
    {
        // Releases the wake lock taken by doSync, resetBand or notifyPendingSyncResults.
        JBLog.info( TAG, "onSyncStopped" );

        syncInProgress = false;

        BandManager.getInstance().releaseWakeLock();
    }

    private String getDatabaseName( String userXid )
    {
        String dbName = DB_NAME;

        // A null or empty xid keeps the shared name; for example, xid abc gives ActiveBandDB-abc.
        if ( userXid != null && !userXid.isEmpty() )
        {
            dbName += '-' + userXid;
        }

        JBLog.debug( TAG, "Activeband DB name is %s", dbName );

        return dbName;
    }

    // -------------------------------------------------------------------------
    // /
    // / Event handling
    // /
    // -------------------------------------------------------------------------

    public void resetState()
    {
        // Leaves syncInProgress and bandDetectionEnabled unchanged.
        deviceInfo = null;
        lastSyncResult = null;
        lastResetResult = null;
        syncProgress = 0;
        syncStartMillis = 0;
        lastSyncStartTime = 0;
        lastSyncEndTime = 0;
    }

    protected void notifyPendingSyncResults()
    {
        // Replays the cached callbacks on a new thread so listeners receive the device info, then
        // the stored sync or reset result, or else the current progress, in that order.
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                if ( deviceInfo != null )
                {
                    syncConnectedDeviceInfo( deviceInfo );
                }
                if ( lastSyncResult != null )
                {
                    // syncCompleted and syncBandResetCompleted release the wake lock through
                    // onSyncStopped, so one is acquired before each replay to keep acquire and
                    // release paired.
                    BandManager.getInstance().acquireWakeLock();
                    syncCompleted( lastSyncResult, lastSyncStartTime, lastSyncEndTime );
                }
                if ( lastResetResult != null )
                {
                    BandManager.getInstance().acquireWakeLock();
                    syncBandResetCompleted( lastResetResult );
                }

                // Progress is replayed only while no result is stored, so a finished sync is not
                // reported as still running.
                if ( lastSyncResult == null && lastResetResult == null && syncProgress > 0 )
                {
                    syncProgressAsFloat( syncProgress );
                }
            }
        } ).start();
    }

    /**
     * ABBandEventListener
     */
    @Override
    public void bandEvent( ABBandEvent bandEvent )
    {
        // This first switch handles events that need no JBand. Every event then goes through
        // logging and the battery branch, and finally is mapped to a BandManager event and
        // dispatched.
        switch (bandEvent.event)
        {
            case ABDF_PAIRING_FAILED:
            {
                // The library fail code is converted and stored under the current band type. A
                // could-not-pair system event is saved only when the finder is no longer in the
                // READY state.
                ABDefs.ABPairFailCode failCode = (ABDefs.ABPairFailCode)(bandEvent.param1);
                BandManager.getInstance().pairFailures.put(bandType, BandManager.PairFailureCode.fromLibraryCode(failCode));

                if (ABWirelessDeviceFinder.getWirelessDeviceFinder().getDeviceFinderState() != ABDefs.ABDeviceFinderState.READY)
                {
                    SystemEvent.bandCouldNotPairEvent().save();
                }
                break;
            }

            case START_RECORDING_RESULT:
            {
                ABDefs.ABResult result = (ABDefs.ABResult)(bandEvent.param1);
                ABDefs.ABRecordingType recordingType = (ABDefs.ABRecordingType)(bandEvent.param2);
                JBLog.debugToLogcat(TAG, "bandEvent > ABResult: " + result + " | ABRecordingType: " + recordingType);
                break;
            }
        }

        // Logging and battery snapshots have their own try, so a failure here still lets the
        // dispatch below run.
        try {
            Utils.logBandEvent(bandEvent);
            if (bandEvent.event == ABDefs.ABBandEventCode.BATTERY_STATE) {
                ABDefs.ABBatteryState state = (ABDefs.ABBatteryState)bandEvent.param1;
                if (state != null) {
                    String bid = bandEvent.device.serialNumber();
                    SystemEvent getBandBatteryStateChangedEvent = SystemEvent.getBandBatteryStateChangedEvent(state, bid);
                    getBandBatteryStateChangedEvent.save();

                    // Current time in whole seconds, which is the form getLatestBatteryInfo takes;
                    // e.g. 1,234,567,890 ms gives 1,234,567.
                    long epoch = Calendar.getInstance().getTimeInMillis() / 1000L;
                    ABBatteryInfo info = BatteryChargeValue.getLatestBatteryInfo(bandEvent.device, (int)epoch);

                    SystemEvent.getBandBatterySnapshotEvent(info, bid).save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            // A JBand is built from the event's device and updated per event before
            // BandManager.onBandEvent receives it together with the mapped event.
            BandManager.BandEvent event = BandManager.BandEvent.fromBandEvent(bandEvent);
            JBand band = BandManager.createBandFromDevice(bandEvent.device);

            switch (bandEvent.event)
            {
                case ABDF_PAIRING_SUCCESSFUL:
                {
                    // A successful pairing resets the stored battery charge tracking.
                    BatteryChargeValue.getInstance().reset();
                    break;
                }

                case SYNC_PROGRESS:
                {
                    // The percent from the event is carried in band.distance, the same field
                    // syncProgressAsFloat fills.
                    int percent_progress = (Integer) bandEvent.param1;
                    band.distance = percent_progress;
                    break;
                }

                case BATTERY_STATE:
                case SYNC_END_OK:
                {
                    // Both a battery state change and a successful sync end refresh the stored
                    // battery level using the event's device and timestamp.
                    BatteryChargeValue.getInstance().updateBatteryLevel(bandEvent.device, bandEvent.timestamp);
                    break;
                }

                case LIVE_STEP_DATA:
                {
                    ABDefs.ABLiveStepData liveStepData = (ABDefs.ABLiveStepData) bandEvent.param1;
                    band.liveStep = new JBand.LiveStep(liveStepData);
                    break;
                }

                case BAND_FATAL_FAULT:
                {
                    // The event's integer parameter is carried in band.lastHeartRate.
                    int val = (Integer) bandEvent.param1;
                    band.lastHeartRate = val;
                    break;
                }

                case RECORDING_START_SEEN_BY_BAND:
                {
                    // A start request goes to BandEventRequest only when the band's recording
                    // state changes, so a repeated start for the same type sends one request.
                    // Other recording types leave the state unchanged.
                    ABDefs.ABRecordingType recordingType = (ABDefs.ABRecordingType) bandEvent.param1;

                    switch (recordingType)
                    {
                        case SLEEP:
                        {
                            if (band.recordingState != JBand.RecordingState.SLEEP)
                            {
                                band.recordingState = JBand.RecordingState.SLEEP;
                                BandEventRequest.startBandRecording(bandEvent);
                            }
                            break;
                        }

                        case WORKOUT:
                        {
                            if (band.recordingState != JBand.RecordingState.WORKOUT)
                            {
                                band.recordingState = JBand.RecordingState.WORKOUT;
                                BandEventRequest.startBandRecording(bandEvent);
                            }
                            break;
                        }
                    }

                    break;
                }

                case RECORDING_STOP_SEEN_BY_BAND:
                {
                    // Only a transition out of SLEEP or WORKOUT sends the stop request.
                    if (band.recordingState != JBand.RecordingState.IDLE)
                    {
                        band.recordingState = JBand.RecordingState.IDLE;
                        BandEventRequest.stopBandRecording(bandEvent);
                    }
                    break;
                }

                case FIRMWARE_DOWNLOAD_PROGRESS:
                {
                    int progress = (Integer)bandEvent.param1;
                    band.firmwareStageProgress = progress;
                    break;
                }

                case FIRMWARE_DOWNLOAD_FAIL:
                {
                    // The analytics call receives the progress reached before the failure;
                    // progress is then reset to 0.
                    AnalyticsEvent.didFailFirmwareTransfer("band_event", -1, (int)band.firmwareStageProgress);
                    band.firmwareStageProgress = 0;
                    break;
                }

                case FIRMWARE_DOWNLOAD_COMPLETE:
                {
                    // Once staging completes, the update check runs against WhatsNew, and a
                    // MANDATORY status makes the band cancel the update.
                    band.firmwareStageProgress = 100;
                    AnalyticsEvent.didCompleteFirmwareStaging();

                    WhatsNew whatsNew = WhatsNew.getWhatsNew();
                    FirmwareUpdater updater = FirmwareUpdater.getInstance();
                    JBand.NewFirmwareStatus newFirmwareStatus = updater.checkForFirmwareUpdates(whatsNew, band);

                    if (newFirmwareStatus == JBand.NewFirmwareStatus.MANDATORY)
                    {
                        band.cancelUpdate();
                    }

                    break;
                }
            }

            // Dispatch runs for every event, including events with no case above.
            BandManager.getInstance().onBandEvent(event, band);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * ABSynchronizerListener
     */
    @Override
    public void syncProgressAsFloat( double percentDone )
    {

        JBLog.debug( TAG, "syncProgressAsFloat >> Band Sync Progress " + percentDone );

        try
        {
            // Progress is stored first so notifyPendingSyncResults can replay it. The event is
            // dispatched even when no band can be built from deviceInfo.
            this.syncProgress = percentDone;

            JBand band = BandManager.createBandFromDeviceInfo(deviceInfo);
            if (band != null)
            {
                band.distance = percentDone;
            }

            BandManager.getInstance().onBandEvent(BandManager.BandEvent.SYNC_PROGRESS, band);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public void syncConnectedDeviceInfo( ABDeviceInfo deviceInfo )
    {
        JBLog.debug( TAG, "syncConnectedDeviceInfo >>> " );

        // Stored before dispatch; doSync, the inaugural helpers and the later callbacks build
        // their JBand from this value.
        this.deviceInfo = deviceInfo;

        if ( deviceInfo != null )
        {
            int batteryPercent = deviceInfo.getBatteryChargePercent();
            JBLog.debug( TAG, "syncConnectedDeviceInfo >>> Battery = " + batteryPercent + "%" );
            JBLog.debugToLogcat( TAG, "syncConnectedDeviceInfo >>> BID = " + deviceInfo.getSerialNumber() );
        }

        try
        {
            JBand band = BandManager.createBandFromDeviceInfo( this.deviceInfo );
            BandManager.getInstance().onBandEvent( BandManager.BandEvent.DEVICE_INFO, band );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }


    }

    @Override
    public void syncCompleted( ABDefs.ABResult result )
    {
        JBLog.debug( TAG, "syncCompleted >>> Result = " + result.name() );

        // The one-argument form passes 0 for both times.
        syncCompleted( result, 0, 0 );
    }

    @Override
    public void syncCompleted( ABDefs.ABResult result, int startTime, int endTime )
    {
        boolean audioOverridden = false;

        JBLog.debug(TAG, "syncCompleted >>> Result = " + result.name() + ", startTime " + startTime + ", endTime " + endTime);

        // On low audio or an unsupported device, turn the music stream up to its maximum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                (result == ABDefs.ABResult.LOW_AUDIO || result == ABDefs.ABResult.UNSUPPORTED_DEVICE)) {
            // Only on API 17 and later, and only for LOW_AUDIO or UNSUPPORTED_DEVICE: the music
            // stream is set to its maximum volume with the system volume UI shown, and the event
            // dispatched below becomes VOLUME_OVERRIDE instead of the one mapped from the result.
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

            // Done with overriding the audio
            audioOverridden = true;
        }

        try {
            synchronized (syncLock) {
                // Wakes cancelSyncAndWait. The waiting thread resumes only after this synchronized
                // block ends, by which time the result is stored and onSyncStopped has run.
                syncLock.notifyAll();

                lastSyncResult = result;

                JBand band = BandManager.createBandFromDeviceInfo(deviceInfo);
                if (band != null) {
                    // The band carries the sync start and end times in stepCounts[0] and
                    // stepCounts[1] and the library result code in lastHeartRate.
                    band.stepCounts[0] = startTime;
                    band.stepCounts[1] = endTime;
                    band.lastHeartRate = result.getResultCode();
                }

                BandManager.BandEvent bandEvent = audioOverridden ? BandManager.BandEvent.VOLUME_OVERRIDE : BandManager.BandEvent.fromResult(result);
                BandManager.getInstance().onBandEvent(bandEvent, band);

                onSyncStopped();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void syncBandResetCompleted( ABDefs.ABResult result )
    {
        JBLog.debug( TAG, "syncBandResetCompleted >>> " + result.name() );

        try
        {
            synchronized ( syncLock )
            {
                syncLock.notifyAll();

                lastResetResult = result;

                JBand band = BandManager.createBandFromDeviceInfo( deviceInfo );
                if ( band != null )
                {
                    band.lastHeartRate = result.getResultCode();
                }

                BandManager.BandEvent event = BandManager.BandEvent.RESET_OK;
                // Only ABResult.OK maps to RESET_OK; every other result maps to RESET_FAIL.
                if ( result != ABDefs.ABResult.OK )
                {
                    event = BandManager.BandEvent.RESET_FAIL;
                }

                BandManager.getInstance().onBandEvent( event, band );

                onSyncStopped();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void audioSessionInterrupt( int justInCaseICareCode )
    {
        JBLog.debug( TAG, "audioSessionInterrupt >>> " + justInCaseICareCode );

        try
        {
            JBand band = BandManager.createBandFromDeviceInfo( deviceInfo );
            if ( band != null )
            {
                // The interrupt code is carried in band.stepCount.
                band.stepCount = justInCaseICareCode;
            }

            BandManager.getInstance().onBandEvent( BandManager.BandEvent.AUDIO_SESSION_INTERRUPTED, band );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void maybeBandConnected()
    {
        JBLog.debug( TAG, "maybeBandConnected >>> " );

        try
        {
            synchronized ( syncLock )
            {
                // Wakes any thread waiting in cancelSyncAndWait so it checks the modem again.
                syncLock.notifyAll();

                if ( ABSynchronizer.getSynchronizer().isAudioModemInUse() )
                {
                    JBLog.debug( TAG, "maybeBandConnected >> Audio Modem IS in use" );
                }
                else
                {
                    JBLog.debug( TAG, "maybeBandConnected >> Audio Modem not in use" );
                    if ( !ABSynchronizer.getSynchronizer().isBandConnected() )
                    {
                        JBLog.debug( TAG, "maybeBandConnected >> Band is NOT connected" );
                    }
                    else
                    {
                        JBLog.debug( TAG, "maybeBandConnected >> Band is connected" );

                        // An automatic sync starts only while BandManager is importing records and
                        // the app is in the foreground. Unlike startSync, it skips the
                        // wired-headset check and calls doSync with syncLock already held.
                        if ( BandManager.getInstance().isImportingRecords() && ArmstrongApplication.getInstance().isForeground() )
                        {
                            JBLog.debug( TAG, "maybeBandConnected >> before doSync" );

                            this.doSync( false );
                        }

                        // MAYBE_CONNECTED is dispatched with a BandStub whenever the modem is free
                        // and a band is connected, whether or not a sync was started.
                        BandManager.getInstance().onBandEvent( BandManager.BandEvent.MAYBE_CONNECTED, new BandStub() );
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // /
    // / Band API methods
    // /
    // -------------------------------------------------------------------------

    public static String getModelName( String serial )
    {
        // Characters 13 and 14 of the serial are parsed as a hex byte; e.g. "13" gives 0x13 and
        // R.string.LP, while an unlisted code such as "1A" falls through to Mb. A serial shorter
        // than 15 characters throws StringIndexOutOfBoundsException, and non-hex text throws
        // NumberFormatException.
        Context c = ArmstrongApplication.getInstance().getBaseContext();

        String serialCode = serial.substring( 13, 15 );
        int modelCode = Integer.valueOf( serialCode, 16 );

        switch ( modelCode )
        {
            case 0x01:
            {
                return c.getString( R.string.LS );
            }
            case 0x02:
            {
                return c.getString( R.string.Ma );
            }
            case 0x03:
            {
                return c.getString( R.string.LN );
            }
            case 0x06:
            {
                return c.getString( R.string.LO );
            }
            case 0x09:
            {
                return c.getString( R.string.LX );
            }
            case 0x13:
            {
                return c.getString( R.string.LP );
            }
            case 0x16:
            {
                return c.getString( R.string.LY );
            }
            case 0x17:
            {
                return c.getString( R.string.LT );
            }
            case 0x19:
            {
                return c.getString( R.string.LZ );
            }
            case 0x26:
            {
                return c.getString( R.string.LV );
            }
            case 0x28:
            {
                return c.getString( R.string.LR );
            }
            case 0x50:
            {
                return c.getString( R.string.LU );
            }
            case 0x52:
            {
                return c.getString( R.string.LW );
            }
            case 0x53:
            {
                return c.getString( R.string.LQ );
            }

            default:
            {
                return c.getString( R.string.Mb );
            }
        }
    }

    /**
     * Same hex parse as getModelName, returning the raw code instead of a string.
     */
    protected static int parseModelCode( String serial )
    {
        String serialCode = serial.substring( 13, 15 );
        return Integer.valueOf( serialCode, 16 );
    }

    public static String getColorName( String serial )
    {
        Context c = ArmstrongApplication.getInstance().getBaseContext();

        // Parses one hex character at index 12; e.g. "C" gives 0x0C and R.string.Md, while any
        // digit 0 to 9 falls through to Mf.
        String serialCode = serial.substring( 12, 13 );
        int colorCode = Integer.valueOf( serialCode, 16 );

        switch ( colorCode )
        {
            case 0x0A:
            {
                return c.getString( R.string.Mh );
            }
            case 0x0B:
            {
                return c.getString( R.string.Me );
            }
            case 0x0C:
            {
                return c.getString( R.string.Md );
            }
            case 0x0D:
            {
                return c.getString( R.string.Mc );
            }
            case 0x0E:
            {
                return c.getString( R.string.Mg );
            }

            default:
            {
                return c.getString( R.string.Mf );
            }
        }
    }

    /**
     * Stop or continue once inaugural sync is completed
     * 
     * @param stop
     */
    protected void setInauguralSyncStopped( boolean stop )
    {
        // Does nothing without device info, e.g. after resetState.
        if ( deviceInfo != null )
        {
            deviceInfo.setInauguralStopSync( stop );
        }
    }

    protected boolean isInauguralDevice()
    {
        // Returns false, and getTotalDevicesInDatabase returns 0, while no device info is held.
        return ( deviceInfo != null ) ? deviceInfo.isInaugural() : false;
    }

    protected int getTotalDevicesInDatabase()
    {
        return ( deviceInfo != null ) ? deviceInfo.getTotalDevicesInDatabase() : 0;
    }

    /**
     * Shows the prompt only while it has not yet led to the settings page, only when state is not
     * 0, -2 or -16, and only when some activity resolves the settings intent. Returns true exactly
     * when the dialog was posted to the UI thread.
     */
    public static boolean promptSoundEnhancerSettings( int state, Activity c )
    {
        boolean enhancerNotPresent = false;
        if ( !htcSettingShown && ( state != 0 && state != -2 && state != -16 ) )
        {
            final Activity c_ = c;
            final Intent intent = new Intent( "com.htc.HtcSoundEnhancerSetting.ShowSettingPage" );
            if ( !c_.getPackageManager().queryIntentActivities( intent, 0 ).isEmpty() )
            {
                c_.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new MaterialAlertDialogBuilder( c_ ).setMessage( c_.getString( R.string.u ) )
                                .setTitle( c_.getString( R.string.t ) ).setCancelable( false )
                                .setNegativeButton( android.R.string.cancel, null )
                                .setPositiveButton( R.string.v, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which )
                                    {
                                        dialog.dismiss();
                                        try
                                        {
                                            c_.startActivity( intent );
                                            // Set only after the activity has started, so
                                            // cancelling the dialog or a failed start leaves the
                                            // prompt eligible on the next call.
                                            htcSettingShown = true;
                                        }
                                        catch ( ActivityNotFoundException e )
                                        {
                                            JBLog.error( TAG, e.getMessage() );
                                        }
                                    }
                                } ).show();
                    }
                } );

                enhancerNotPresent = true;
            }
        }
        return enhancerNotPresent;
    }

    private static boolean isAutoBandDetectionEnabled()
    {
        boolean enabled = false;
        // With this one-entry list, the result is false when the upper-cased Build.MODEL contains
        // that entry and true otherwise.
        String[] phonesToAvoid = { "SGH-I717" };

        String phone = Build.MODEL.toUpperCase();

        for ( int i = 0; i < phonesToAvoid.length; i++ )
        {
            if ( phone.contains( phonesToAvoid[i] ) )
            {
                enabled = false;
                JBLog.debug( TAG, "AutoBand Detection disabled for : " + phone );
                break;
            }

            JBLog.debug( TAG, "AutoBand Detection enabled for : " + phone );
            enabled = true;
        }

        return enabled;
    }

    static void saveLocalMove( Workout workout )
    {
        // Handles only move_local workouts. With no move for that date, the workout is saved again
        // as a move under a fresh local xid, and its type and xid are then restored on the
        // caller's object; otherwise it is merged into the existing move. Score.addMove runs in
        // both cases.
        if ( workout.type.equals( "move_local" ) )
        {
            Workout move = Workout.getMoveForDate( workout.date );

            if ( move == null )
            {
                String xid = workout.xid;
                String type = workout.type;
                workout.type = "move";
                workout.setLocalXid();
                workout.save();
                workout.type = type;
                workout.xid = xid;
            }
            else
            {
                move.addMove( workout );
                move.save();
            }
            Score.addMove( workout );
        }
    }

    private void loadBackgroundWorkouts( BandManager.OnBandEventsImportListener onEventsImportedListener )
    {
        // Returns early without a current band. The import window starts 2 days back, or at the
        // last stored move sync when there is one, or 90 days back while BandManager reports a
        // sync in progress.
        User.getCurrent();
        JBand pottier = BandManager.getInstance().getCurrentBand();
        if ( pottier == null )
        {
            return;
        }
        SQLiteDatabase database = ArmstrongProvider.getDatabase();

        String bid = pottier.getBid();
        ABDatabase db = ABDatabase.database();
        Calendar localCurrentDate = new GregorianCalendar();
        // Local UTC offset in milliseconds, e.g. 7,200,000 at UTC+2; a positive offset moves the
        // first imported day one day earlier below.
        int offset = TimeZone.getDefault().getOffset( localCurrentDate.getTimeInMillis() );

        JBLog.info( TAG, "loadBackgroundWorkout >>> UTC offset > " + offset );

        // day being imported, advanced from the start date up to today
        Calendar calendar = new GregorianCalendar();

        long currentDate = System.currentTimeMillis() / 1000;
        int default_limit_days = 2; // days
        int default_limit_seconds = default_limit_days * 24 * 60 * 60; // seconds
        long startDate = currentDate - default_limit_seconds;
        long lastSyncData = 0;

        if ( !BandManager.getInstance().isSyncInProgress() )
        {

            lastSyncData = BandTimestamp.getLastMoveSync( bid );

            if ( lastSyncData != 0 )
            {
                startDate = lastSyncData;
                JBLog.debug( TAG, "loadBackgroundWorkouts >>> Found a workout for relative sync" );
            }
            else
            {
                JBLog.debug( TAG, "loadBackgroundWorkouts >>> No workout found for relative sync" );
            }
        }
        else
        {
            JBLog.debug( TAG, "loadBackgroundWorkouts >>> Needs full resync" );

            int days_limit = 90; // Refreshing at max 90 days of data
            startDate = ( System.currentTimeMillis() / 1000 ) - ( days_limit * 24 * 60 * 60 );
        }

        // daysBack scales the progress fraction; e.g. with 3 days, successive passes report 66,
        // 77, 88 and 99.
        calendar.setTimeInMillis( startDate * 1000 );
        int daysBack = Utils.getDaysSince( startDate * 1000 );
        calendar.add( Calendar.DAY_OF_MONTH, offset > 0 ? -1 : 0 );

        int importCount = 0;
        JBLog.info( TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
        JBLog.debugToLogcat( TAG, "loadBackgroundWorkouts >>> BID = " + bid );
        JBLog.info( TAG, "loadBackgroundWorkout >>> startDate = " + Utils.formatTimestamp( startDate * 1000 ) );

        // import up to the end of today
        localCurrentDate.add( Calendar.MILLISECOND, offset < 0 ? -offset : offset );
        // The end bound was moved later by the absolute offset and is then set to 23:59:59.999, so
        // the loop runs through the whole of that final date.
        localCurrentDate.set( Calendar.HOUR_OF_DAY, 23 );
        localCurrentDate.set( Calendar.MINUTE, 59 );
        localCurrentDate.set( Calendar.SECOND, 59 );
        localCurrentDate.set( Calendar.MILLISECOND, 999 );

        double parseTime = 0;

        // Each pass reads one calendar day's UTC summary, turns its 60-second slots into a
        // background workout, stores it, and advances one day.
        while ( calendar.getTimeInMillis() <= localCurrentDate.getTimeInMillis() )
        {
            if ( onEventsImportedListener != null )
            {
                onEventsImportedListener.onImportProgress( 66 + ( (float) importCount / daysBack ) * 33 );

                importCount++;
            }

            if ( DateUtils.isToday( calendar.getTimeInMillis() ) )
            {
                JBLog.info( TAG, "loadBackgroundWorkout >>> Today " );
            }

            int year = calendar.get( Calendar.YEAR );
            int month = calendar.get( Calendar.MONTH ) + 1;
            int day = calendar.get( Calendar.DAY_OF_MONTH );
            JBLog.info( TAG, String.format( "loadBackgroundWorkout >>> YearMonthDay > %d-%d-%d", year, month, day ) );
            ABActivitySummary summary = db.activitySummaryForYearMonthDay( year, month, day, ABDefs.ABTimeMode.UTC );
            if ( summary == null )
            {
                JBLog.debug( TAG, "loadBackgroundWorkout >>> Summary is null" );
            }
            else
            {

                long startTime = System.nanoTime();
                ABActivitySlotSummary slotSummary = null;
                // An AssertionError from the library is caught and leaves slotSummary null, so the
                // day is logged as missed and the import continues.
                try
                {
                    slotSummary = summary.slotSummaryUsingSecondsPerSlot( 60 );
                }
                catch ( AssertionError error )
                {
                    error.printStackTrace();
                }
                long endTime = System.nanoTime();
                long duration = ( endTime - startTime ) / 1000000; // milliseconds

                // Accumulates the milliseconds spent building slot summaries for the final log
                // line.
                parseTime += duration;

                if ( slotSummary == null )
                {
                    JBLog.warn( TAG, "loadBackgroundWorkout >>> No activity slot for summary: "
                            + Utils.formatTimestampSeconds( summary.startDateGMT() ) + " to "
                            + Utils.formatTimestampSeconds( summary.endDateGMT() ) );
                    JBLog.error( TAG, "loadBackgroundWorkout >>> Missed " + summary.totalSteps() + " steps" );

                }
                else
                {
                    Workout workout = createBgWorkoutFromSummary( slotSummary, startDate );
                    if ( workout != null )
                    {
                        // A wearable-type band gets the Pottier code in bandType, any other band
                        // the Armstrong code; band_type below separately takes the band's own type
                        // code.
                        if ( pottier.isWearableType() )
                        {
                            workout.bandType = BandManager.BandType.Pottier.getCode();
                        }
                        else
                        {
                            workout.bandType = BandManager.BandType.Armstrong.getCode();
                        }
                        workout.date = UserEventsSync.getDateForTime( workout.time_created );
                        JBLog.debug( TAG, "loadBackgroundWorkout >>> WORKOUT DATE :" + workout.date );
                        JBLog.debug( TAG, "loadBackgroundWorkout >>> bandTimeZone :" + summary.bandTimeZone() );
                        workout.details.tz = Utils.formatGmtOffset( summary.bandTimeZone() );
                        workout.bid = pottier.getBid();
                        workout.band_type = pottier.getBandType().getCode();
                        workout.battery = pottier.getBattery();
                        workout.resolution = 60;
                        workout.type = "move_local";
                        workout.sync_state = 4;
                        JBLog.debug( TAG, "loadBackgroundWorkout >>> Steps before saving :" + workout.details.steps );
                        // A failed insert skips the ticks, the move merge, the snapshot and the
                        // timestamp update for that day.
                        if ( !Workout.builder.insert( database, workout ) )
                        {
                            JBLog.error( TAG, "loadBackgroundWorkout >>> Failed to insert workout in database" );
                        }
                        else
                        {
                            WorkoutTick.builder.insertBulk( database, workout.band_ticks );

                            saveLocalMove( workout );

                            Workout.createSnapshotForWorkout( workout );

                            JBLog.debug( TAG, "loadBackgroundWorkout >>> steps:" + workout.details.steps );
                            JBLog.debug( TAG, "loadBackgroundWorkout >>> tz:" + workout.details.tz );
                            JBLog.debug( TAG, "loadBackgroundWorkout >>> details_time:" + workout.details.time );
                            JBLog.debug( TAG, "loadBackgroundWorkout >>> time_created:" + workout.time_created );
                            JBLog.debug( TAG, "loadBackgroundWorkout >>> time_completed:" + workout.time_completed );

                            BandTimestamp.setLastBandEvent( workout );
                        }
                    }
                }

            }

            calendar.add( Calendar.DAY_OF_MONTH, 1 );

        }

        JBLog.info( TAG, "loadBackgroundWorkout >>> Total load time: " + parseTime + " milliseconds" );
    }

    /**
     * Uses the same window rules as loadBackgroundWorkouts, but with the last workout sync
     * timestamp. Recordings are walked from the highest index down, and the walk stops at the
     * first one that starts at or before the window start, which relies on higher indexes being
     * newer.
     */
    public void loadWorkouts( BandManager.OnBandEventsImportListener onEventsImportedListener )
    {
        JBand pottier = BandManager.getInstance().getCurrentBand();
        if ( pottier == null )
        {
            return;
        }
        SQLiteDatabase database = ArmstrongProvider.getDatabase();
        ABDatabase db = ABDatabase.database();
        // The user xid is read once and stamped on every imported workout.
        String xid = User.getCurrent().xid;

        String bid = pottier.getBid();
        long startDate = ( System.currentTimeMillis() / 1000 ) - 2 * 24 * 60 * 60; // 2 days back

        if ( !BandManager.getInstance().isSyncInProgress() )
        {
            long lastSyncData = BandTimestamp.getLastWorkoutSync( bid );
            if ( lastSyncData != 0 )
            {
                startDate = lastSyncData;
            }
        }
        else
        {
            JBLog.debug( TAG, "loadWorkouts >>> Needs full resync" );
            int days_limit = 90;
            startDate = ( System.currentTimeMillis() / 1000 ) - ( days_limit * 24 * 60 * 60 );
        }

        int daysBack = Utils.getDaysSince( startDate * 1000 );

        JBLog.info( TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
        JBLog.debugToLogcat( TAG, "loadWorkouts >>> BID = " + bid );
        JBLog.info( TAG, "loadWorkouts >>> " + daysBack + " day(s) back." );
        JBLog.info( TAG, "loadWorkouts >>> " + Utils.formatTimestamp( startDate * 1000 ) );
        // fetch workout recordings, most recent first
        int recordCount = db.workoutRecordingCount();
        if ( recordCount == 0 )
        {
            JBLog.info( TAG, "loadWorkouts >>> Recording count is 0" );
        }
        else
        {
            JBLog.debug( TAG, "loadWorkouts >>> Recording count is " + recordCount );
        }
        // Progress fills 0 to 33; e.g. with 4 recordings, indexes 3 down to 0 report 8.25, 16.5,
        // 24.75 and 33.
        for ( int index = recordCount - 1; index >= 0; index-- )
        {
            ABWorkoutRecording record = db.workoutRecordingForIndex( index );

            if ( onEventsImportedListener != null )
            {
                onEventsImportedListener.onImportProgress( ( (float) ( recordCount - index ) / (float) recordCount ) * 33 );
            }

            // Null, in-progress and other-band recordings are skipped without ending the walk.
            if ( record == null )
            {
                JBLog.info( TAG, "loadWorkouts >>> No record for index " + index );
            }
            else if ( record.inProgress() )
            {
                JBLog.info( TAG, "loadWorkouts >>> ignoring inprogress workout" );
            }
            else if ( !record.device().serialNumber().equals( bid ) )
            {
                JBLog.info( TAG, "loadWorkouts >>> Recording is not from current band." );
            }
            else
            {
                if ( record.startDateGMT() <= startDate )
                {
                    JBLog.warn( TAG, "loadWorkouts >>> Record time "
                            + Utils.formatTimestampSeconds( record.startDateGMT() ) + " occured before start time" );
                    break;
                }

                Workout workout = createWorkoutFromRecording( record, startDate );
                if ( workout != null )
                {
                    workout.date = UserEventsSync.getDateForTime( workout.time_created );
                    JBLog.debug( TAG, "loadWorkout >>> WORKOUT DATE :" + workout.date );
                    workout.details.tz = Utils.formatGmtOffset( record.bandTimeZone() );
                    workout.user_xid = xid;

                    workout.bid = pottier.getBid();
                    workout.band_type = pottier.getBandType().getCode();
                    workout.battery = pottier.getBattery();
                    workout.type = "workout";
                    workout.sync_state = 4;
                    // User, band, battery and type are set on the workout before insert. A failed
                    // insert leaves out the ticks, score, snapshot and timestamp for that
                    // recording.
                    if ( !Workout.builder.insert( database, workout ) )
                    {
                        JBLog.error( TAG, "loadWorkouts >>> Failed to insert workout in database" );
                    }
                    else
                    {

                        // After a successful insert, each tick gets the workout's xid, band id and
                        // user xid, replacing the user's bid that createWorkoutTick set, before
                        // the ticks are bulk-inserted.
                        for ( WorkoutTick tick : workout.band_ticks )
                        {
                            tick.event_xid = workout.xid;
                            tick.bid = workout.bid;
                            tick.user_xid = workout.user_xid;
                        }

                        WorkoutTick.builder.insertBulk( database, workout.band_ticks );

                        Score.updateScoreForWorkout( workout );

                        Workout.createSnapshotForWorkout( workout );

                        JBLog.info( TAG, workout.details.tz );

                        BandTimestamp.setLastBandEvent( workout );
                    }
                }
            }
        }
    }

    /**
     * Uses the same window rules with the last sleep sync timestamp and reports progress from 33
     * to 66. Recordings include naps and are walked from the highest index down, stopping at the
     * first one that starts at or before the window.
     */
    public void loadSleepSessions( BandManager.OnBandEventsImportListener onEventsImportedListener )
    {
        JBand pottier = BandManager.getInstance().getCurrentBand();
        if ( pottier == null )
        {
            return;
        }
        SQLiteDatabase database = ArmstrongProvider.getDatabase();
        ABDatabase db = ABDatabase.database();
        User user = User.getCurrent();

        String bid = pottier.getBid();

        long remoteCurrentTime = System.currentTimeMillis() / 1000;

        int default_limit_days = 2; // days
        int default_limit_seconds = default_limit_days * 24 * 60 * 60; // seconds
        long startDate = remoteCurrentTime - default_limit_seconds;
        long lastSyncData = 0;

        if ( !BandManager.getInstance().isSyncInProgress() )
        {
            lastSyncData = BandTimestamp.getLastSleepSync( bid );
            if ( lastSyncData != 0 )
            {
                startDate = lastSyncData;
            }
        }
        else
        {
            JBLog.debug( TAG, "loadSleepSession >>> Needs full resync" );
            int days_limit = 90;
            startDate = ( System.currentTimeMillis() / 1000 ) - ( days_limit * 24 * 60 * 60 );
        }

        JBLog.info( TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
        JBLog.debugToLogcat( TAG, "loadSleepSession >>> BID = " + bid );
        JBLog.info( TAG, "loadSleepSession >>> " + Utils.formatTimestamp( startDate * 1000 ) );

        int recordCount = db.sleepRecordingCountIncludeNaps( ABDefs.ABNapInclusionType.YES );
        if ( recordCount == 0 )
        {
            JBLog.info( TAG, "loadSleepSessions >>> Recording count is 0" );
        }
        else
        {
            JBLog.debug( TAG, "loadSleepSessions >>> Recording count is " + recordCount );
        }
        for ( int index = recordCount - 1; index >= 0; index-- )
        {

            if ( onEventsImportedListener != null )
            {
                onEventsImportedListener.onImportProgress( 33 + ( ( recordCount - index ) / (float) recordCount ) * 33 );
            }

            ABSleepRecording record = db.sleepRecordingForIndexIncludeNaps( index, ABDefs.ABNapInclusionType.YES );
            if ( record == null )
            {
                JBLog.info( TAG, "loadSleepSessions >>> No record for index " + index );
            }
            else if ( !record.device().serialNumber().equals( bid ) )
            {
                JBLog.info( TAG, "loadSleepSessions >>> Recording is not from current band." );
            }
            else if ( record.inProgress() )
            {
                JBLog.info( TAG, "loadSleepSessions >>> Ignoring inprogress sleep session" );
            }
            else
            {
                // Compared in whole minutes, so a recording in the same minute as the window start
                // also ends the walk; e.g. 1,000 s and 1,019 s both give minute 16.
                if ( record.startDateGMT() / 60 <= startDate / 60 )
                {
                    JBLog.warn( TAG, "loadSleepSessions >>> Sleep session occured before start time : " + record.startDateGMT() );
                    break;
                }

                // Recordings shorter than 900 seconds are skipped unless they are full power naps.
                // This uses continue rather than break, so older recordings are still examined.
                if ( record.durationSecs() < 900 && !record.isFullpowerNap() )
                {
                    JBLog.warn( TAG, "loadSleepSessions >>> SleepSession duration less than %d, rejecting",
                            900 );
                    continue;
                }

                // A null conversion, for example a recording with no light or deep sleep, skips
                // that recording.
                SleepSession sleepSession = createSleepSessionFromRecording( record, startDate );
                if ( sleepSession != null )
                {
                    // The date comes from the completion time, unlike imported workouts and
                    // recovered sessions, which use time_created.
                    sleepSession.date = UserEventsSync.getDateForTime( sleepSession.time_completed );

                    sleepSession.setLocalXid();
                    sleepSession.type = "sleep";
                    sleepSession.details.tz = Utils.formatGmtOffset( record.bandTimeZone() );

                    sleepSession.user_xid = user.xid;
                    sleepSession.bid = pottier.getBid();
                    sleepSession.band_type = pottier.getBandType().getCode();
                    sleepSession.battery = pottier.getBattery();
                    sleepSession.sync_state = 4;
                    for ( SleepTick tick : sleepSession.sleep_ticks )
                    {
                        tick.event_xid = sleepSession.xid;
                        tick.bid = sleepSession.bid;
                        tick.user_xid = sleepSession.user_xid;
                    }

                    // Ticks are inserted, and the score and timestamp updated, only after the
                    // session row saves.
                    if ( !sleepSession.save() )
                    {
                        JBLog.error( TAG, "loadSleepSessions >>> Failed to insert sleep session in database" );
                    }
                    else
                    {
                        SleepTick.builder.insertBulk( database, sleepSession.sleep_ticks );

                        Score.updateScoreForSleepSession( sleepSession );

                        JBLog.info( TAG, Utils.formatTimestamp( sleepSession.time_created * 1000 ) );
                        JBLog.info( TAG, sleepSession.details.tz );

                        BandTimestamp.setLastBandEvent( sleepSession );
                    }
                }
            }
        }
    }

    /**
     * Builds a background workout from the slots after startDate that have steps. Returns null
     * when the slot array is missing or no slot qualifies. createWorkoutTick adds up the totals;
     * start and end are the first and last qualifying slot times in array order.
     */
    private Workout createBgWorkoutFromSummary( ABActivitySlotSummary slotSummary, long startDate )
    {

        ABActivitySlot slots[] = slotSummary.activitySlotArray();
        if ( slots == null )
        {
            JBLog.debug( TAG, "createBgWorkoutFromSummary >>> No activity slots" );
            return null;
        }

        Workout workout = new Workout();
        workout.setLocalXid();
        workout.setUser( User.getCurrent() );
        workout.background = true;
        long startTime = 0;
        long endTime = 0;

        List<WorkoutTick> activitySlots = new ArrayList<WorkoutTick>();

        for ( ABActivitySlot slot : slots )
        {
            int slotUnixTimeGMTSecs = slot.timeGMTSecs();
            // only slots after the start date that have steps
            if ( slotUnixTimeGMTSecs > startDate && slot.steps() != 0 )
            {
                WorkoutTick workoutTick = createWorkoutTick( slot, true, workout );

                // Minute within the hour from integer seconds; e.g. 3,599 s gives 59 minutes and
                // 59 % 60 = 59, so that tick's calories are set to 0 while its steps stay.
                double unixTimeMins = slotUnixTimeGMTSecs / 60;

                int mins = (int) ( unixTimeMins % 60 );
                if ( mins == 59 )
                {
                    JBLog.warn( TAG,
                            String.format( "throwing out %f BMR calories at %s", slot.kiloCalories(),
                                    Utils.formatTimestampSeconds( slotUnixTimeGMTSecs ) ) );
                    workoutTick.calories = 0;
                }
                activitySlots.add( workoutTick );
                if ( startTime == 0 )
                {
                    startTime = slotUnixTimeGMTSecs;
                }
                endTime = slotUnixTimeGMTSecs;
            }
        }
        if ( activitySlots.size() == 0 )
        {
            return null;
        }

        workout.band_ticks = activitySlots.toArray( new WorkoutTick[activitySlots.size()] );
        workout.time_created = startTime;
        workout.time_completed = endTime;
        // createWorkoutTick summed slot distances in meters into details.km, so this division
        // gives kilometres; e.g. 2,500 m becomes 2.5.
        workout.details.time = workout.time_completed - workout.time_created;
        workout.details.km = workout.details.km / 1000;

        JBLog.debug( TAG, "createBgWorkoutFromSummary >>> New background workout found" + " starting at "
                + Utils.formatTimestamp( startTime * 1000 ) + " and ending at "
                + Utils.formatTimestamp( endTime * 1000 ) + " > " + workout.details.steps + " steps" );
        return workout;
    }

    /**
     * Tries 10-second slots first and falls back to 60-second ones, recording the resolution used.
     * Only slots with nonzero steps, distance, calories or speed become ticks. Returns null when
     * neither summary nor a slot array is available.
     */
    private static Workout createWorkoutFromRecording( ABWorkoutRecording record, long startDate )
    {
        Workout workout = new Workout();
        float totalDistance = 0;
        workout.setLocalXid();
        workout.user_xid = User.getCurrent().xid;

        int resolution = 10;
        ABActivitySlotSummary slotSummary = record.activitySlotSummaryUsingSecondsPerSlot( resolution );
        if ( slotSummary == null )
        {
            slotSummary = record.activitySlotSummaryUsingSecondsPerSlot( 60 );
            resolution = 60;
        }
        if ( slotSummary == null )
        {
            JBLog.warn( TAG, "createWorkoutFromRecording >>> Workout has no activity slot" );
            return null;
        }

        List<WorkoutTick> activitySlots = new ArrayList<WorkoutTick>();

        ABActivitySlot slots[] = slotSummary.activitySlotArray();
        if ( slots == null )
        {
            JBLog.warn( TAG, "createWorkoutFromRecording >>> Slots array is null" );
            return null;
        }
        for ( ABActivitySlot slot : slots )
        {
            // skip slots without any activity
            if ( slot.steps() != 0 || slot.distanceMeters() != 0 || slot.kiloCalories() != 0
                    || slot.speedMetersSecond() != 0 )
            {
                totalDistance += slot.distanceMeters();

                WorkoutTick workoutTick = createWorkoutTick( slot, false, workout );
                activitySlots.add( workoutTick );
            }
        }
        workout.band_ticks = activitySlots.toArray( new WorkoutTick[activitySlots.size()] );
        workout.time_created = record.startDateGMT();
        workout.time_completed = record.endDateGMT();
        workout.details.time = workout.time_completed - workout.time_created;
        workout.resolution = resolution;

        // Replaces the meter total that createWorkoutTick accumulated with a kilometre value; e.g.
        // 1,200 m gives 1.2.
        workout.details.km = totalDistance / 1000;

        JBLog.debug( TAG, "createWorkoutFromRecording >>> New workout found" + " starting at "
                + Utils.formatTimestamp( workout.time_created * 1000 ) + " and ending at "
                + Utils.formatTimestamp( workout.time_completed * 1000 ) + " > " + workout.details.steps + " steps" );

        return workout;
    }

    /**
     * Copies one slot into a tick linked to the workout's xid and user, using the bid of the
     * workout's user. As a side effect it adds the tick's distance, calories and steps to
     * workout.details, so callers must not add them again. Speed is truncated to an int.
     */
    private static WorkoutTick createWorkoutTick( ABActivitySlot slot, boolean is_background, Workout workout )
    {
        WorkoutTick workoutTick = new WorkoutTick();
        workoutTick.time_offset = slot.gmtOffsetToDeviceLocal();
        workoutTick.active_time = slot.activeTimeSecs();
        workoutTick.aerobic = slot.aerobic();
        workoutTick.calories = (float) slot.kiloCalories();
        workoutTick.distance = (float) slot.distanceMeters();
        workoutTick.speed = (int) slot.speedMetersSecond();
        workoutTick.steps = slot.steps();
        workoutTick.time = slot.timeGMTSecs();

        workoutTick.background = is_background;
        workoutTick.user_xid = workout.user_xid;
        workoutTick.event_xid = workout.xid;
        workoutTick.bid = workout.user().bid;

        JBLog.debug( TAG, "slot >>> time_offset:" + workoutTick.time_offset );
        JBLog.debug( TAG, "slot >>> time:" + workoutTick.time );

        JBLog.debug( TAG, "slot >>> steps:" + workoutTick.steps );

        workout.details.km += workoutTick.distance;
        workout.details.calories += workoutTick.calories;
        workout.details.steps += workoutTick.steps;
        return workoutTick;
    }

    /**
     * Returns null for a recording that starts before startDate, or when the 60-second summary has
     * no slots or no light or deep sleep. Otherwise it collapses each run of equal sleep codes
     * inside the recording bounds into one tick at the run's first slot.
     */
    private static SleepSession createSleepSessionFromRecording( ABSleepRecording record, long startDate )
    {
        JBLog.debug( TAG, "record's startDateGMT() = " + record.startDateGMT() + ", startDate = " + (int) startDate );
        if ( record.startDateGMT() < (int) startDate )
        {
            JBLog.warn( TAG,
                    "createSleepSessionFromRecording >>> Record time " + Utils.formatTimestamp( (long) record.startDateGMT() )
                            + " occured before start time" );
            return null;
        }

        ABSleepSlotSummary slotSummary = record.sleepSlotSummaryUsingSecondsPerSlot( 60 );
        if ( slotSummary == null
                || slotSummary.sleepSlotArray() == null
                || ( slotSummary.totalSleepSecsDeep() == 0 && slotSummary.totalSleepSecsLight() == 0 ) )
        {
            JBLog.warn( TAG,
                    "createSleepSessionFromRecording >>> Sleep has no activity slot or doesn't contain light or deep sleep transition" );
            return null;
        }

        List<SleepTick> ticks = new ArrayList<SleepTick>();
        List<ABSleepSlot> activityStrLst = new ArrayList<ABSleepSlot>();

        // init counters
        int totalDeepSecs = 0;
        int totalLightSecs = 0;
        int totalAwakeSecs = 0;

        ABSleepSlot slots[] = slotSummary.sleepSlotArray();

        int i = 0;

        while ( i < slots.length )
        {
            ABSleepSlot slot = slots[i];
            activityStrLst.clear();

            // Slots before the recording start are skipped one at a time; the first slot at or
            // after the recording end stops the walk.
            if ( slot.timeGMTSecs() < record.startDateGMT() )
            {
                JBLog.debug( TAG,
                        "createSleepSessionFromRecording >>> Sleep tick is before the start time of the sleepsession, rejecting" );

            }
            else if ( slot.timeGMTSecs() >= record.endDateGMT() )
            {
                JBLog.debug( TAG,
                        "createSleepSessionFromRecording >>> Sleep tick is after the end of sleepsession, ignoring and stop processing the ticks" );
                i++;
                break;
            }
            else
            {
                // add the first tick
                ABDefs.ABSleepType sleepType = slot.sleepType();
                if ( sleepType == ABDefs.ABSleepType.AWAKE )
                {
                    activityStrLst.add( slot );
                }
                SleepTick sleepTick = new SleepTick();
                sleepTick.depth = sleepType.getSleepCode();
                sleepTick.time = slot.timeGMTSecs();

                JBLog.info( TAG, "createSleepSessionFromRecording >>> SleepTick > depth = " + sleepTick.depth
                        + " > time = " + Utils.formatTimestampSeconds( slot.timeGMTSecs() ) );

                ticks.add( sleepTick );
                // find the index of the next sleep tick
                int nextTickIndex = i + 1;
                // Extends the run while the sleep code stays the same; e.g. LIGHT, LIGHT, DEEP,
                // AWAKE, AWAKE gives ticks at slots 0, 2 and 3, with 120 s light, 60 s deep and
                // 120 s awake.
                while ( nextTickIndex < slots.length )
                {
                    ABSleepSlot nextSlot = slots[nextTickIndex];
                    ABDefs.ABSleepType nextSleepType = nextSlot.sleepType();
                    if ( nextSleepType.getSleepCode() == sleepType.getSleepCode() )
                    {
                        if ( sleepType == ABDefs.ABSleepType.AWAKE )
                        {
                            activityStrLst.add( nextSlot );
                        }

                        nextTickIndex++;
                    }
                    else
                    {
                        // found a sleep transition
                        break;
                    }
                }

                // to get the total slots of transition of certain type
                int totalSlots = nextTickIndex - i;
                // update counter as per sleep type
                if ( sleepType == ABDefs.ABSleepType.AWAKE )
                {
                    totalAwakeSecs = totalAwakeSecs + ( totalSlots * 60 );
                }
                else if ( sleepType == ABDefs.ABSleepType.LIGHT )
                {
                    totalLightSecs = totalLightSecs + ( totalSlots * 60 );
                }
                else if ( sleepType == ABDefs.ABSleepType.DEEP )
                {
                    totalDeepSecs = totalDeepSecs + ( totalSlots * 60 );
                }

                // The totals above count 60 seconds per slot, matching the requested summary
                // resolution, and feed only the delta log lines; details use the library's own
                // totals. The walk resumes at the first slot of the next run.
                i = nextTickIndex;

                continue;
            }
            i++;
        }

        SleepSession session = new SleepSession();
        session.sleep_ticks = ticks.toArray( new SleepTick[ticks.size()] );

        session.time_created = record.startDateGMT();
        session.time_completed = record.endDateGMT();

        // setting smart alarm fire date if present
        int[] fireDates = record.smartAlarmFireDateArrayGMT();
        // Only the first smart alarm fire time is kept; 0 means none.
        if ( fireDates != null && fireDates.length > 0 )
        {
            session.details.smart_alarm_fire = record.smartAlarmFireDateArrayGMT()[0];
        }
        else
        {
            session.details.smart_alarm_fire = 0;
        }

        session.details.time_to_sleep = slotSummary.timeToSleepSecs();
        session.details.sound = slotSummary.totalSleepSecsDeep();
        session.details.light = slotSummary.totalSleepSecsLight();
        session.details.awake = slotSummary.totalSleepSecsAwake();

        session.details.nap = record.isFullpowerNap();

        session.details.quality = computeSleepQuality( record, slotSummary );
        session.details.mind = 0;
        session.details.awakenings = countAwakenings( slotSummary );
        // Duration is in seconds from the recording bounds; dbid links the session back to the
        // library recording.
        session.details.duration = (int) ( session.time_completed - session.time_created );
        session.dbid = record.dbid();

        JBLog.debug( TAG, "Awake >>> " + Utils.formatDuration( session.details.awake ) );
        JBLog.debug( TAG, "Light sleep >>> " + Utils.formatDuration( session.details.light ) );
        JBLog.debug( TAG, "Sound sleep >>> " + Utils.formatDuration( session.details.sound ) );

        JBLog.debug( TAG,
                String.format( "DEEP SLEEP DELTA: %d", totalDeepSecs - slotSummary.totalSleepSecsDeep() ) );
        JBLog.debug( TAG,
                String.format( "LIGHT SLEEP DELTA: %d", totalLightSecs - slotSummary.totalSleepSecsLight() ) );
        JBLog.debug( TAG,
                String.format( "AWAKE SLEEP DELTA: %d", totalAwakeSecs - slotSummary.totalSleepSecsAwake() ) );

        return session;
    }

    /**
     * Sums a weight for each deep or light slot, with higher weights for slots from 28,800 to
     * 64,800 seconds after the first slot, then multiplies by the slot length and caps at 100.
     * E.g. at 60 seconds per slot, one deep slot inside that span adds 0.0046667 × 60 = 0.28, and
     * 360 such slots give about 100.8, capped to 100.
     */
    private static int computeSleepQuality( ABSleepRecording record, ABSleepSlotSummary slotSummary )
    {

        Calendar date = Calendar.getInstance( new SimpleTimeZone( record.bandTimeZone() * 1000, "bandlocal" ) );
        date.setTimeInMillis( record.endDateGMT() * (long) 1000 );

        int hour = date.get( Calendar.HOUR_OF_DAY );

        if ( hour < 12 )
        {
            date.add( Calendar.SECOND, -60 * 60 * 12 );
        }

        date.set( Calendar.HOUR_OF_DAY, 12 );
        date.set( Calendar.MINUTE, 0 );
        date.set( Calendar.SECOND, 0 );

        int timeRandomness = 0;

        double duration = 0;
        double quality = 0;
        double epoch = slotSummary.secsPerArrayEntry();
        double slotTime = 0;

        ABSleepSlot[] activities = slotSummary.sleepSlotArray();
        for ( int i = 0; i < activities.length; i++ )
        {

            ABSleepSlot slot = activities[i];
            slotTime = 0.0F + timeRandomness;
            slotTime = slotTime + ( i * epoch );

            // slots between 8 and 18 hours from the start of the summary weigh more
            if ( slotTime >= 28800.0 && slotTime <= 64800.0 )
            {
                if ( slot.sleepType() == ABDefs.ABSleepType.DEEP )
                {
                    quality += 0.004666666666666667;
                }
                else if ( slot.sleepType() == ABDefs.ABSleepType.LIGHT )
                {
                    quality += 0.0023333333333333335;
                }

            }
            else
            {

                if ( slot.sleepType() == ABDefs.ABSleepType.DEEP )
                {
                    quality += 0.0038666666666666667;
                }
                else if ( slot.sleepType() == ABDefs.ABSleepType.LIGHT )
                {
                    quality += 0.0019333333333333333;
                }

            }

        }

        duration = quality * epoch;
        // The cast truncates, so 99.9 gives 99.
        int overallScore = (int) ( duration > 100 ? 100 : duration );

        return overallScore;
    }

    /**
     * Count number of sessions when sleeping user woke up
     */
    private static int countAwakenings( ABSleepSlotSummary slotSummary )
    {
        // Counts each run of AWAKE slots that starts between the first and last light-or-deep
        // slot; e.g. AWAKE, LIGHT, AWAKE, AWAKE, DEEP, AWAKE, LIGHT gives 2. With no light or deep
        // slot, both indexes stay 0 and the count is 0.
        int counter = 0;
        int firstSlotIndex = 0;
        int lastSlotIndex = 0;

        ABSleepSlot[] slots = slotSummary.sleepSlotArray();

        // first slot who is either light or deep
        for ( int i = 0; i < slots.length; i++ )
        {
            if ( slots[i].sleepType() == ABDefs.ABSleepType.DEEP || slots[i].sleepType() == ABDefs.ABSleepType.LIGHT )
            {
                firstSlotIndex = i;
                break;
            }
        }

        // last slot who is either light or deep
        for ( int i = slots.length - 1; i > 0; i-- )
        {
            // This backward search stops above index 0, so a light or deep slot only at index 0
            // leaves lastSlotIndex at 0.
            if ( slots[i].sleepType() == ABDefs.ABSleepType.DEEP || slots[i].sleepType() == ABDefs.ABSleepType.LIGHT )
            {
                lastSlotIndex = i;
                break;
            }
        }

        ABSleepSlot previousSlot = null;
        // The last index is excluded, but it holds a light or deep slot, so excluding it never
        // changes the count.
        for ( int i = firstSlotIndex; i < lastSlotIndex; i++ )
        {
            ABSleepSlot slot = slots[i];
            if ( slot.sleepType() == ABDefs.ABSleepType.AWAKE )
            {
                if ( previousSlot == null || previousSlot.sleepType() != ABDefs.ABSleepType.AWAKE )
                {
                    counter++;
                }
            }
            previousSlot = slot;
        }
        return counter;
    }

    /**
     * Push changes in user data to band
     * 
     * @param user
     */
    public static boolean setBandUserProfile( User user )
    {
        // Returns false when the library has no user config or profile. bandSyncRequired is set
        // when the profile differs, before the write and regardless of its outcome; success means
        // setUserConfig returned result code 0.
        boolean success = false;

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABUserProfile profile = config.user();
            if ( profile != null )
            {
                // The comparison runs before the fields below are overwritten. Birth date is then
                // written in whole seconds; e.g. 86,400,000 ms gives 86,400.
                if ( !user.isFPUserProfileSame( profile ) )
                {
                    user.bandSyncRequired = true;
                }

                // User data exposed to Fullpower
                // birth date as UNIX timestamp in seconds
                profile.setBirthDate( Long.valueOf( user.getBirthDate() / (long) 1000 ).intValue() );
                profile.setHeightMeters( user.basic_info().height.floatValue() );
                profile.setWeightKg( user.basic_info().weight.floatValue() );
                profile.setIsFemale( user.basic_info().isFemale() );

                config.setUser( profile );

                ABGoal goal = config.goal();
                // The step goal fills the aerobic goal and all three thresholds, over the whole
                // day from minute 0 to minute 1,440.
                goal.setType( ABDefs.ABGoalType.STEPS );
                goal.setAerobicSteps( user.up_goals().move.steps );

                // all thresholds equal the step goal
                goal.setCompletedThreshold( user.up_goals().move.steps );
                goal.setMajorityCompleteThreshold( user.up_goals().move.steps );
                goal.setPartialCompleteThreshold( user.up_goals().move.steps );
                goal.setStartTimeMinsPastMidnight( 0 );
                goal.setStopTimeMinsPastMidnight( 24 * 60 );

                config.setGoal( goal );

                ABDefs.ABResult result = db.setUserConfig( config );
                if ( result.getResultCode() == 0 )
                {
                    success = true;
                }
                else
                {
                    JBLog.debug( TAG, "FP ABRESULT: %s", result.name() );
                    JBLog.error( TAG, "setBandUserProfile >>> Failed!" );
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * set power nap parameters on the band.
     * 
     * @param user
     * @return
     */
    public static boolean setBandPowerNap( User user )
    {
        // Returns false for a null user or missing nap settings, or when the config or nap is
        // missing. Marks bandSyncRequired when any of the three nap values differs from the band,
        // then writes all three.
        boolean success = false;

        if ( user == null || user.power_nap() == null )
        {
            return false;
        }

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABPowerNap powerNap = config.nap();
            if ( powerNap != null )
            {

                User.PowerNap nap = user.power_nap();

                if ( powerNap.useMXCalculatedOptimalDuration() != nap.use_optimal_duration
                        || powerNap.defaultDurationSecs() != nap.custom_duration
                        || powerNap.maxDurationSecs() != nap.maximum_duration )
                {
                    user.bandSyncRequired = true;
                }

                powerNap.setUseMXCalculatedOptimalDuration( nap.use_optimal_duration );
                powerNap.setDefaultDurationSecs( nap.custom_duration );
                powerNap.setMaxDurationSecs( nap.maximum_duration );

                config.setNap( powerNap );

                ABDefs.ABResult result = db.setUserConfig( config );
                if ( result.getResultCode() == 0 )
                {
                    success = true;
                }
                else
                {
                    JBLog.debug( TAG, "FP ABRESULT: %s", result.name() );
                    JBLog.error( TAG, "setBandPowerNap >>> Failed!" );
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * set alert parameters on the band.
     * 
     * @param user
     * @return
     */
    public static boolean setBandActiveAlert( User user )
    {
        boolean success = false;

        if ( user == null || user.active_alert() == null )
        {
            return false;
        }

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABActiveAlert activeAlert = config.alert();
            User.ActiveAlert serverAlarm = user.active_alert();
            if ( activeAlert != null )
            {

                // While the band alert is active, any difference in duration, start or stop marks
                // a sync; while it is off, only a nonzero server duration does.
                if ( activeAlert.durationMins() > 0 )
                {
                    if ( activeAlert.durationMins() != serverAlarm.durationMins
                            || activeAlert.startTimeMinsPastMidnight() != serverAlarm.startTimeMinsPastMidnight
                            || activeAlert.stopTimeMinsPastMidnight() != serverAlarm.stopTimeMinsPastMidnight )
                    {
                        user.bandSyncRequired = true;
                    }
                }
                else if ( serverAlarm.durationMins != 0 )
                {
                    user.bandSyncRequired = true;
                }

                // A server duration of 0 or less disables the alert by writing duration 0 and
                // leaves the stored start and stop times as they are.
                if ( serverAlarm.durationMins > 0 )
                {
                    activeAlert.setDurationMins( serverAlarm.durationMins );
                    activeAlert.setStartTimeMinsPastMidnight( serverAlarm.startTimeMinsPastMidnight );
                    activeAlert.setStopTimeMinsPastMidnight( serverAlarm.stopTimeMinsPastMidnight );
                }
                else
                {
                    activeAlert.setDurationMins( 0 ); // disable the alert
                }

                // The alert always uses the steps type with threshold 0.
                activeAlert.setType( ABDefs.ABAlertType.STEPS );
                activeAlert.setThreshold( 0 );

                config.setAlert( activeAlert );

                ABDefs.ABResult result = db.setUserConfig( config );
                if ( result.getResultCode() == 0 )
                {
                    success = true;
                }
                else
                {
                    JBLog.debug( TAG, "FP ABRESULT: %s", result.name() );
                    JBLog.error( TAG, "setBandActiveAlert >>> Failed!" );
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Returns false for a null user, a missing manifest, or when the user has neither smart alarms
     * nor reminders; otherwise returns whether the config write returned code 0.
     */
    public static boolean setBandAlarms( User user )
    {
        boolean success = false;

        if ( user == null )
        {
            return false;
        }

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABSmartAlarmManifest manifest = config.alarms();
            if ( manifest == null )
            {
                return false;
            }

            Alarm[] smart = user.smartAlarm();
            Alarm[] reminders = user.reminders();

            JBLog.debug( TAG, "setBandAlarms reminder smart alarms  " + ( smart == null ) + " reminders "
                    + ( reminders == null ) );

            if ( smart == null && reminders == null )
            {
                return false;
            }

            if ( smart != null )
            {
                JBLog.debug( TAG, "setBandAlarms reminder smart alarms count " + smart.length );
            }
            if ( reminders != null )
            {
                JBLog.debug( TAG, "setBandAlarms reminder reminders count " + reminders.length );
            }

            // Eight slots: smart alarms fill from slot 0, reminders follow at slot index minus
            // smartCount, and slots with neither are written as disabled with zero mask and times.
            // E.g. 2 smart alarms and 3 reminders give slots 0 and 1 smart, slots 2 to 4 reminders
            // 0 to 2, and slots 5 to 7 disabled.
            int smartCount = smart == null ? 0 : smart.length;

            // smart alarms take the first slots, reminders follow
            for ( int i = 0; i < 8; i++ )
            {
                ABSmartAlarm bandAlarm = manifest.getAlarm( i );

                // A null band slot is left out entirely, neither compared nor written.
                if ( bandAlarm != null )
                {
                    int dayMask = 0;
                    int startTime = 0;
                    int endTime = 0;
                    boolean enabled = false;
                    if ( smart != null && i < smart.length )
                    {
                        dayMask = smart[i].dayMask;
                        startTime = smart[i].startTimeMinsPastMidnight;
                        endTime = smart[i].stopTimeMinsPastMidnight;
                        enabled = smart[i].enable;
                        JBLog.debug( TAG, "reminder set smart alarm at " + i );
                    }
                    else if ( reminders != null && ( i - smartCount ) < reminders.length )
                    {
                        dayMask = reminders[i - smartCount].dayMask;
                        startTime = reminders[i - smartCount].startTimeMinsPastMidnight;
                        endTime = reminders[i - smartCount].stopTimeMinsPastMidnight;
                        enabled = reminders[i - smartCount].enable;
                        JBLog.debug( TAG, "reminder set reminder at " + i );
                    }

                    // Any difference from the band marks bandSyncRequired, including a slot that
                    // is now being disabled.
                    if ( bandAlarm.dayMask() != dayMask || bandAlarm.enabled() != enabled
                            || bandAlarm.startTimeMinsPastMidnight() != startTime
                            || bandAlarm.stopTimeMinsPastMidnight() != endTime )
                    {
                        user.bandSyncRequired = true;
                    }

                    bandAlarm.setDayMask( dayMask );
                    bandAlarm.setEnabled( enabled );
                    bandAlarm.setMinutesPastMidnightStartAndStopTime( startTime, endTime );
                    manifest.setAlarm( i, bandAlarm );

                    JBLog.debug( TAG, "setBandAlarms reminder set alarm at " + i + " start "
                            + bandAlarm.startTimeMinsPastMidnight() + " stop " + bandAlarm.stopTimeMinsPastMidnight()
                            + " daymask " + bandAlarm.dayMask() + " enabled " + bandAlarm.enabled() );
                }
            }

            config.setAlarms( manifest );

            ABDefs.ABResult result = db.setUserConfig( config );
            if ( result.getResultCode() == 0 )
            {
                JBLog.debug( TAG, "reminder write to library  " + "OK_INT" + " " + result.getResultCode() + "\n\n" );
                success = true;
            }
            else
            {
                JBLog.debug( TAG, "reminder FP ABRESULT: %s", result.name() );
                JBLog.error( TAG, "reminder setBandAlarms >>> Failed!" );
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes smart alarms from slot 0 in array order; a null band slot is skipped while the index
     * still advances. Slots after the last alarm, up to index 3, are then disabled.
     */
    @Deprecated
    public static boolean setBandSmartAlarm( User user )
    {
        boolean success = false;

        if ( user == null )
        {
            return false;
        }

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABSmartAlarmManifest manifest = config.alarms();
            if ( manifest == null )
            {
                return false;
            }

            if ( user.smartAlarm() == null )
            {
                return false;
            }

            Alarm[] alarms = user.smartAlarm();

            JBLog.debug( TAG, "smart_alarms size =" + alarms.length );

            int i = 0;
            for ( Alarm alarm : alarms )
            {

                ABSmartAlarm bandAlarm = manifest.getAlarm( i );

                if ( bandAlarm == null )
                {
                    i++;
                    continue;
                }

                if ( bandAlarm.dayMask() != alarm.dayMask || bandAlarm.enabled() != alarm.enable
                        || bandAlarm.startTimeMinsPastMidnight() != alarm.startTimeMinsPastMidnight
                        || bandAlarm.stopTimeMinsPastMidnight() != alarm.stopTimeMinsPastMidnight )
                {
                    user.bandSyncRequired = true;
                }

                bandAlarm.setDayMask( alarm.dayMask );
                bandAlarm.setEnabled( alarm.enable );
                bandAlarm.setMinutesPastMidnightStartAndStopTime( alarm.startTimeMinsPastMidnight,
                        alarm.stopTimeMinsPastMidnight );
                manifest.setAlarm( i, bandAlarm );

                JBLog.debug( TAG, "reminder set smart alarm at " + i + " start "
                        + bandAlarm.startTimeMinsPastMidnight() + " stop " + bandAlarm.stopTimeMinsPastMidnight()
                        + " daymask " + bandAlarm.dayMask() + " enabled " + bandAlarm.enabled() );

                i++;
            }

            // disable the remaining smart alarm slots
            for ( ; i < 4; i++ )
            {
                ABSmartAlarm bandAlarm = manifest.getAlarm( i );

                if ( bandAlarm == null )
                {
                    continue;
                }

                // Each remaining slot marks bandSyncRequired even if it was already disabled.
                user.bandSyncRequired = true;

                bandAlarm.setDayMask( 0 );
                bandAlarm.setEnabled( false );
                bandAlarm.setMinutesPastMidnightStartAndStopTime( 0, 0 );
                manifest.setAlarm( i, bandAlarm );

            }

            config.setAlarms( manifest );

            ABDefs.ABResult result = db.setUserConfig( config );
            if ( result.getResultCode() == 0 )
            {
                success = true;
            }
            else
            {
                JBLog.debug( TAG, "FP ABRESULT: %s", result.name() );
                JBLog.error( TAG, "setBandSmartAlarm >>> Failed!" );
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes reminders 0 to 3 into slots 4 to 7. Slots without a reminder are disabled and always
     * mark bandSyncRequired. Returns false when the user, manifest or reminders are missing, and
     * true only when the write returns code 0.
     */
    @Deprecated
    public static boolean setBandReminders( User user )
    {
        boolean success = false;

        if ( user == null )
        {
            return false;
        }

        ABDatabase db = ABDatabase.database();
        ABUserConfig config = db.userConfig();
        if ( config != null )
        {
            ABSmartAlarmManifest manifest = config.alarms();
            if ( manifest == null )
            {
                return false;
            }

            Alarm[] alarms = user.reminders();

            if ( alarms == null )
            {
                return false;
            }

            for ( int i = 4; i < 8; i++ )
            {
                ABSmartAlarm bandAlarm = manifest.getAlarm( i );

                if ( bandAlarm == null )
                {
                    continue;
                }

                Alarm alarm = null;

                // E.g. with 2 reminders, slots 4 and 5 take reminders 0 and 1, and slots 6 and 7
                // are disabled.
                if ( alarms.length > i - 4 )
                {
                    alarm = alarms[i - 4];
                }

                if ( alarm == null )
                {
                    user.bandSyncRequired = true;
                    bandAlarm.setDayMask( 0 );
                    bandAlarm.setEnabled( false );
                    bandAlarm.setMinutesPastMidnightStartAndStopTime( 0, 0 );
                    manifest.setAlarm( i, bandAlarm );

                    JBLog.debug( TAG, "reminder disable alarm at " + i + " start "
                            + bandAlarm.startTimeMinsPastMidnight() + " stop " + bandAlarm.stopTimeMinsPastMidnight()
                            + " daymask " + bandAlarm.dayMask() + " enabled " + bandAlarm.enabled() );

                    continue;
                }

                if ( bandAlarm.dayMask() != alarm.dayMask || bandAlarm.enabled() != alarm.enable
                        || bandAlarm.startTimeMinsPastMidnight() != alarm.startTimeMinsPastMidnight
                        || bandAlarm.stopTimeMinsPastMidnight() != alarm.stopTimeMinsPastMidnight )
                {
                    user.bandSyncRequired = true;
                }

                bandAlarm.setDayMask( alarm.dayMask );
                bandAlarm.setEnabled( alarm.enable );
                bandAlarm.setMinutesPastMidnightStartAndStopTime( alarm.startTimeMinsPastMidnight,
                        alarm.stopTimeMinsPastMidnight );
                manifest.setAlarm( i, bandAlarm );

                JBLog.debug( TAG, "reminder set alarm at " + i + " start " + bandAlarm.startTimeMinsPastMidnight()
                        + " stop " + bandAlarm.stopTimeMinsPastMidnight() + " daymask " + bandAlarm.dayMask()
                        + " enabled " + bandAlarm.enabled() );
            }

            config.setAlarms( manifest );

            ABDefs.ABResult result = db.setUserConfig( config );
            if ( result.getResultCode() == 0 )
            {
                JBLog.debug( TAG, "reminder write to library  " + "OK_INT" + " " + result.getResultCode() + "\n\n" );
                success = true;
            }
            else
            {
                JBLog.debug( TAG, "reminder FP ABRESULT: %s", result.name() );
                JBLog.error( TAG, "reminder setBandAlarms >>> Failed!" );
            }
        }

        return success;
    }

    // -------------------------------------------------------------------------
    // /
    // / Band API methods
    // /
    // -------------------------------------------------------------------------

    public void startPairing( boolean highSensitivity )
    {
        // true selects sensitivity 5 and false selects 2; the finder keeps this value until
        // registerListeners sets it back to high.
        JBLog.debug( TAG, "Pairing with sensitivity : %d ", ( highSensitivity == true ) ? HIGH_SENSITIVITY
                : LOW_SENSITIVITY );

        ABWirelessDeviceFinder finder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
        if ( finder != null )
        {
            finder.setSensitivity( ( highSensitivity == true ) ? HIGH_SENSITIVITY : LOW_SENSITIVITY );
            finder.startDiscoveryAndPairOfNewDevice();

            // Checked right after discovery starts; any state other than READY saves a
            // could-not-pair event.
            if (finder.getDeviceFinderState() != ABDefs.ABDeviceFinderState.READY)
            {
                SystemEvent.bandCouldNotPairEvent().save();
            }
        }
    }

    public void cancelPairing()
    {
        ABWirelessDeviceFinder finder = ABWirelessDeviceFinder.getWirelessDeviceFinder();
        if ( finder != null )
        {
            finder.cancel();
        }
    }

    protected ABWirelessDevice getWirelessDevice( String bid )
    {
        // Returns null when no device matches the serial or when the match is not wireless.
        ABDevice d = getDevice( bid );

        if ( d instanceof ABWirelessDevice )
        {
            return (ABWirelessDevice) d;
        }
        else
        {
            return null;
        }
    }

    protected ABDevice getDevice( String bid )
    {
        ABDevice device = null;

        // A null or empty serial returns null without touching the library database.
        if ( bid == null || bid.length() == 0 )
        {
            JBLog.warn( TAG, "getDevice > Serial number is null" );
        }
        else
        {
            ABDatabase db = ABDatabase.database();
            if ( db != null )
            {
                device = db.deviceForSerial( bid );

                if ( device instanceof ABWirelessDevice )
                {
                    JBLog.info( TAG, "getDevice > Got ABWirelessDevice" );
                }
                else if ( device != null )
                {
                    JBLog.info( TAG, "getDevice > Got ABDevice" );
                }
                else
                {
                    JBLog.debugToLogcat( TAG, "getDevice > No device found with serial: " + bid );
                }
            }
        }

        return device;
    }

    /**
     * Asks the library to cancel and returns at once, whereas cancelSyncAndWait blocks until the
     * modem is free.
     */
    public void cancelSync()
    {
        ABSynchronizer synchronizer = ABSynchronizer.getSynchronizer();
        if ( synchronizer != null )
        {
            synchronizer.cancelSyncInProgress();
        }
    }

    /**
     * Synchronized on this instance, so two imports do not overlap. Workouts report 0 to 33, sleep
     * 33 to 66 and background activity 66 to 99, with fixed values between phases and 100 at the
     * end.
     */
    public synchronized void loadAllBandEvents( BandManager.OnBandEventsImportListener onEventsImportedListener )
    {
        loadWorkouts( onEventsImportedListener );
        if ( onEventsImportedListener != null )
            onEventsImportedListener.onImportProgress( 33.3f );
        loadSleepSessions( onEventsImportedListener );
        if ( onEventsImportedListener != null )
            onEventsImportedListener.onImportProgress( 66.6f );
        loadBackgroundWorkouts( onEventsImportedListener );
        if ( onEventsImportedListener != null )
            onEventsImportedListener.onImportProgress( 100.0f );
    }

    public void renameDatabaseForUser( String user_xid )
    {
        // A null xid does nothing. Otherwise any sync is cancelled and awaited before term, and
        // the file is renamed to the per-user name only when the open database is the shared one.
        if ( user_xid != null )
        {
            String commonDBName = DB_NAME;
            String currentDBName = ABDatabase.database().databaseName();

            cancelSyncAndWait();

            ABLibrary.term();

            if ( currentDBName.equals( commonDBName ) )
            {
                // Form the old db file object
                File oldDBFile = context.getDatabasePath( commonDBName );

                // Make a new path and make a File object
                String newDBPath = oldDBFile.getAbsolutePath() + '-' + user_xid;
                File newDBFile = new File( newDBPath );

                if ( oldDBFile.renameTo( newDBFile ) )
                {
                    JBLog.debug( TAG, "Db renamed" );
                }
            }

            // The library is reopened under the shared DB_NAME, not the per-user name, and that
            // database is then reset before the listeners are registered again.
            ABLibrary.init( ArmstrongApplication.getInstance(), DB_NAME );

            bandDetectionEnabled = false;

            ABDatabase.database().reset();

            registerListeners();
        }
    }

    /**
     * Asks the library to create a sleep recording for the recovery span, then converts it with
     * createSleepSessionFromRecording using the recovery start as the window start. The session is
     * returned unsaved. Returns null without a current band, on a library error, for another
     * band's recording, or when conversion fails, in which case the created recording is deleted.
     */
    protected static SleepSession createSleepSessionFromRecovery( SleepRecovery sleepRecovery )
    {
        SleepSession sleepSession = null;

        JBand pottier = BandManager.getInstance().getCurrentBand();
        if ( pottier == null )
        {
            return sleepSession;
        }

        ABDatabase db = ABDatabase.database();

        int startTime = (int) sleepRecovery.start_time;
        int startOffset = 0;

        TimeZone timeZone;

        if ( sleepRecovery.timezone != null )
        {
            // Offsets are in seconds, taken from the recovery's zone or from the device zone when
            // none is given; e.g. an offset of -18,000,000 ms gives -18,000.
            timeZone = TimeZone.getTimeZone( sleepRecovery.timezone );
        }
        else
        {
            timeZone = TimeZone.getDefault();
        }

        startOffset = timeZone.getOffset( sleepRecovery.start_time * 1000L ) / 1000;

        int endTime = (int) sleepRecovery.end_time;
        int endOffset = timeZone.getOffset( sleepRecovery.end_time * 1000L ) / 1000;

        ABDefs.ABResult result = ABDefs.ABResult.OK;
        // One-element array that the library fills with the created recording.
        ABSleepRecording[] record = new ABSleepRecording[1];

        result = db.createSleepRecording( record, startTime, startOffset, endTime, endOffset );

        if ( result == ABDefs.ABResult.OK )
        {

            User user = User.getCurrent();

            ABSleepRecording sleepRecord = record[0];
            if ( sleepRecord != null )
            {
                if ( !sleepRecord.device().serialNumber().equals( pottier.getBid() ) )
                {
                    JBLog.info( TAG, "loadSleepSessions >>> Recording is not from current band." );
                }
                else
                {
                    sleepSession = createSleepSessionFromRecording( sleepRecord, sleepRecovery.start_time );
                    if ( sleepSession != null )
                    {
                        sleepSession.date = UserEventsSync.getDateForTime( sleepSession.time_created );
                        sleepSession.setLocalXid();
                        sleepSession.type = "sleep";
                        sleepSession.details.tz = Utils.formatGmtOffset( sleepRecord.bandTimeZone() );
                        sleepSession.user_xid = user.xid;
                        sleepSession.bid = pottier.getBid();
                        sleepSession.battery = pottier.getBattery();
                        sleepSession.sync_state = 4;
                        for ( SleepTick tick : sleepSession.sleep_ticks )
                        {
                            tick.event_xid = sleepSession.xid;
                            tick.bid = sleepSession.bid;
                            tick.user_xid = sleepSession.user_xid;
                        }
                        JBLog.debug( TAG, "SleepSession: id = " + sleepSession.id + " , xid = " + sleepSession.xid );
                    }
                    else
                    {
                        // Performing Record cleanup
                        result = db.deleteRecording( sleepRecord.dbid() );
                        if ( result == ABDefs.ABResult.OK )
                        {
                            JBLog.debug( TAG, "Fetched record for Sleep Recovery is Preserved" );
                        }
                    }
                }
            }
        }
        else
        {
            JBLog.debug( TAG, "Unable to Fetch Sleep Recovery!" );
        }
        return sleepSession;
    }

    /**
     * Runs the work on a new thread, so the caller is not blocked while syncLock is held
     * elsewhere. The library is called only when the requested state differs from
     * bandDetectionEnabled.
     */
    public void setBandDetection( final boolean enable )
    {
        if ( enable )
        {
            JBLog.debug( TAG, "Enabling band detection ..." );
        }
        else
        {
            JBLog.debug( TAG, "Disabling band detection ..." );
        }

        new Thread()
        {
            @Override
            public void run()
            {
                JBLog.debug( TAG, "Band detection before lock" );
                synchronized ( syncLock )
                {
                    JBLog.debug( TAG, "Band detection after lock" );
                    if ( enable && !bandDetectionEnabled )
                    {
                        bandDetectionEnabled = true;

                        ABSynchronizer.getSynchronizer().enableBandDetection( true );

                        JBLog.debug( TAG, "Band detection enabled" );
                    }
                    else if ( !enable && bandDetectionEnabled )
                    {
                        bandDetectionEnabled = false;

                        ABSynchronizer.getSynchronizer().enableBandDetection( false );

                        JBLog.debug( TAG, "Band detection disabled" );
                    }
                }
            }
        }.start();
    }

    /**
     * Changes the key that bandEvent uses when it stores pairing failures.
     */
    public void setBandType( BandManager.BandType bandType )
    {
        this.bandType = bandType;
    }

    public BandManager.BandType getBandType()
    {
        return bandType;
    }

}
