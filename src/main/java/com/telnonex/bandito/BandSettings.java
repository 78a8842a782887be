/*
 * Reads and writes sync and connection settings in a fixed preferences file opened in private mode
 * (mode 0). setContext must be called before any getter or setter, because every access goes
 * through the stored context. Each setter commits synchronously and then posts
 * GLOBAL_CONFIG_CHANGE on the EventBus, so subscribers can read the values again. Getters return
 * fixed defaults when a key is absent.
 */
package com.telnonex.bandito;

import android.content.Context;
import android.content.SharedPreferences;

import galmerio.EventBus;
import galmerio.InternalEventType;

/**
 * Static methods to retrieve and set the sync and connection preferences.
 */
public final class BandSettings
{
	/**
	 * Context stored by setContext; it stays null until then, and every preference access depends
	 * on it.
	 */
	private static Context context;

	public static void setContext(Context ctx)
	{
		context = ctx;
	}

	private static SharedPreferences getPrefs()
	{
		return context.getSharedPreferences("MotionXPrefs", 0);
	}

	private static SharedPreferences.Editor getPrefsEditor()
	{
		return context.getSharedPreferences("MotionXPrefs", 0).edit();
	}

	public static int getForegroundSyncInterval()
	{
		return getPrefs().getInt("SYNC_INTERVAL_FG", 1);
	}

	/**
	 * Writes only SYNC_INTERVAL; getForegroundSyncInterval reads the separate SYNC_INTERVAL_FG
	 * key, which no setter here changes.
	 */
	public static void setSyncInterval(int interval)
	{
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putInt("SYNC_INTERVAL", interval);
		// commit finishes writing before the change is posted, so a subscriber that reads the
		// setting again sees the new value.
		editor.commit();
		notifyConfigChanged();
	}

	public static int getSyncInterval()
	{
		return getPrefs().getInt("SYNC_INTERVAL", 20);
	}


	public static int getConnectRateForeground()
	{
		return getPrefs().getInt("CONNECT_RATE_FG", 200);
	}

	public static int getConnectRateBackground()
	{
		return getPrefs().getInt("CONNECT_RATE_BG", 1000);
	}

	public static int getConnectRateFastest()
	{
		return getPrefs().getInt("CONNECT_RATE_FASTEST", 50);
	}

	public static void setBackgroundSuspend(boolean isEnabled)
	{
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putBoolean("BG_SUSPEND", isEnabled);
		editor.commit();
		notifyConfigChanged();
	}

	public static boolean isBackgroundSuspended()
	{
		return getPrefs().getBoolean("BG_SUSPEND", false);
	}

	private static void notifyConfigChanged()
	{
		EventBus.getInstance().post(InternalEventType.GLOBAL_CONFIG_CHANGE);
	}
}
