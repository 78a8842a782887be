/*
 * Starts and stops the whole band library. init stores the Android context, sets up the time
 * library, settings, audio and database helpers, opens the session and database, clears and
 * reapplies timeline slots, then starts band sessions on a delayed thread. term tears all of this
 * down in reverse, and the initialized flag gates both, so calls must alternate init, term, init.
 * Both lifecycle methods and the thread's start check share the class lock. quickCheckMxuPackage
 * stands alone and validates a firmware package without touching any of this state.
 */
package com.telnonex.activeband;

import android.content.Context;
import android.location.Location;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.bandito.ABWirelessDeviceFinderImpl;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.BandSettings;
import com.telnonex.bandito.BandSynchronizer;
import com.telnonex.bandito.BandSyncManager;
import com.telnonex.bandito.SessionHolder;
import com.telnonex.modem.HeadsetAudioRecorder;
import com.telnonex.modem.ModemAudioSession;
import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandSessionManager;
import com.telnonex.synchromesh.ResultCode;

import galmerio.BandDevice;
import galmerio.DataFileNames;
import galmerio.EventBus;
import galmerio.InternalEventType;
import galmerio.EnumCodes;
import galmerio.FeatureFlags;
import galmerio.FirmwareLoader;
import galmerio.GeoPoint;
import galmerio.ImageSet;
import galmerio.RecordIndex;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;
import galmerio.DatabaseHelper;

import net.danlew.android.joda.JodaTimeAndroid;

/****************************************/
/** ABLibrary							**/
/****************************************/

public class ABLibrary
{
	/**
	 * Set only at the end of a successful init and cleared by term; init throws while it is set.
	 */
	private static boolean initialized;

	/**
	 * The thread that starts the sessions of the current init. term clears it, so a start still
	 * waiting when its library closes does not start the sessions of the next one.
	 */
	private static Thread sessionStarter;
	
	private static final Logger logger = Logger.forClass(ABLibrary.class);
	
	
	/****************************************************************************/
	/**                               Init                                     **/
	/****************************************************************************/
	
	
	public static ABResult init(Context context, String dbFileName)
		{return ABLibrary.init(context, dbFileName, null);}
	
	
	/**
	 * Stores the context in AppContext before the synchronized init, which reads it back from
	 * there, so calling the two-argument init directly needs AppContext set beforehand.
	 */
	public static ABResult init(Context context, String dbFileName, Location location)
	{
		
		AppContext.setContext(context);
		
		return ABLibrary.init(dbFileName, location);
	}
	
	
	public static synchronized ABResult init(String dbFileName, Location location)
	{
		if(initialized)
			throw new IllegalStateException("Cannot call init when already initted");
		
		Context context = AppContext.getContext();
		
		// A failure to set up JodaTimeAndroid is printed and ignored, so init carries on.
		try
		{
			JodaTimeAndroid.init(context);
		}
		catch(Throwable t)
		{
			System.out.println("JodaTimeAndroid.init threw " + t);
		}
		
		BandSettings.setContext(context);
	
		ModemAudioSession.setAppContext(context);
		HeadsetAudioRecorder.getInstance().setContext(context);
		DatabaseHelper.setContext(context);
		
		DataFileNames.primaryFile = dbFileName;
		
		SessionHolder.initSession();

		// Location time is in milliseconds and is cut to int seconds for GeoPoint; for example,
		// 1500000 ms becomes 1500.
		if(location != null)
		{
			GeoPoint geo = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), (int)(location.getTime() / 1000) );
			BandSyncManager.getInstance().setSettings(geo);
		}
		
		ABResult result;

		
		
		ABDatabase db = ABDatabase.database(dbFileName);

		// A failed open undoes the session started above and returns DB_ERROR with initialized
		// still false, so init can be called again.
		if(db == null)
		{
			SessionHolder.shutdownSession();
			result = ABResult.DB_ERROR;
		}
		else
		{
			// The returned finder is discarded; term later releases it through
			// ABWirelessDeviceFinderImpl.
			ABWirelessDeviceFinder.getWirelessDeviceFinder();

			SleepDatabase d = SleepDatabase.getCurrent();
			TimelineManager timelineManager = new TimelineManager(d);
			// Slots are cleared before flags are applied; if applyAllFlags fails, both the session
			// and the database opened above are closed.
			timelineManager.clearAllSlots();
	
			// mockEnabled is set by enableJsonExport, so that call must come before init to affect
			// the database here.
			d.setEnabled(FeatureFlags.mockEnabled);
	
			
			
			// Read after SessionHolder.initSession, because it needs the open connection.
			EnumCodes.schemaVersion = SessionHolder.getConnection().getSchemaVersion();
	
			if(!timelineManager.applyAllFlags())
			{
				SessionHolder.shutdownSession();
				((ActiveBandDatabaseImpl)db).close();
				result = ABResult.DB_ERROR;
			}
			else
			{
				if(ActiveBandDatabaseImpl.checkBleDevices() == ABResult.OK)
				{
					// An interrupt only cuts the 250 ms pause short; the thread still goes on to
					// the check below.
					sessionStarter = new Thread()
					{
						@Override
						public void run()
						{
							try
								{sleep(250);}
							catch(InterruptedException e){};
							
							// Holds the same lock as init and term, so the check and the start
							// cannot interleave with term nulling sessionStarter.
							synchronized(ABLibrary.class)
							{
								if(sessionStarter == this)
									BandSessionManager.getInstance().startAllSessions();
							}
						}
					};
					sessionStarter.start();
				}
		
				// Reached even when checkBleDevices is not OK; in that case only the session
				// thread is skipped.
				initialized = true;
				result = ABResult.OK;
			}
		}
		return result;
	}
	
	
	/****************************************************************************/
	/**                              Term                                      **/
	/****************************************************************************/
	
	
	
	public static synchronized void term()
	{
		// Does nothing when not initialized, so a second call returns at once.
		if(initialized)
		{
			ModemAudioSession.setAppContext(null);
			HeadsetAudioRecorder.getInstance().setContext(null);
			DatabaseHelper.setContext(null);
	
			// The synchronizer and session manager shut down before the session, the finder and
			// band devices are released next, and TERMINATING is posted before the database closes
			// and EventBus.reset runs.
			BandSynchronizer.shutdown();
			
			BandSessionManager.shutdown();
			
			SessionHolder.shutdownSession();
					
			((ABWirelessDeviceFinderImpl)ABWirelessDeviceFinderImpl.getWirelessDeviceFinder()).release();
			BandDevice.clearAll();
			
			EventBus.getInstance().post(InternalEventType.TERMINATING);
			
			ABDatabase db = ABDatabase.database();
			if(db != null) 
				((ActiveBandDatabaseImpl)db).close();
			
			RecordIndex.PRIMARY.clear();
			RecordIndex.SECONDARY.clear();
			
			
			
			EventBus.reset();
			
			BandSettings.setContext(null);
			
			sessionStarter = null;

			initialized = false;
		}
	}
	
	
	/****************************************************************************/
	/**                               Runtime control                          **/
	/****************************************************************************/
	
	
	public static void foreground()
		{EventBus.getInstance().post(InternalEventType.APP_IN_FOREGROUND);}
	
	
	public static void background()
		{EventBus.getInstance().post(InternalEventType.APP_IN_BACKGROUND);}

	
	/****************************************************************************/
	/**                               Testing                                  **/
	/****************************************************************************/
	
	
	public static synchronized void enableLocalBand(boolean enable)
	{
		if(initialized)
			{}
		
		FeatureFlags.debugEnabled = enable;
	}
	
	
	public static synchronized void enableJsonExport(boolean enable)
	{
		if(initialized)
			{}
		
		// Only sets the flag; init reads it when enabling the SleepDatabase.
		FeatureFlags.mockEnabled = enable;
	}
	
	
	/***********************************/
	/** quickCheckMxuPackage		  **/
	/***********************************/
	
	
	public static boolean quickCheckMxuPackage(byte[] pkgBuf, int[] HarwareVersionOut, String[] firmwareVersionOut)
	{
		// Stays PARAM_ERR when pkgBuf is null, so a null package returns false and leaves the
		// output arrays untouched.
		ResultCode rc = ResultCode.PARAM_ERR;
		
		ImageSet imageSet = new ImageSet();
		FirmwareLoader fl = new FirmwareLoader();
		
		if(pkgBuf != null)
		{
			rc = fl.load(pkgBuf, imageSet);
			if(rc == ResultCode.NOERR)
			{
				// Each output is written at index 0 only when loading returned NOERR and the array
				// is non-null and non-empty.
				if(HarwareVersionOut != null && HarwareVersionOut.length > 0) HarwareVersionOut[0] = imageSet.getIntValue("HW_VER");
				if(firmwareVersionOut != null && firmwareVersionOut.length > 0) firmwareVersionOut[0] = imageSet.getAppVersion();
			}
		}
		return (rc == ResultCode.NOERR);
	}

	 
}
