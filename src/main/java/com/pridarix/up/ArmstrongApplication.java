/*
 * Sets up the process-wide state of the app and keeps a few pieces of it for the rest of the code.
 * onCreate runs a fixed sequence: it chains a crash handler, starts crash reporting and logging,
 * loads endpoint overrides, detects Google services, registers feed event types on the shared JSON
 * mapper and opens the database, and only then starts the band, push, font, cache and service
 * components. A crash flag in the app preferences is written by the crash handler and read at the
 * next start, so a normal restart can be told apart from a crash. Foreground changes are debounced
 * and then passed on to system events, the band manager and a local broadcast.
 */
package com.pridarix.up;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.framework.AnalyticsDatabase;
import com.pridarix.framework.appterminal.AppCommand;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.JBLogConfig;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Feed;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.feed.Achievement;
import com.pridarix.up.datamodel.feed.AppPostEvent;
import com.pridarix.up.datamodel.feed.BodyEvent;
import com.pridarix.up.datamodel.feed.CardiacEvent;
import com.pridarix.up.datamodel.feed.Conversation;
import com.pridarix.up.datamodel.feed.DuelEvent;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.datamodel.feed.FeedHeartRate;
import com.pridarix.up.datamodel.feed.FeedSleepRecovery;
import com.pridarix.up.datamodel.feed.FeedWorkoutRecovery;
import com.pridarix.up.datamodel.feed.FriendJoined;
import com.pridarix.up.datamodel.feed.Insight;
import com.pridarix.up.datamodel.feed.Meal;
import com.pridarix.up.datamodel.feed.Message;
import com.pridarix.up.datamodel.feed.Mood;
import com.pridarix.up.datamodel.feed.Move;
import com.pridarix.up.datamodel.feed.PlanJoined;
import com.pridarix.up.datamodel.feed.Pledge;
import com.pridarix.up.datamodel.feed.Sleep;
import com.pridarix.up.datamodel.feed.TeamJoined;
import com.pridarix.up.datamodel.feed.UserJoined;
import com.pridarix.up.datamodel.feed.Water;
import com.pridarix.up.datamodel.feed.Wellness;
import com.pridarix.up.datamodel.feed.WellnessGroupMove;
import com.pridarix.up.datamodel.feed.Workout;
import com.pridarix.up.googlenow.GoogleNowHelper;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.TerminalCmd;
import com.pridarix.up.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

public class ArmstrongApplication extends Application {

	private static final String TAG = "ArmstrongApplication";
	/**
	 * Set in onCreate and cleared in onTerminate, so getInstance returns null before onCreate has
	 * run; checkPreviousCrash, the crash handler and ArmstrongProvider all reach preferences
	 * through it.
	 */
	private static ArmstrongApplication instance;
	/**
	 * Read only once, in onCreate, so it must be set before the application is created for the
	 * debug terminal and DebugService to start.
	 */
	public static boolean debugEnabled = false;
	public static String versionLabel;

	/**
	 * Keys are held weakly, so an entry can vanish once its key string has no other strong
	 * reference; takeValue then returns null, just as it does for a key never stashed.
	 */
	private WeakHashMap<String,Object> pendingValues = new WeakHashMap<String,Object>();

	/**
	 * The requested state: cleared at once when a background request arrives, while
	 * foregroundState changes only after the debounce in setForeground.
	 */
	private boolean foreground = false;

	/**
	 * The state that was last acted on; it differs from foreground during the 300 ms window after
	 * a background request.
	 */
	private boolean foregroundState = false;

	/**
	 * Set by detectGoogleServices at startup and overwritten by setChinaBuild.
	 */
	private boolean googleServicesPresent = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The previous handler is kept so crashHandler can pass the crash on after recording it.
		defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		// Set up Crashlytics
		Fabric.with(new Fabric.Builder(new FabricContextWrapper(this))
			.kits(new Crashlytics())
			.appIdentifier(getFabricAppId(this))
			.build());

		instance = this;

		// Log output goes only to log4j; logcat, verbose and Crashlytics logging are turned off.
		final JBLogConfig config = new JBLogConfig();
		config.setLog4jEnabled(true)
				.setCrashlyticsEnabled(false)
				.setLogcatEnabled(false)
				.setTag("UPCLASSIC")
				.setVerboseEnabled(false);

        JBLog.init(this, config);

		// The saved endpoint choice must be read before the first URL is built.
		NudgeUrl.loadOverrides();

		AnalyticsDatabase.open(this);

		JBLog.debug(TAG, "Application Started");

		// Has to come before AnalyticsEvent.init, which takes hasGoogleServices() as an argument.
		detectGoogleServices();

		AnalyticsEvent.init(this, hasGoogleServices(), 52653, "4.29.0");
		AnalyticsEvent.logToFabricAnswers = Features.getFeatures().isEnabled("up_enable_fabric");
		AnalyticsEvent.logToPridarixServer = Features.getFeatures().isEnabled("up_client_eventing");

		// Maps each feed type string to its model class, and "app_post" and "app_event" both map
		// to AppPostEvent. Registering the module on Builder.mapper makes every Event read through
		// that mapper go through this deserializer, so it must be in place before any feed JSON is
		// parsed.
		final Event.EventDeserializer deserializer = new Event.EventDeserializer();
		deserializer.registerEvent("workout", Workout.class);
		deserializer.registerEvent("move", Move.class);
		deserializer.registerEvent("wellness_group_move", WellnessGroupMove.class);
		deserializer.registerEvent("meal", Meal.class);
		deserializer.registerEvent("sleep", Sleep.class);
		deserializer.registerEvent("friend_joined", FriendJoined.class);
		deserializer.registerEvent("team_joined", TeamJoined.class);
		deserializer.registerEvent("plan_joined", PlanJoined.class);
		deserializer.registerEvent("message", Message.class);
		deserializer.registerEvent("mood", Mood.class);
		deserializer.registerEvent("water", Water.class);
		deserializer.registerEvent("body", BodyEvent.class);
		deserializer.registerEvent("cardiac", CardiacEvent.class);
		deserializer.registerEvent("app_post", AppPostEvent.class);
		deserializer.registerEvent("app_event", AppPostEvent.class);
		deserializer.registerEvent("user_joined", UserJoined.class);
		deserializer.registerEvent("achievement", Achievement.class);
		deserializer.registerEvent("pledge", Pledge.class);
		deserializer.registerEvent("wellness_communication", Wellness.class);
        deserializer.registerEvent("duel", DuelEvent.class);
		deserializer.registerEvent("insight", Insight.class);
		deserializer.registerEvent("sleep_recovery", FeedSleepRecovery.class);
		deserializer.registerEvent("workout_recovery", FeedWorkoutRecovery.class);
		deserializer.registerEvent("heartrate", FeedHeartRate.class);
		deserializer.registerEvent("conversation", Conversation.class);

		final SimpleModule module = new SimpleModule("EventDeserializerModule", new Version(1, 0, 0, null));
		module.addDeserializer(Event.class, deserializer);
		
		Builder.mapper.registerModule(module);

		// Opens the database, which creates or upgrades the schema; that step writes to
		// getPreferences(), so instance must already be set.
		ArmstrongProvider.initialize(this);

		// The debug terminal runs before the band libraries, which register their commands on it.
		if (debugEnabled) {
			AppCommand.startInstance();
			TerminalCmd.registerCommands();
			startService(new Intent(this, DebugService.class));
		}

		BandManager.init(this);

		GCMClient.init(this);

		GoogleNowHelper.scheduleTokenCheck(this);

		FontUtil.init(this);

		LruCacheManager.initialize(getApplicationContext());

		verifyInstalledPackage();

		startService(new Intent(this, UPService.class));

		Utils.installHttpCache(this);

		ConnectionListener.updateConnectionState(this);

		checkPreviousCrash();

		SystemEventRequest.postPendingRequests(null);

		SystemEventRequest.postEvents(null, 0);

		// The feed table is purged on a separate thread so that onCreate does not wait on the
		// database.
		new Thread() {
			@Override
			public void run() {
				Feed.purgeTable();
			}
		}.start();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		JBLog.debug(TAG, "Application terminated");

		instance = null;

		HttpResponseCache cache = HttpResponseCache.getInstalled();

		if (cache != null) {
			cache.flush();
		}

		UpApiRequest.reset();

		ActiveBand.destroy();

		SpartaLibrary.shutdown();
	}

	public static ArmstrongApplication getInstance() {
		return instance;
	}

	@Deprecated
	public void stashValue(String key, Object value) {
		pendingValues.put(key, value);
	}

	@Deprecated
	public Object takeValue(String key) {
		return pendingValues.remove(key);
	}

	public SharedPreferences getPreferences() {
		return getSharedPreferences("com.pridarix.up.preferences", MODE_PRIVATE);
	}

	private static final String CRASH_FLAG_KEY = "app_crashed";
    private static final String CHINA_BUILD_KEY = "china_build";

	/**
	 * Three cases: flag missing (first run ever) posts nothing; flag false (last run ended without
	 * a crash) saves an app-restarted event and logs it to Answers; flag true (crashHandler ran)
	 * posts nothing, because the crash event was already saved. In every case the flag is then
	 * reset to false for this run.
	 */
	private void checkPreviousCrash() {
		SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();

		if (sp.contains(CRASH_FLAG_KEY) && !sp.getBoolean(CRASH_FLAG_KEY, false)) {

            JBLog.debug(TAG, "App started without previous crash. Posting restart event.");

			SystemEvent.appRestarted().save();
            // Fabric Answers
            Answers.getInstance().logCustom(SystemEvent.appRestartedFabricEvent());
        }

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(CRASH_FLAG_KEY, false);
		// commit writes synchronously; the crash handler relies on the same call so that the flag
		// is on disk before the process dies.
		editor.commit();
	}

	private Thread.UncaughtExceptionHandler defaultCrashHandler;

	// Records the crash before handing it to the previous default handler.
	private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

            // The flag is written before handing off, because the default handler usually ends the
            // process.
            JBLog.debug(TAG, "UncaughtException - CRASH - saving to shared preferences.", ex);

			SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(CRASH_FLAG_KEY, true);
			editor.commit();

			SystemEvent.appCrashed().save();

			// A plain JVM (Robolectric) has no previous handler; the trace is then printed as the JVM would.
			if (defaultCrashHandler != null) {
				defaultCrashHandler.uncaughtException(thread, ex);
			} else {
				ex.printStackTrace();
			}
		}
	};

	private String userAgent;


	public String getUserAgent() {
		
		if(userAgent != null) {
			return userAgent;
		}

		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			if(version.split("\\.").length == 4) {
				int position = version.lastIndexOf(".");
				version = version.substring(0, position);
			}
			
			userAgent = Utils.getUserAgent();

			userAgent = "NudgeAndroid/" + version + " " + (!hasGoogleServices() ? "China " : "") + userAgent;

            JBLog.debug(TAG, "The useragent is %s", userAgent);

			return userAgent;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;

	}

	/**
	 * A background request is acted on only after 300 ms, and the delayed task reads the
	 * foreground field at that time, not the argument. Example: activity A pauses (false) and B
	 * resumes (true) 100 ms later; the task then sees true and no background transition happens.
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the main thread.
	 */
	public void setForeground(final boolean foreground) {

		if( this.foreground && !foreground ) {

			this.foreground = false;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateForeground(ArmstrongApplication.this.foreground);
				}
			},300);

		}

		if ( foreground ) {
			updateForeground(true);
		}

	}

	/**
	 * Events, band callbacks and the broadcast fire only when the state actually changes, so
	 * repeated calls with the same value do nothing. GCM registration runs on each move of the
	 * requested state from false to true.
	 */
	private void updateForeground(boolean foreground) {
		
		if ( foregroundState != foreground ) {

            JBLog.info(TAG, "Foreground > " + foreground);

			foregroundState = foreground;
			
			if ( foregroundState ) {

				SystemEvent.onAppForegrounded().save();

				BandManager.getInstance().onForeground();

				Intent intent = new Intent("com.pridarix.up.APP_FOREGROUNDED");

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

			} else {

				SystemEvent.resetLastPageView();

				SystemEvent.onAppBackgrounded().save();

				BandManager.getInstance().onBackground();
			}
		}
		
		if ( !this.foreground && foreground ) {
			GCMClient.getInstance().register();
		}

		this.foreground = foreground;
		
	}

	public boolean isForeground() {
		return foreground;
	}
	
	/**
	 * Held weakly so that the application does not keep a finished activity alive;
	 * getCurrentActivity returns null when none was set or it has been collected.
	 */
	private WeakReference<Activity> currentActivity = null;
	
	public Activity getCurrentActivity() {
		return currentActivity != null ? currentActivity.get() : null;
	}
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = new WeakReference<Activity>(currentActivity);
	}

	/**
	 * Scans every installed package for the Google Services Framework package name and stops at
	 * the first match; it runs only once, in onCreate.
	 */
	private void detectGoogleServices() {

		PackageManager pm = this.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		for(PackageInfo p : packages) {

			if (p.packageName.equals("com.google.android.gsf")) {
				googleServicesPresent = true;
				break;
			}
		}

        JBLog.debug(TAG, "Google services are present : %s ", String.valueOf(googleServicesPresent));

	}
	public boolean hasGoogleServices() {
		return googleServicesPresent;
	}

	public boolean hasCamera() {
		return Camera.getNumberOfCameras() > 0;
	}

	private void verifyInstalledPackage() {
		PackageInfo pInfo = null;

		try {
			pInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private boolean chinaBuild = false;

	/**
	 * Forces googleServicesPresent to the opposite of the flag and clears the cached user agent.
	 * The flag is stored in the default shared preferences, not in getPreferences(), and only
	 * isChinaBuild reads it back; after a restart hasGoogleServices comes from
	 * detectGoogleServices again.
	 */
	public void setChinaBuild( boolean set ) {

		chinaBuild = set;

		googleServicesPresent = !chinaBuild;

		userAgent = null;

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).edit();
        editor.putBoolean(ArmstrongApplication.CHINA_BUILD_KEY, set);
        editor.commit();

	}

	/**
	 * Reads the stored flag again on every call and updates the field with it.
	 */
	public boolean isChinaBuild() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance());
		chinaBuild = preferences.getBoolean(CHINA_BUILD_KEY, false);
		return chinaBuild;
	}

  /**
   * Returns the real package name and writes a warning log line on each call.
   */
  private static String getFabricAppId(Context context) {
    final String appId = context.getPackageName();
    Log.w("ArmstrongApplication", "FabricAppIdentifier > " + appId);
    return appId;
  }

  /**
   * Reports its package name to Fabric through getFabricAppId, so the identifier Fabric sees
   * follows whatever that method returns.
   */
  static class FabricContextWrapper extends ContextWrapper {

    public FabricContextWrapper(final Context base) {
      super(base);
    }

    @Override public String getPackageName() {
      return getFabricAppId(getBaseContext());
    }
  }
}
