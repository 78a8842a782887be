package com.pridarix.up;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDevice;
import com.pridarix.ble.common.FabricLog;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.BandEventsUpload;
import com.pridarix.up.api.EmotionsRequest;
import com.pridarix.up.api.GpsLocationRequest;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.api.SleepRequest;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.api.WeightRequest;
import com.pridarix.up.api.WorkoutRequest;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.GpsLocation;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.RhrNotifications;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.lifeline.LifelineUtils;
import com.pridarix.up.oobe.LaunchActivity;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.motion.Smotion;
import com.samsung.android.sdk.motion.SmotionPedometer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements BandStateChanged so UPStatusBarNotification can report band icon changes through
 * onIconChanged, which rebuilds or cancels the band notification posted under
 * BAND_NOTIFICATION_ID.
 */
public class UPService extends Service implements UPStatusBarNotification.BandStateChanged
{
	private static final String LOG_TAG = "UPService";

    /** 20 minutes, in milliseconds. */
    public static final long IDLE_SYNC_DELAY_MS = 20 * 60 * 1000;

    /**
     * Set in onCreate. The static entry points requestSync, registerStepSensor,
     * unregisterStepSensor and isStepSensorRegistered reach the running service only through this
     * field, and they do nothing or return false while it is null.
     */
    private static UPService instance;
	/**
	 * Shared by every service instance and not shut down in onDestroy. It has a single thread, so
	 * sync passes queued by scheduleSync run one after another, and the deferral fields and
	 * uploads are never touched by two passes at once.
	 */
	private static final ScheduledExecutorService syncExecutor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Returned from every onBind. onDestroy detaches it and then drops the reference, so binder
	 * calls made after that reach checkService's IllegalStateException instead of a destroyed
	 * service.
	 */
	private ServiceBinder serviceBinder;
	/**
	 * Created in the constructor but started only in onCreate; handler is built on its looper
	 * there, so handler stays null until onCreate has run.
	 */
	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * The partial wake lock keeps the CPU running during sync passes and during the
	 * hide-notification delay. The platform lock is reference counted by default, so every
	 * acquireWakeLock call needs exactly one matching releaseWakeLock call.
	 */
	private PowerManager.WakeLock wakeLock;
    /**
     * Mirrors the number of outstanding acquires for logging only; it is never consulted before a
     * release.
     */
    private int wakeLockCount = 0;
	private ConnectivityManager connectivityManager;
	private ConnectivityListener connectivityListener;
	/**
	 * Last known connectivity state. Only a change from false to true in ConnectivityListener
	 * schedules a sync, so repeated connectivity broadcasts while already online do not queue
	 * extra passes.
	 */
	private boolean connected;
	/**
	 * Two separate ids let the sync-progress notification and the band-status notification be
	 * posted and cancelled independently of each other.
	 */
	private static final int SYNC_NOTIFICATION_ID = 11637147;
	private static final int BAND_NOTIFICATION_ID = 13179164;
	private int syncRetryCount;
	/**
	 * Assigned near the end of onCreate, after the band-state listener is installed.
	 * updateBandStatusNotificationIcon fetches the manager itself if the field is still null,
	 * while cancelBandStatusNotification simply skips.
	 */
	NotificationManager notificationManager;
    private UPStatusBarNotification statusBarNotification;

    /**
     * Guards registerStepSensor against a second registration, and tells onDestroy and
     * screenReceiver whether step tracking is on.
     */
    private boolean stepSensorActive;
    /**
     * Latest raw count from whichever step source is active, kept here for logging;
     * BandlessStepCollector receives the same value.
     */
    private int stepCount;
    private Smotion smotion;
    /**
     * Non-null only after a pedometer started without throwing. unregisterStepSensor uses its null
     * state to decide which step source to stop.
     */
    private SmotionPedometer smotionPedometer;

	/**
	 * Builds only objects that need no Context. System services, the thread start and the receiver
	 * registrations wait for onCreate, when the service is attached to its Context.
	 */
	public UPService()
	{
		this.handlerThread = new HandlerThread("up_service");
		this.serviceBinder = new ServiceBinder(this);
		this.connectivityListener = new ConnectivityListener();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set first so that registerStepSensor, requestSync and the listeners registered below
		// already find the running service.
		instance = this;
        JBLog.debug(LOG_TAG, "onCreate");

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UPService");

		// getLooper returns null on a thread that has not started, so the thread must start before
		// the handler is built.
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());

		// Listen to network changes
		this.connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		// Seeds connected from the current network, so the first connectivity broadcast schedules
		// a sync only if it reports a real change to connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			this.connected = true;
		}

		this.connectivityListener.register();

		// Listen to pending request changes.
		RequestManager.setObserver(requestObserver);
		
		// The first sync is posted rather than run inline, so onCreate returns before scheduleSync
		// reads the user xid and takes the wake lock. The five-second delay then applies on the
		// executor.
		handler.post(new Runnable()
		{
            @Override
			public void run()
            {
				scheduleSync(5);					
			}
		});


        // getInstance may return null. In that case no band icon callbacks arrive and the band
        // notification is never shown.
        statusBarNotification = UPStatusBarNotification.getInstance();
        if (statusBarNotification != null) {
            statusBarNotification.registerBandStateListener();
            statusBarNotification.setStateListener(this);
        }

		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Step tracking is restored only for a logged-in user whose stored ApplicationSettings row
        // has motion_sensor_setting enabled.
        User user = User.getCurrent();
        String userXid = null;

        if (user != null) {
            userXid = user.xid;
        }

        if (userXid != null) {

            ApplicationSettings applicationSettings = ApplicationSettings.getEvent(userXid);

            if (applicationSettings != null) {
                // instance is already set here, so registerStepSensor does not return early.
                if (applicationSettings.motion_sensor_setting) {
                    JBLog.debug(LOG_TAG, "Registering Sensor Listener");
                    registerStepSensor();
                }
            }

            RhrNotifications.getEvent(userXid);
        }

        // Both filters register the same receiver object, and the single unregisterReceiver call
        // in onDestroy removes both registrations.
        registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
        registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
        JBLog.debug(LOG_TAG, "onBind");
		return this.serviceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
        JBLog.debug(LOG_TAG, "onUnbind");
		// Returns the base result, which is false, so onRebind is not called for later binds.
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy()
	{
        JBLog.debug(LOG_TAG, "onDestroy");
		// The receivers and the RequestManager observer are removed before the handler thread
		// quits, so their callbacks stop posting to it first. The static syncExecutor is not
		// touched here, so a pass that is already scheduled still runs.
		this.connectivityListener.unregister();

		RequestManager.setObserver(null);

		this.serviceBinder.detachFromService();
		this.serviceBinder = null;

        if (statusBarNotification !=null) {
            statusBarNotification.unregisterBandStateListener();
        }

        unregisterReceiver(screenReceiver);

        // Skipped when step tracking is off, so no source is stopped that was never started.
        if (stepSensorActive) {
            unregisterStepSensor();
        }
		// Quitting drops any messages still queued on the handler, including a pending
		// hideNotificationTask and the wake lock it would have released.
		this.handlerThread.quit();

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
        JBLog.debug(LOG_TAG, "onStart");
		// onStartCommand is overridden without calling super, so its default forwarding to onStart
		// does not happen and handleStart runs once per start.
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        JBLog.debug(LOG_TAG, "onStartCommand");
		handleStart(intent, startId);
		// With START_STICKY the system recreates the service after it is killed and may call
		// onStartCommand with a null intent, which handleStart ignores.
		return START_STICKY;
	}

	/**
	 * Same effect as requestSync.
	 */
	public static void triggerSync()
	{
		requestSync();
	}

	/** Starts a sync right away on the running service, if any. */
	public static void requestSync()
	{
		JBLog.debug(LOG_TAG, "Kicking the ODM into service");
		// Does nothing when the service is not running; no request is kept for a later start.
		if (instance != null) {
			instance.scheduleSync(0);
		}
	}

	private void handleStart(Intent intent, int startId)
	{
		// Nothing to do on start.
	}

	/**
	 * Increments the log counter before acquiring, then logs one frame further up the stack as the
	 * caller. The stack lookup sits in a try block, so a shorter stack than expected only logs an
	 * error.
	 */
	private void acquireWakeLock()
	{
        JBLog.debug(LOG_TAG, "acquireWakeLock");
        wakeLockCount ++;
        JBLog.debug(LOG_TAG, "acquireWakeLock %d ", wakeLockCount);
		wakeLock.acquire();
        try {
            StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            JBLog.info( LOG_TAG , "acquireWakeLock >>> (" + wakeLockCount +") > " + stackTraces[3].toString());
        } catch ( Exception e ) {
            JBLog.error( LOG_TAG , "acquireWakeLock >>> Exception: " + e.getMessage());
        }
    }

    /**
     * The counter drops only if release succeeds. Releasing a lock that is not held throws; that
     * exception is caught and logged, and wakeLockCount keeps its value.
     */
    private void releaseWakeLock() {
    	JBLog.debug( LOG_TAG , "releaseWakeLock");
    	try {
			wakeLock.release();
      		wakeLockCount--;
    		JBLog.debug( LOG_TAG , "releaseWakeLock %d isHeld %s ", wakeLockCount, (wakeLock.isHeld()?"true":"false"));
		} catch ( Exception e ) {
					JBLog.error( LOG_TAG , "releaseWakeLock >>> Exception: " + e.getMessage());
		}
    	try {
            StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            JBLog.info( LOG_TAG , "releaseWakeLock >>> (" + wakeLockCount +") > " + stackTraces[3].toString());
        } catch ( Exception e ) {
            JBLog.error( LOG_TAG , "releaseWakeLock >>> Exception: " + e.getMessage());
        }
    }
	/**
	 * Accepts delays from 0 to 60 seconds. Each accepted call takes one wake lock that the queued
	 * syncLocalDatabase releases in its finally block, so calls and passes pair one to one.
	 * Example: scheduleSync(2) from ConnectivityListener queues a pass two seconds later, while
	 * scheduleSync(90) only logs and takes no lock.
	 */
	private void scheduleSync(int delaySeconds)
	{
        // Checked before the wake lock is taken, so a call made while logged out leaves the lock
        // count unchanged.
        if (Utils.getUserXid() == null) {
            JBLog.warn(LOG_TAG, "Cannot schedule sync while logged out");
            return;
        }

		JBLog.debug(LOG_TAG, "scheduleSync %d", delaySeconds);

		// A delay of zero runs the pass as soon as the single executor thread is free, behind any
		// pass already queued or running.
		if (delaySeconds == 0) {
			// execute immediately
			acquireWakeLock();
			syncExecutor.schedule(this.syncLocalDatabaseTask, 0, TimeUnit.SECONDS);
		}
		else if (delaySeconds <= 60) {
			// Negative values also reach this branch, and the executor treats a negative delay as
			// no delay.
			acquireWakeLock();
			syncExecutor.schedule(this.syncLocalDatabaseTask, delaySeconds, TimeUnit.SECONDS);
			JBLog.debug(LOG_TAG, "Task scheduled to synchronize local database in %d seconds", delaySeconds);
		} else {
			JBLog.debug(LOG_TAG, "Task scheduling delay is too long");
		}
	}

    /**
     * Takes a wake lock that hideNotificationTask releases after its 5000 ms delay, so the device
     * stays awake until the recheck. Each call posts one more delayed task with its own lock.
     */
    private void scheduleHideNotification()
    {
        JBLog.debug(LOG_TAG, "scheduleHideNotification");
        acquireWakeLock();
        handler.postDelayed(this.hideNotificationTask, 5000);
    }

	/**
	 * A single shared Runnable queued on syncExecutor. Several queued runs of it are fine, because
	 * each one is paired with its own wake lock from scheduleSync.
	 */
	private Runnable syncLocalDatabaseTask = new Runnable()
	{
		@Override
		public void run()
		{
			syncLocalDatabase();
		}
	};

	/**
	 * Runs on the executor thread. The method returns only after every request in the pass has
	 * been run, and the wake lock taken by scheduleSync is released on every path.
	 */
	private void syncLocalDatabase() {

        JBLog.debug(LOG_TAG, "syncLocalDatabase - run");
        try {
            // Rechecks the network at run time because the state may have changed during the
            // scheduling delay. An offline pass returns early, and the finally block still
            // releases its lock.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                JBLog.warn(LOG_TAG, "Cannot sync data while disconnected");
                return;
            }

            final String userXid = Utils.getUserXid();
            JBLog.debug(LOG_TAG, "UserXID syncLocalDatabase:getUserXid =" + userXid);
            if (userXid == null) {
                JBLog.warn(LOG_TAG, "Cannot sync data while logged out");
                return;
            }

            // While the app is in the foreground, both back-offs are cleared, so band sleep and
            // workout uploads retry in this pass even if a Retry-After window is still open.
            if (ArmstrongApplication.getInstance().isForeground()) {
                workoutDeferredUntilMs = 0;
                sleepDeferredUntilMs = 0;
            }

            final SQLiteDatabase db = ArmstrongProvider.getDatabase();
            final Context context = UPService.this;

            if (userXid != null && userXid.length() > 0) {
                try {
                    // Thread.dumpStack only prints the current stack when the xid starts with
                    // local; the pass then continues normally.
                    if (userXid.startsWith("local")) {
                        Thread.dumpStack();
                    }

                    // The steps run in this fixed order inside one try block, so an exception in
                    // any step skips every later step until the next pass. Band sleeps and
                    // workouts go before the manual and per-table syncs.
                    this.syncUpdatedSleeps();
                    syncSleepBandEvents();
                    syncBandWorkouts();

                    this.syncManualWorkouts();
                    this.syncWorkoutPartialUpdate(context, db, userXid);
                    this.syncWorkoutProgressPending(context, db, userXid);
                    this.syncWeights(context, db, userXid);
                    this.syncManualSleeps();
                    this.syncMealNeedingXid(context, db, userXid);
                    this.syncUserSettings(context, db, userXid);
                    this.syncGoalsSettings(context, db, userXid);
                    this.syncSharingSettings(context, db, userXid);
                    // logBandMarkers runs before the SystemEventRequest calls, so the events it
                    // saves are already stored when those calls run.
                    logBandMarkers(context);
                    SystemEventRequest.postPendingRequests(null);
                    SystemEventRequest.postEvents(context, 0);
                    this.syncEmotionNeedingXid(context, db, userXid);
                    this.syncNotificationSettings(context, db, userXid);
                    this.syncGpsLocations(context, db, userXid);
                }
                catch (Exception e) {
                    // The exception is logged and swallowed here, so the pass ends quietly and the
                    // next scheduled pass starts the sequence again from the top.
                    e.printStackTrace();
                    JBLog.error(LOG_TAG, "syncLocalDatabase", e);
                }
            }
        } catch (Exception e) {
            JBLog.error(LOG_TAG, "syncLocalDatabase", e);
            e.printStackTrace();
        } finally {
            // Releases the lock taken by scheduleSync on every path, including the early returns
            // for no network and no user.
            releaseWakeLock();
        }

        JBLog.debug(LOG_TAG, "syncLocalDatabase - end");
	}

	/**
	 * Loads every sleep that has any sync_state bit set, but sends an update only for those with
	 * bit 0x01. For example, a session with state 5 is updated, while one with state 4 is skipped
	 * here.
	 */
	private void syncUpdatedSleeps() {
        JBLog.debug(LOG_TAG, "syncUpdatedSleeps");

        final User user = User.getCurrent();
        if (user == null || user.xid == null) {
            return;
        }
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String selection = "user_xid = ? AND sync_state != 0 ";
        String[] whereArgs = new String[] {user.xid};

        SleepSession[] sleepSessions = SleepSession.builder.query(db, null, selection, whereArgs, null, null);
        for (SleepSession session : sleepSessions) {
            // Ticks are loaded into the session from the database before the update request is
            // built from it.
            if ((session.sync_state & 0x01)!= 0) {
                session.querySleepTicks(ArmstrongProvider.getDatabase());
                // run is called directly, so each request executes on the sync thread before the
                // next session is handled.
                new SleepRequest.UpdateSleepRequest(this, session, null).run();
            }
        }
    }

    /**
     * Sends every manual sleep that has any pending sync bit as a NewSleepSession, whatever its
     * bits are. A manual session with bit 0x01 set was therefore also sent as an update by
     * syncUpdatedSleeps earlier in the same pass.
     */
    private void syncManualSleeps() {
        JBLog.debug(LOG_TAG, "syncManualSleeps");

        final User user = User.getCurrent();
        if (user == null || user.xid == null) {
            return;
        }


        String selection = "user_xid = ? AND sync_state != 0 AND is_manual = 'true'";
        String[] whereArgs = new String[] {user.xid};

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        SleepSession[] sleepSessions = SleepSession.builder.query(db, null, selection, whereArgs, null, null);

        for (SleepSession session : sleepSessions) {
            new SleepRequest.NewSleepSession(this, session, null).run();
        }
    }

    /**
     * Back-off state for band uploads. The DeferredUntilMs fields hold the time of the last
     * server-error response, not an end time, and 0 means no back-off. The DeferMs fields hold the
     * wait length, which is reset to defaultRetryDelayMs, 600000 ms, on each server error before
     * Retry-After may override it.
     */
    long sleepDeferredUntilMs;
    int sleepDeferMs = 10 * 60 * 1000;
    long workoutDeferredUntilMs;
    int workoutDeferMs = 10 * 60 * 1000;
    final int defaultRetryDelayMs = 10 * 60 * 1000;

    private void syncSleepBandEvents() {
        JBLog.debug(LOG_TAG, "syncSleepBandEvents");

        // Skips the upload while fewer than sleepDeferMs milliseconds have passed since the last
        // server error. Example: with an error at time T and sleepDeferMs at 600000, a pass at T +
        // 240000 logs 360 seconds to go and returns.
        if (sleepDeferredUntilMs > 0) {
            if (System.currentTimeMillis() - sleepDeferredUntilMs < sleepDeferMs) {
                JBLog.debug(LOG_TAG, "Waiting for timeout to expire before uploading SLEEP again, %d secounds to go",
                        (sleepDeferMs - (System.currentTimeMillis() - sleepDeferredUntilMs)) / 1000);
                return;
            }
        }

        // Clears the back-off before trying again, so only a new server error in this call can
        // start another one.
        sleepDeferredUntilMs = 0;
        int upload_success = 0;

        SleepSession[] sleeps = bandSleepsToSync();
        if (sleeps != null && sleeps.length > 0) {
            JBLog.debug(LOG_TAG, "We have some %d sleeps to upload", sleeps.length);
            // All pending band sleeps go into one BandEventsUpload with a null workouts array;
            // getStatusCode is read right after run returns.
            BandEventsUpload eventsUploadReq = new BandEventsUpload(this, null, sleeps );

            eventsUploadReq.run();
            upload_success = eventsUploadReq.getStatusCode();

            // Only server errors start a back-off. Any other failure leaves sleepDeferredUntilMs
            // at 0, so the next pass retries at once.
            if (UpApiRequest.isServerError(upload_success)) {
                sleepDeferMs = defaultRetryDelayMs;

                Map<String,List<String>> headers = eventsUploadReq.getHeaders();
                List<String> vals = headers.get("Retry-After");
                if (vals != null && vals.size() > 0) {
                    try {
                        // Retry-After is read as whole seconds, so "120" becomes 120000 ms and is
                        // logged as 2 min. A date-form header throws NumberFormatException and
                        // keeps the default, and a value above 2147483 seconds overflows the int
                        // multiplication.
                        sleepDeferMs = Integer.valueOf(Integer.parseInt(vals.get(0))) * 1000;
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace(); // the default delay stays in place
                    }
                }
                JBLog.debug(LOG_TAG, "SLEEP Deferring all ticks upload by %d min", sleepDeferMs /(60 * 1000));
                // Stores the time of the error; the check at the top compares the elapsed time
                // against sleepDeferMs.
                sleepDeferredUntilMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sends one batch and reports whether the caller may continue. It returns false after a server
     * error, which also starts the workout back-off; otherwise it returns isSuccess for the status
     * code.
     */
    private  boolean uploadWorkouts(Workout[] workouts)
    {
        boolean success;
        BandEventsUpload eventsUploadReq = new BandEventsUpload(this, workouts, null);
        eventsUploadReq.run();

        final int uploadHttpStatus = eventsUploadReq.getStatusCode();
        JBLog.debug(LOG_TAG, "WorkoutUpload : HTTP response : %d", uploadHttpStatus );

        if (UpApiRequest.isServerError(uploadHttpStatus)) {
            workoutDeferMs = defaultRetryDelayMs;
            success = false;

            final Map<String, List<String>> headers = eventsUploadReq.getHeaders();
            // Headers are null-checked here before Retry-After is looked up; without the header
            // the default 600000 ms delay stays in place.
            if (headers != null) {
                List<String> vals = headers.get("Retry-After");
                if (vals != null && vals.size() > 0) {
                    try {
                        workoutDeferMs = Integer.valueOf(Integer.parseInt(vals.get(0))) * 1000;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            JBLog.debug(LOG_TAG, "WorkoutUpload : Deferring all ticks upload by %d min", workoutDeferMs / (60 * 1000));
            // Stores the time of the error; syncBandWorkouts measures the elapsed time since then
            // against workoutDeferMs.
            workoutDeferredUntilMs = System.currentTimeMillis();
        } else {
           success = UpApiRequest.isSuccess(uploadHttpStatus);
        }

        return (success);
    }

    /**
     * Uploads band workouts one band-type group at a time, and within a group one batch per
     * distinct date. The whole method stops at the first failed batch, so later dates and groups
     * wait for a later pass.
     */
    private void syncBandWorkouts( ) {
        JBLog.debug(LOG_TAG, "syncBandWorkouts");
        boolean  upload_success = false;
        ArrayList<Workout[]> workoutsArrList;

        //If pending, check the retry after time has elapsed.
        if (workoutDeferredUntilMs > 0) {
            // Same elapsed-time test as in syncSleepBandEvents, using workoutDeferMs. Example: a
            // pass made 60000 ms after an error with the default delay logs 540 seconds to go.
            if (System.currentTimeMillis() - workoutDeferredUntilMs < workoutDeferMs) {
                JBLog.debug(LOG_TAG, "WorkoutUpload : Waiting for timeout to expire before uploading WORKOUT again, %d seconds to go",
                        (workoutDeferMs - (System.currentTimeMillis() - workoutDeferredUntilMs)) / 1000);
                return;
            }
        }
        workoutDeferredUntilMs = 0;
        // get an arr of arrs of workouts grouped by types
        workoutsArrList = bandTypeWorkoutsToSync();
        if ((workoutsArrList == null) || (workoutsArrList.isEmpty())) return;

        for (Workout[] workoutsToSync: workoutsArrList) {
            // group workouts by date
            TreeMap<String, ArrayList<Workout>> workoutBin = new TreeMap<String, ArrayList<Workout>>();

            // Workouts that share a date value land in one list. The TreeMap then yields those
            // lists in ascending string order of date, not in the order the query returned the
            // rows.
            for(Workout workout : workoutsToSync) {
                ArrayList<Workout> ar = workoutBin.get(workout.date);
                if (ar == null) {
                    ar = new ArrayList<Workout>();
                    workoutBin.put(workout.date, ar);
                }
                ar.add(workout);
            }

            // Upload the sorted workouts
            for (Map.Entry<String, ArrayList<Workout>> w : workoutBin.entrySet()) {
                ArrayList<Workout> entry = w.getValue();
                if (entry != null) {
                    Workout[] workouts = new Workout[entry.size()];
                    entry.toArray(workouts);
                    if (workouts != null) {
                        JBLog.debug(LOG_TAG, "WorkoutUpload : For %s uploading %d workouts", w.getKey(), workouts.length);
                        upload_success = uploadWorkouts(workouts);
                        // Returning here also skips every remaining band-type group, not just the
                        // remaining dates of this group.
                        if (!upload_success) {         //Do not proceed with uploading the next workouts, if this fails
                            JBLog.debug(LOG_TAG, "WorkoutUpload : Failed to upload skipping");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only manual workouts that isLocal reports as local are posted as NewWorkout; other manual
     * rows with pending bits are left to the partial-update and progress syncs. Each result goes
     * to workoutResultListener, which reruns those two syncs.
     */
    private void syncManualWorkouts() {
        JBLog.debug(LOG_TAG, "syncManualWorkouts");
        final User user = User.getCurrent();
        if (user == null || user.xid == null) {
            return;
        }

        String selection = "user_xid = ? AND sync_state != 0 AND is_manual = 'true'";
        String[] whereArgs = new String[] {user.xid};

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        Workout[] workouts = Workout.builder.query(db, null, selection, whereArgs, null, null);

        for (Workout workout : workouts ) {
            JBLog.debug(LOG_TAG, "UPloading manual workout %s ",workout.xid);
            if (workout.isLocal()){
                new WorkoutRequest.NewWorkout(this, workout, workoutResultListener).run();
            }
        }
    }

    /**
     * Returns null when no band is current, and an empty list when no group has rows or the type
     * falls through to default; syncBandWorkouts treats both the same way, as nothing to upload.
     */
    private ArrayList<Workout[]> bandTypeWorkoutsToSync(){
        // collects the unsynced band workouts, one array per band type, for the current band
        JBLog.debug(LOG_TAG, "bandTypeWorkoutsToSync");
        ArrayList<Workout[]> workoutsArrList = new ArrayList<Workout[]>();
        BandManager bManager =  BandManager.getInstance();
        JBand _band = bManager.getCurrentBand();

        if (_band == null)
        {
            return null;
        }

        // The extra band types included depend on the current type. Armstrong, Pottier and Pele
        // query only their own type. The Spitz group also adds Android_coprocessor.
        // Android_coprocessor adds Spitz, Thorpe, Deion, Phelps and Android_wear, but not Sky.
        // Each non-empty result becomes its own list entry, and so its own upload group.
        final BandManager.BandType mBandTypes = _band.getBandType();
        switch (mBandTypes){
            case Armstrong:
            case Pottier:
            case Pele:
                Workout[] workoutsToSync = bandWorkoutsToSyncPerType(mBandTypes.getCode());
                if ((workoutsToSync != null) && (workoutsToSync.length > 0)) {
                    workoutsArrList.add(workoutsToSync);
                }
                break;

            case Spitz:
            case Thorpe:
            case Sky:
            case Phelps:
            case Deion:
            case Android_wear:
                Workout[] workoutsToSync1 = bandWorkoutsToSyncPerType(mBandTypes.getCode());
                if ((workoutsToSync1 != null) && (workoutsToSync1.length > 0)) {
                    workoutsArrList.add(workoutsToSync1);
                }
                workoutsToSync1 = bandWorkoutsToSyncPerType(BandManager.BandType.Android_coprocessor.getCode());
                if ((workoutsToSync1 != null) && (workoutsToSync1.length > 0)) {
                    workoutsArrList.add(workoutsToSync1);
                }
                break;

            case Android_coprocessor:
                Workout[] mWorkoutsToSync = bandWorkoutsToSyncPerType(mBandTypes.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                mWorkoutsToSync = bandWorkoutsToSyncPerType(BandManager.BandType.Spitz.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                mWorkoutsToSync = bandWorkoutsToSyncPerType(BandManager.BandType.Thorpe.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                mWorkoutsToSync = bandWorkoutsToSyncPerType(BandManager.BandType.Deion.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                mWorkoutsToSync = bandWorkoutsToSyncPerType(BandManager.BandType.Phelps.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                mWorkoutsToSync = bandWorkoutsToSyncPerType(BandManager.BandType.Android_wear.getCode());
                if ((mWorkoutsToSync != null) && (mWorkoutsToSync.length > 0)) {
                    workoutsArrList.add(mWorkoutsToSync);
                }
                break;

            default:
                JBLog.debug(LOG_TAG, "Unknown Band Type"+mBandTypes.getCode());
                break;
        }
        return workoutsArrList;
    }

    /**
     * Returns null when no user is logged in. The band type code is passed as a string bind
     * argument alongside the user xid.
     */
    private Workout[] bandWorkoutsToSyncPerType(int workoutBandType){
        JBLog.debug(LOG_TAG, "bandWorkoutsToSyncPerType");

        final User user = User.getCurrent();
        if (user == null || user.xid == null) {
            return null;
        }

        // is_manual is stored as the text 'true' or 'false', so it is compared with string
        // literals here and in the other selections.
        String selection = "user_xid = ? AND sync_state != 0 AND is_manual = 'false' AND band_type = ?";
        String[] whereArgs = new String[] {user.xid, String.valueOf(workoutBandType)};

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return Workout.builder.query(db, null, selection, whereArgs, null, null);
    }

    /**
     * Uses the same selection as bandWorkoutsToSyncPerType, without the band_type filter.
     */
    private Workout[] bandWorkoutsToSync() {
        JBLog.debug(LOG_TAG, "bandWorkoutsToSync");
        final User user = User.getCurrent();

        if (user == null || user.xid == null) {
            return null;
        }

        String selection = "user_xid = ? AND sync_state != 0 AND is_manual = 'false'";
        String[] whereArgs = new String[] {user.xid};

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return Workout.builder.query(db, null, selection, whereArgs, null, null);
    }

    /**
     * Returns every non-manual sleep that has any pending sync bit for the current user, or null
     * when no user is logged in.
     */
    private SleepSession[] bandSleepsToSync() {
        JBLog.debug(LOG_TAG, "bandSleepsToSync");
        final User user = User.getCurrent();
        if (user == null || user.xid == null) {
            return null;
        }

        String selection = "user_xid = ? AND sync_state != 0 AND is_manual = 'false'";
        String[] whereArgs = new String[] {user.xid};

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return SleepSession.builder.query(db, null, selection, whereArgs, null, null);
    }

    /**
     * Synchronized on the service, so concurrent callers run the read, check and commit of the
     * stored timestamp one at a time. It needs a database and a device matching the user's bid,
     * and otherwise does nothing.
     */
    private synchronized void logBandMarkers(Context context) {
		ABDatabase database = ABDatabase.database();
		
		if(database != null) {
			// Can't log marker info unless we know the user's bid
			ABDevice device = database.deviceForSerial(User.getCurrent().bid);
			if(device != null) {
				// We don't want to log more than once per hour
				Calendar now = Calendar.getInstance();
				// Timestamps here are whole seconds since the epoch, stored as int in the default
				// shared preferences.
				int nowTimestamp = (int)(now.getTimeInMillis() / 1000);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Runs when no timestamp is stored or when at least 3600 seconds have passed. With
				// a stored 10000, a current time of 13599 skips and 13600 runs.
				int markerErrorlogTimestamp = prefs.getInt("band_marker_errorlog_timestamp", 0);
				if(markerErrorlogTimestamp == 0 || nowTimestamp - markerErrorlogTimestamp >= 3600) {
					// On the first run the window starts one day back: a current time of 1000000
					// gives a start of 913600.
					if(markerErrorlogTimestamp == 0) {
						markerErrorlogTimestamp = nowTimestamp - 86400;
					}

					SystemEvent.getBandMarkersEvent(device, markerErrorlogTimestamp).save();
					SystemEvent.getBandErrorLogsEvent(device, markerErrorlogTimestamp).save();
                    SystemEvent.getBandUsageEvent().save();
                    SystemEvent.resetUsageCounters();

					// The new timestamp is committed only after all four calls return. If one of
					// them throws, the same window is tried again on the next pass.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("band_marker_errorlog_timestamp", nowTimestamp);
					edit.commit();
				}
			}
		}
	}

    /**
     * Stub handed to clients from onBind. It holds the service until detachFromService runs in
     * onDestroy.
     */
    private class ServiceBinder
	extends IArmstrongService.Stub
	{
		private UPService service;

		public ServiceBinder(UPService service)
		{
			JBLog.debug(LOG_TAG, "ServiceBinder - constructor");
			this.service = service;
		}

		/**
		 * Clears the owner and descriptor recorded by the stub, so queryLocalInterface no longer
		 * hands out this object to in-process callers.
		 */
		public void detachFromService()
		{
			JBLog.debug(LOG_TAG, "ServiceBinder - detachFromService");
			this.service = null;
			this.attachInterface(null, null);
		}

		/**
		 * Throws IllegalStateException once detachFromService has cleared the service reference.
		 */
		private void checkService()
		{
			JBLog.debug(LOG_TAG, "ServiceBinder - checkService");

			if (this.service == null) {
				throw new IllegalStateException("The service is not running.");
			}
		}
	}

    /**
     * Registered in onCreate and unregistered in onDestroy. register must run before unregister,
     * because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private class ConnectivityListener
	extends BroadcastReceiver
	{
		void register()
		{
			JBLog.debug(LOG_TAG, "ConnectivityListener - register");
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(this, filter);
		}

		void unregister()
		{
			JBLog.debug(LOG_TAG, "ConnectivityListener - unregister");
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			JBLog.debug(LOG_TAG, "ConnectivityListener - onReceive");

			String action = intent.getAction();
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// A sync two seconds later is queued only on a change from disconnected to
				// connected; a broadcast that arrives while already connected does nothing.
				if (!connected && networkInfo != null && networkInfo.isConnected()) {
					connected = true;
					scheduleSync(2);
				}
				else if (networkInfo == null || !networkInfo.isConnected()) {
					// Any broadcast without an active connected network marks the service offline,
					// which re-arms the sync for the next reconnect.
					connected = false;
				}
			}
		}
	}

	/**
	 * Rereads the pending count after the delay, so a request added in the meantime keeps the
	 * notification up. Either way, the wake lock taken by scheduleHideNotification is released.
	 */
	private Runnable hideNotificationTask = new Runnable()
	{
		@Override
		public void run()
		{
			JBLog.debug(LOG_TAG, "hideNotification - run");

			if (RequestManager.getPendingCount()==0) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(SYNC_NOTIFICATION_ID);

                // The local broadcast goes out only when the notification is actually hidden, that
                // is, when no requests are pending.
                Intent bandModeChange = new Intent("com.pridarix.up.BAND_SYNCED");
				LocalBroadcastManager.getInstance(UPService.this).sendBroadcast(bandModeChange);
			}

            releaseWakeLock();
		}
	};

	/**
	 * Runs on the handler thread for each RequestManager change. With 0 pending it schedules a
	 * delayed hide, with exactly 1 it uses string JY, and with more it uses JX; both strings are
	 * formatted with the count. Example: 3 pending shows JX formatted with 3.
	 */
	private Runnable toggleNotificationTask = new Runnable()
	{
		@Override
		public void run()
		{
			JBLog.debug(LOG_TAG, "toggleNotification - run");
			
			int requests = RequestManager.getPendingCount();
			
			if (requests == 0) {
				scheduleHideNotification();
			}
			else if (requests == 1) {
				showRequestNotification(getString(R.string.VR), getResources().getString(R.string.JY, requests));
			}
			else {
				showRequestNotification(getString(R.string.VR), getResources().getString(R.string.JX, requests));
			}
		}
	};
    
    /**
     * Posts an ongoing notification under SYNC_NOTIFICATION_ID, replacing any earlier one with
     * that id, so repeated count changes update a single entry.
     */
    private void showRequestNotification(String title,String text)
    {
    	JBLog.debug(LOG_TAG, "showRequestNotification");


        Notification.Builder builder = new Notification.Builder(this);

		builder.setSmallIcon( R.drawable.EC)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.uk))
				.setOngoing(true)
				.setContentTitle(title)
				.setContentText(text);


        Notification notification =  builder.getNotification();
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(SYNC_NOTIFICATION_ID, notification);
    }

	/**
	 * Helper methods that push locally changed records to the server.
	 */

	public void syncEmotionNeedingXid(Context context, SQLiteDatabase db, String userXid) {
		// Selects moods with bit 4 set for User.getCurrent rather than the userXid argument, then
		// acts only on rows whose state is exactly 36, which is bits 4 and 32 together. A null
		// emotion sends a delete; any other value sends a post.
		JBLog.debug(LOG_TAG, "syncEmotionNeedingXid");
		final String mood_select = "user_xid = ? AND sync_state & ? != 0";
		String mUserXid = User.getCurrent().xid;
		String[] mood_args = new String[] {mUserXid, Integer.toString(4)};

		Emotion[] moods = Emotion.builder.query(db, null, mood_select, mood_args, null, null);
		if(moods != null) {
			for(Emotion mood : moods) {
				JBLog.error(LOG_TAG, "syncEmotionNeedingXid >>> " + BandManager.formatElapsedSeconds(Long.valueOf(mood.time_created).intValue()));
				if(mood.sync_state == 36) {
					JBLog.debug(LOG_TAG, "Sync. Needed");
					// Bit 32 is cleared and saved before the request runs: 36 & ~0x20 leaves 4, so
					// a later pass finds the row but no longer treats it as needing sync, unless
					// bit 32 is set again.
					mood.sync_state &= ~0x20;
					Emotion.builder.updateWhereEquals(db, mood, "_id");
					if (mood.emotion != null) {
						JBLog.debug(LOG_TAG, "POST EMOTION");
						new EmotionsRequest.PostEmotion(context, mood.id, mood.activity_xid, mood.emotion, mood.request_id, null).run();
					} else {
						JBLog.debug(LOG_TAG, "DELETE EMOTION");
						new EmotionsRequest.DeleteEmotion(context, mood.id, mood.xid, mood.activity_xid, mood.request_id, null).run();
					}
				} else {
					JBLog.debug(LOG_TAG, "No Sync. Needed");
				}
			}
		}
	}

	/**
	 * Bit 1 takes priority. A weight with state 5 is sent as an update, one with state 4 and bit
	 * 32 clear is sent as a new log, and one with state 36 is not selected at all.
	 */
	public void syncWeights(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncWeights");

		// Reads as user_xid = ? AND ((bit 1 set) OR (bit 4 set AND bit 32 clear)). The user_xid
		// test applies to both groups.
		final String weight_select = "user_xid = ? AND (sync_state & ? != 0 OR sync_state & ? != 0 AND sync_state & ? = 0)";
		String[] weight_args = new String[] {userXid, Integer.toString(1), Integer.toString(4), Integer.toString(32)};

		BodyEvent[] weights = BodyEvent.builder.query(db, null, weight_select, weight_args, null, null);


		if(weights != null) {
			for(BodyEvent weight : weights) {
				if((weight.sync_state & 1) != 0) {
					new WeightRequest.UpdateWeightRequest(this, weight, null).run();
				} else if((weight.sync_state & 4) != 0) {
					new WeightRequest.LogWeightRequest(this, weight, null).run();
				}
			}
		}
	}

	/**
	 * Picks workouts with bit 1 set and bits 4 and 32 clear. State 3 matches, while states 5 and
	 * 33 do not.
	 */
	public void syncWorkoutPartialUpdate(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncWorkoutPartialUpdate");
		final String workout_select = "user_xid = ? AND sync_state & ? != 0 AND sync_state & ? = 0 AND sync_state & ? = 0";
		String[] workout_args = new String[] {userXid, Integer.toString(1), Integer.toString(4), Integer.toString(32)};

		Workout[] workouts = Workout.builder.query(db, null, workout_select, workout_args, null, null);

		if(workouts != null) {
			for(Workout workout : workouts) {
				JBLog.error(LOG_TAG, "syncWorkoutPartialUpdate >>> " + Utils.formatTimestampSeconds(Long.valueOf(workout.time_created).intValue()) + "\n" + workout.xid.toString());
				new WorkoutRequest.WorkoutPartialUpdate(context, workout, null).run();
			}
		}
	}

	/**
	 * Same shape of test, using bit 2. State 3 matches here as well, so such a workout gets a
	 * partial update and then a fetch by xid in the same pass.
	 */
	public void syncWorkoutProgressPending(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncWorkoutProgressPending");
		final String workout_select = "user_xid = ? AND sync_state & ? != 0 AND sync_state & ? = 0 AND sync_state & ? = 0";
		String[] workout_args = new String[] {userXid, Integer.toString(2), Integer.toString(4), Integer.toString(32)};

		Workout[] workouts = Workout.builder.query(db, null, workout_select, workout_args, null, null);

		if(workouts != null) {
			for(Workout workout : workouts) {
				JBLog.error(LOG_TAG, "syncWorkoutProgressPending >>> " + Utils.formatTimestampSeconds(Long.valueOf(workout.time_created).intValue()) + "\n" + workout.xid.toString());
				new WorkoutRequest.GetWorkoutFromServer(context, workout.xid, false, null).run();
			}
		}
	}

	/**
	 * Every meal with bit 4 set is posted as a NewMeal regardless of its other bits, including bit
	 * 32.
	 */
	public void syncMealNeedingXid(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncMealNeedingXid");

		final String meal_select = "user_xid = ? AND sync_state & ? != 0";
		String[] meal_args = new String[] {userXid, Integer.toString(4)};

		Food[] meals = Food.builder.query(db, null, meal_select, meal_args, null, null);

		if(meals != null) {
			for(Food meal : meals) {
				JBLog.error(LOG_TAG, "syncMealNeedingXid >>> %s ", Utils.formatTimestampSeconds(Long.valueOf(meal.time_created).intValue()));
				new MealRequest.NewMeal(context, meal, null).run();
			}
		}
	}

	/**
	 * Uses the same bit test as syncWorkoutPartialUpdate: bit 1 set and bits 4 and 32 clear.
	 */
	public void syncMealPartialUpdate(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncMealPartialUpdate");

		final String meal_select = "user_xid = ? AND sync_state & ? != 0 AND sync_state & ? = 0 AND sync_state & ? = 0";
		String[] meal_args = new String[] {userXid, Integer.toString(1), Integer.toString(4), Integer.toString(32)};

		Food[] meals = Food.builder.query(db, null, meal_select, meal_args, null, null);

		if(meals != null) {
			for(Food meal : meals) {
				JBLog.error(LOG_TAG, "syncMealPartialUpdate >>> " + Utils.formatTimestampSeconds(Long.valueOf(meal.time_created).intValue()) + "\n" + meal.xid.toString());
				new MealRequest.MealPartialUpdate(context, meal, null).run();
			}
		}
	}

	/**
	 * Each of the three settings syncs reloads the user row and tests one bit: 0x10 here for
	 * settings, 4 for goals and 1 for sharing. A missing row sends nothing.
	 */
	public void syncUserSettings(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncUserSettings");

		User mUser = User.builder.query(db, userXid);
		if(mUser != null) {
			if((mUser.sync_state & 0x10) != 0) {
				new SettingsRequest.UpdateSettings(context, mUser, null).run();
			}
		}
	}

	/**
	 * Tests bit 4 of the user row. Example: a row with state 5 sends a goals update here and a
	 * sharing update in syncSharingSettings, as two separate requests.
	 */
	public void syncGoalsSettings(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncGoalsSettings");
		User mUser = User.builder.query(db, userXid);
		if(mUser != null) {
			if((mUser.sync_state & 4) != 0) {
				new SettingsRequest.UpdateGoals(context, mUser, null).run();
			}

		}
	}

	/**
	 * Tests bit 1 of the freshly loaded user row, so it sees any state the two earlier settings
	 * requests may have stored.
	 */
	public void syncSharingSettings(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncSharingSettings");
		User mUser = User.builder.query(db, userXid);
		if(mUser != null) {
			if((mUser.sync_state & 1) != 0) {
				new SettingsRequest.UpdateSharing(context, mUser, null).run();
			}

		}
	}
	
	/**
	 * Sends the stored settings only while the row records no earlier request id; when no row
	 * exists, nothing is sent.
	 */
	public void syncNotificationSettings(Context context, SQLiteDatabase db, String userXid) {
		JBLog.debug(LOG_TAG, "syncNotificationSettings()");
		NotificationSettings notificationSettings = NotificationSettings.builder.query(db, userXid);
		if(notificationSettings != null) {
			// Only if no request is pending.
			if(notificationSettings.request_id == null) {
				new SettingsRequest.UpdateNotificationSettings(context, userXid, null).run();
			}
		}
	}

    /**
     * Posts one GpsLocationRequest per row the builder returns for the user xid, in the returned
     * order.
     */
    private void syncGpsLocations(Context context, SQLiteDatabase db, String userXid){
        JBLog.debug(LOG_TAG, "syncGPSLocations");
        GpsLocation[] gpsLocations = GpsLocation.builder.query(db, "xid", userXid);

        if(gpsLocations!=null){
            for(int i=0; i<gpsLocations.length;i++){
                new GpsLocationRequest(context, gpsLocations[i], null).run();
            }
        }
    }

    //region band icons
    private void updateBandStatusNotificationIcon(int icon_id) {
        // An icon_id of 0, no current band, or an Android_wear band cancels the band notification.
        // Otherwise a launcher-style notification titled with the band type label is posted under
        // BAND_NOTIFICATION_ID.
        JBLog.debug(LOG_TAG, "updateBandStatusNotificationIcon()");

		BandManager bManager =  BandManager.getInstance();
        JBand _band = bManager.getCurrentBand();
        if ((icon_id == 0) || (_band == null)||(_band.getBandType()== BandManager.BandType.Android_wear)) {
            cancelBandStatusNotification();
        }else {
            String message;
            long lastEventSync;

            // For icon jC, or for a band that is not ready, the text shows the day and time of the
            // last event sync in the default time zone. Every other icon gets its text from
            // getBandStatusText.
            if ((icon_id == R.drawable.jC) || (!_band.isReady())) {
                lastEventSync = _band.getLastEventSyncTime();
                // A last sync time of 0 or less gives empty text, so no day or time is formatted.
                if (lastEventSync > 0) {
                    String dayLabel = LifelineUtils.getInstance().formatDayOrDate(lastEventSync, TimeZone.getDefault().getID(), false, false);
					String formattedTime = TimeZoneUtils.formatForTimezone(lastEventSync, DateFormat.getTimeFormat(getApplicationContext()),  TimeZone.getDefault().getID());
					message = getApplicationContext().getString(R.string.az, dayLabel, formattedTime);
                } else {
                    message = "";
				}
            }else{
				message = getBandStatusText(icon_id);
            }

            //generic intent
            Intent categoryStartupIntent = new Intent(this, LaunchActivity.class);
            categoryStartupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            categoryStartupIntent.setAction(Intent.ACTION_MAIN);
            categoryStartupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 0 and flags 0 mean that every band notification shares one
            // PendingIntent, which opens LaunchActivity as a launcher start.
            PendingIntent bandPairingIntent = PendingIntent.getActivity(this, 0, categoryStartupIntent, 0);

            String bandLink="";
            bandLink = _band.getBandType().getLabel();

			Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(icon_id)
					.setOngoing(true)
					.setContentTitle(bandLink)
					.setContentIntent(bandPairingIntent)
					.setContentText(message);

            Notification notification =  builder.build();
            // Failures from notify are only logged, so any earlier band notification stays as it
            // was.
            try {
                // Covers calls made before onCreate has assigned the field.
                if (notificationManager== null){
   					notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                }
            notificationManager.notify(BAND_NOTIFICATION_ID, notification);
            } catch (Exception e){
                JBLog.debug(LOG_TAG,"Exception "+ e);
            }
        }
    }

	/**
	 * Maps groups of drawable ids to one string each, using switch fall-through for ids that share
	 * a text.
	 */
	private String getBandStatusText(int icon_id){
        String message;
        switch (icon_id){
            case R.drawable.dc:
            case R.drawable.xv:
            case R.drawable.De:
                message= getString(R.string.aH);
                break;

            case R.drawable.xx:
            case R.drawable.Dh:
            case R.drawable.jC:
                message = getString(R.string.dJ);
                break;

            case R.drawable.nG:
            case R.drawable.Dc:
                message = getString(R.string.aG);
                break;

            case R.drawable.nH:
            case R.drawable.xR:
            case R.drawable.Dm:
                message = getString(R.string.fN);
                break;


            case R.drawable.nI:
            case R.drawable.xU:
            case R.drawable.Dq:
                message = getString(R.string.kb);
                break;

            case R.drawable.nJ:
                message = getString(R.string.nq);
                break;

            case R.drawable.nK:
            case R.drawable.xZ:
            case R.drawable.Dw:
                message = getString(R.string.fP);
                break;

            case R.drawable.nL:
            case R.drawable.yb:
            case R.drawable.Dy:
                message = getString(R.string.aI);
                break;

            case R.drawable.xt:
                message = getString(R.string.aJ);
                break;

            // Any id not listed falls back to dJ, the same text as the xx, Dh and jC group.
            default:
                message = getString(R.string.dJ);
        }
        return message;
    }
    /**
     * Forwards every icon change straight to updateBandStatusNotificationIcon, so an icon of 0
     * cancels the band notification.
     */
    @Override
    public void onIconChanged(int iconId) {
		JBLog.debug(LOG_TAG, "setBandStateChangeListener() iconId = %d ", iconId);
		updateBandStatusNotificationIcon(iconId);
	}

    /**
     * Does nothing until onCreate has set notificationManager, which happens after the band
     * listener is installed.
     */
    private void cancelBandStatusNotification() {
        JBLog.debug(LOG_TAG, "cancelBandStatusNotification()");
        if (notificationManager != null) {
           notificationManager.cancel(BAND_NOTIFICATION_ID);
        }
    }
    //endregion

    private  RequestManager.Observer requestObserver = new RequestManager.Observer()
	{
		// Installed in onCreate and removed in onDestroy. Each change posts the same
		// toggleNotificationTask, so rapid changes queue several runs, and each run reads the
		// count current at that moment.
		@Override
		public void onChanged()
		{
			JBLog.debug(LOG_TAG, "RequestManager.Observer - onPendingRequestChanged");

			// Handle the change on the service's handler thread.
			handler.post(toggleNotificationTask);
		}
	};
	
	/**
	 * After a manual workout post reports back, reruns the partial-update and progress syncs for
	 * the current user, so workouts whose state now matches those selections go out without
	 * waiting for the next pass. Nothing happens when no user is logged in.
	 */
	private ArmstrongTask.OnTaskResultListener<Workout> workoutResultListener = new ArmstrongTask.OnTaskResultListener<Workout>()
	{
		@Override
		public void onResult(Workout result, ArmstrongTask<Workout> task) {
            JBLog.debug(LOG_TAG, "OnTaskResultListener<Workout> onResult" );
			SQLiteDatabase db = ArmstrongProvider.getDatabase();
			final Context context = UPService.this;

			final User user = User.getCurrent();
			if(user == null || user.xid == null) {
				return;
			}
			final String userXid = user.xid;

            syncWorkoutPartialUpdate(context, db, userXid);
            syncWorkoutProgressPending(context, db, userXid); 
		}
	};

    //region motion sensor change
    public static void unregisterStepSensor() {
        // Does nothing without a running instance. Otherwise it stops the active step source and
        // clears stepSensorActive, so a later registerStepSensor can start again.
        if (instance != null) {
            JBLog.debug(LOG_TAG, "deregisterSensorListener()");
            // Stops whichever source registerStepSensor used: the platform listener when no
            // SmotionPedometer exists, otherwise stop().
            if (instance.smotionPedometer== null) {
                SensorManager manager = (SensorManager) instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                manager.unregisterListener(instance.stepSensorListener);
            }
            if (instance.smotionPedometer!=null) {
                instance.smotionPedometer.stop();
            }
            instance.stepSensorActive = false;
        }
    }

    /**
     * Returns early without an instance or when tracking is already active. It tries the Smotion
     * pedometer first, with callbacks delivered on the main looper; any exception is logged,
     * passed to FabricLog, and leaves smotionPedometer null.
     */
    public static void registerStepSensor() {
        if (instance == null) {
            return;
        }
        if (instance.stepSensorActive)  return;
        JBLog.debug(LOG_TAG, "registerSensorListener()");

		try {
            JBLog.debug(LOG_TAG, "");
            // Cleared first, so a pedometer from an earlier registration is not taken for a
            // successful start if this attempt throws.
            instance.smotionPedometer = null;
            instance.smotion = new Smotion();
            instance.smotion.initialize(instance);
            SmotionPedometer pedometer = new SmotionPedometer(Looper.getMainLooper(),instance.smotion);
            pedometer.start(instance.pedometerListener);
            // Assigned only after start returns, so a throw from initialize, the constructor or
            // start keeps the field null and selects the fallback below.
            instance.smotionPedometer = pedometer;
        } catch (IllegalArgumentException e) {
            JBLog.debug(LOG_TAG, Log.getStackTraceString(e));
            FabricLog.logMotionPedometerException(e);
        } catch (IllegalStateException e) {
            JBLog.debug(LOG_TAG, Log.getStackTraceString(e));
            FabricLog.logMotionPedometerException(e);
        } catch (SsdkUnsupportedException e) {
            // Error handling
            JBLog.debug(LOG_TAG, Log.getStackTraceString(e));
            FabricLog.logMotionPedometerException(e);
            switch (e.getType()) {
                case 0:
                    JBLog.debug(LOG_TAG,"The device is not a Samsung device");
                    break;
                case 1:
                    JBLog.debug(LOG_TAG,"The device does not support Samsung Motion");
                    break;
                default:
                    JBLog.debug(LOG_TAG,"Uncaptured Samsung Motion library Error type:"+e.getType());
                    break;
            }
        } catch (Exception e) {
            JBLog.debug(LOG_TAG, Log.getStackTraceString(e));
            FabricLog.logMotionPedometerException(e);
        }

        // The fallback runs only when no SmotionPedometer was started successfully.
        if (instance.smotionPedometer == null) {
		// Get an instance of the SensorManager
    		SensorManager manager = (SensorManager) instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    		// getDefaultSensor may return null on hardware without a step counter, and that value
    		// is passed on unchanged.
    		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // SENSOR_DELAY_UI with a maximum report latency of 0 asks for events to be delivered
            // without batching.
            manager.registerListener(instance.stepSensorListener, sensor, SensorManager.SENSOR_DELAY_UI, 0);
        }
        // Set even when both sources failed, so later calls return early until
        // unregisterStepSensor runs.
        instance.stepSensorActive = true;
    }

    /**
     * Returns false whenever the service is not running; otherwise it reports the flag as
     * registerStepSensor left it.
     */
    public static boolean isStepSensorRegistered(){
        return  (instance==null)? false: instance.stepSensorActive;
    }

    /**
     * Registered only by the fallback path of registerStepSensor, and removed by
     * unregisterStepSensor when no pedometer exists.
     */
    private final SensorEventListener stepSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The event values represent the total number of steps the user has taken
            // starting from last reboot.
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                JBLog.debug("BandlessStepCollector", "onSensorChanged");
                // values[0] is a float, and the cast truncates it to int before it is stored and
                // passed on.
                stepCount = (int) event.values[0];
                // event.timestamp is in nanoseconds, so dividing by 1000 logs the time in
                // microseconds.
                JBLog.debug("BandlessStepCollector", "Co-processor step count= %d, time = %d", stepCount,event.timestamp /1000);
                BandlessStepCollector.getInstance().updateSteps(stepCount , "onSensorChanged");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // No need to handle this
        }
    };

    /**
     * Registered in onCreate for both screen actions; screen-off only logs. It reads instance,
     * which onCreate sets before registering this receiver.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JBLog.debug(LOG_TAG, "onReceive(" + intent +")");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // On screen-on, the steps BandlessStepCollector has gathered are uploaded only
                // while step tracking is marked active.
                if (instance.stepSensorActive) {
                    JBLog.debug("BandlessStepCollector", "ACTION_SCREEN_ON: %d", stepCount);
                    BandlessStepCollector.getInstance().uploadCollectedSteps();
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                JBLog.debug(LOG_TAG, "ACTION_SCREEN_OFF");
            }
        }
    };

    /**
     * Runs on the main looper given to SmotionPedometer in registerStepSensor. Null info is
     * ignored.
     */
    final SmotionPedometer.ChangeListener pedometerListener = new SmotionPedometer.ChangeListener () {
        @Override
        public void onChanged(SmotionPedometer.Info info) {
            if (info!=null){
                // Reads the count at index 0 and truncates it to int before logging it and passing
                // it to BandlessStepCollector.
                stepCount = (int) info.getCount(0);
                JBLog.debug("BandlessStepCollector", "SAMSUNG: step count = %d, time = %d", stepCount, info.getTimeStamp() /1000);
                BandlessStepCollector.getInstance().updateSteps(stepCount,"SmotionPedometer.onChanged");
            }
        }
    };
    //endregion

}
