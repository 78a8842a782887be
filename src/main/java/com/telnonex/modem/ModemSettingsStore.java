/*
 * Keeps modem settings in the private "FPMS" SharedPreferences and caches them in static fields
 * that the getters return. loadSettings must run before any getter. It fills the cache and reads
 * the music stream's maximum volume. It also wipes the stored values back to a fresh signature
 * whenever the stored device fingerprint, modem revision or build tag differ, or path or speed is
 * missing. savePath and setSpeed write through to the preferences.
 */
package com.telnonex.modem;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import com.telnonex.support.AppContext;

/**
 * Read/Write SharedPreferences that persist over application restarts
 */
class ModemSettingsStore
{
	/**
	 * Holds an index into pathCodes (0 or 1), or -23 when no path is stored; pathFromCode turns
	 * the index back into a code.
	 */
	private static int path;
	private static ModemTypes.ModemMode speed;
	private static int volumeLevel;
	private static int maxVolume;

	private static final int[] pathCodes = new int[] { 6, 1 };

	static boolean loadSettings()
	{
		boolean bSettingsLoaded = false;

		SharedPreferences prefs = AppContext.getContext().getSharedPreferences("FPMS", Context.MODE_PRIVATE);

		AudioManager audioMngr = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioMngr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		String storedVersion = prefs.getString("version", "");
		path = prefs.getInt("path", -23);
		speed = ModemTypes.ModemMode.fromCode(prefs.getInt("speed", -1));
		volumeLevel = prefs.getInt("volumeLevel", maxVolume);
		int storedModemRev = prefs.getInt("modemRevision", -1);
		String storedBuildType = prefs.getString("buildType", "");

		// Reset and rebuild settings if anything has changed
		boolean versionChanged = !storedVersion.equals(Build.FINGERPRINT);

		// After a reset only the signature keys are stored, so each later load still resets until
		// both path and speed have been saved.
		boolean smellsFishy = versionChanged || path == -23 || speed == ModemTypes.ModemMode.MODE_UNKNOWN || storedModemRev != 10
			|| !storedBuildType.equals("RELEASE");

		if (smellsFishy)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			// clear drops any stored path, speed and volumeLevel before the signature is written
			// back.
			prefEditor.clear();
			prefEditor.putString("version", Build.FINGERPRINT);
			prefEditor.putString("buildType", "RELEASE");
			prefEditor.putInt("modemRevision", 10);
			prefEditor.commit();
			path = -23;
			speed = ModemTypes.ModemMode.MODE_UNKNOWN;
			volumeLevel = maxVolume;
			bSettingsLoaded = false;
		}
		else
		{
			bSettingsLoaded = true;
		}
	
		return bSettingsLoaded;
	}

	/**
	 * Index 0 gives 6 and index 1 gives 1; any other value, including -23, gives -23.
	 */
	static int pathFromCode(int code)
	{
		if (code >= 0 && code < 2)
			return pathCodes[code];
		else
			return -23;
	}

	/**
	 * Stores the index of code in pathCodes rather than the code itself, or -23 when it is not
	 * listed. The settings' current level is saved as well.
	 */
	public static void savePath(int code)
	{
		SharedPreferences.Editor prefEditor = AppContext.getContext().getSharedPreferences("FPMS", Context.MODE_PRIVATE).edit();
		int c = 0;
		// Scans for code: 6 stops at 0, 1 stops at 1, and an unlisted code such as 5 runs to 2,
		// which becomes -23. The cached path field is not changed here.
		for (; c < 2 && code != ModemSettingsStore.pathCodes[c]; ++c)
			;
		c = c == 2 ? -23 : c;
		prefEditor.putInt("path", c);
		prefEditor.putInt("volumeLevel", ModemSettings.getInstance().getLevel());
		prefEditor.commit();
	}

	static int getPath()
	{
		return path;
	}

	static ModemTypes.ModemMode getSpeed()
	{
		return speed;
	}

	static void setSpeed(ModemTypes.ModemMode modemSpeed)
	{
		speed = modemSpeed;

		SharedPreferences.Editor prefEditor = AppContext.getContext().getSharedPreferences("FPMS", Context.MODE_PRIVATE).edit();
		prefEditor.putInt("speed", speed.getCode());
		prefEditor.commit();
	}

	static int getVolumeLevel()
	{
		return volumeLevel;
	}

	static int getMaxVolume()
	{
		return maxVolume;
	}

	static int getDefaultVolume()
	{
		// Integer arithmetic gives three quarters of the level count: maxVolume 15 gives 3*16/4 =
		// 12, and maxVolume 7 gives 6.
		return 3 * (maxVolume + 1) / 4;
	}

}
