/*
 * Adapts the band sync API to BandSyncManager. Sync, reset and update calls go to the data store,
 * and its ResultCode is mapped to an ABResult. The store's progress and completion callbacks come
 * back through the SyncListener methods and go on to the inherited listener. The constructor
 * registers the singleton with both BandSyncManager and BandConnectionManager, so connection
 * notices arrive through onSuccess. audioModemInUse is set while a sync runs and is cleared when a
 * blocking call returns or a completion callback arrives. After shutdown, the sync, reset and
 * history calls on a kept reference report UN_INIT_ERR.
 */
package com.telnonex.bandito;

import android.location.Location;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABSynchronizerListener2;
import com.telnonex.activeband.BandStats;
import com.telnonex.synchromesh.ResultCode;

import galmerio.DeviceAdapter;
import galmerio.GeoPoint;
import galmerio.Generator;
import galmerio.Listener;
import galmerio.TimeSpan;

/**
 * Singleton synchronizer that forwards sync requests to the band data store and reports
 * progress and results to the registered listener.
 */
public class BandSynchronizer extends ABSynchronizer implements SyncListener, Listener
{
	private final BandSyncManager dataStore;
	private static BandSynchronizer instance;


	private BandSynchronizer()
	{
		this.dataStore = BandSyncManager.getInstance();
		// Before ABLibrary.init has opened the database there is no band name yet; BandSyncManager
		// then answers FILE_NOT_FOUND instead of syncing.
		ActiveBandDatabaseImpl db = ActiveBandDatabaseImpl.getInstance();
		this.dataStore.setBandName(db != null ? db.databaseName() : null);
		this.dataStore.setListener(this);
		// Because of this registration, BandConnectionManager's onSuccess calls reach onSuccess
		// below and become maybeBandConnected.
		BandConnectionManager.getInstance().setListener(this);
		audioModemInUse = false;
	}

	@Override
	public BandStats bandStats()
	{
		return null;
	}

	public void setAudioModemInUse(boolean audioModemInUse)
	{
		this.audioModemInUse = audioModemInUse;
	}

	synchronized public static BandSynchronizer getInstance()
	{
		if (instance == null) 
		{
			instance = new BandSynchronizer();
		}
		return instance;
	}
	
	public static void shutdown()
	{
		if (instance != null)
		{
			instance.enableBandDetection(false);
		}
		// The static instance is cleared even if it was already null; the next getInstance builds
		// a new synchronizer that registers itself again.
		instance = null;
	}
	
	@Override
	public void setCurrentLocation (Location loc)
	{
		// Location.getTime is in milliseconds, and dividing by 1000 gives whole seconds in an int:
		// 1500000000123 ms becomes 1500000000. loc must not be null.
		dataStore.setSettings(new GeoPoint(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), (int) (loc.getTime() / 1000)));
	}
	
	public GeoPoint getLastLocation()
	{
		return dataStore.getSettings();
	}

	@Override
	public void onProgress(float percentComplete)
	{
		if (listener != null)
		{
			listener.syncProgressAsFloat(percentComplete);
		}
	}

	@Override
	public void onRecordInfo(SyncDeviceInfo info)
	{
		if (listener != null)
		{
			final BandDeviceInfo bandInfo = BandDeviceInfo.fromDeviceInfo(info);
			listener.syncConnectedDeviceInfo(bandInfo);
			// The flag is written back into the caller's info object after the listener has
			// received the converted record.
			info.syncReady = bandInfo.isInauguralStopSync();
		}
	}

	@Override
	public void onCompleteWithDetails(ResultCode result, TimeSpan window)
	{
		audioModemInUse = false;
		if (listener != null)
		{
			// Listeners that implement ABSynchronizerListener2 also receive the window bounds,
			// narrowed to int; without a window, the plain syncCompleted is used.
			if (listener instanceof ABSynchronizerListener2 && window != null)
			{
				((ABSynchronizerListener2) listener).syncCompleted(ABResult.getResultForError(result), (int) window.start, (int) window.end);
			}
			else
			{
				listener.syncCompleted(ABResult.getResultForError(result));
			}
		}
	}

	@Override
	public void onComplete(ResultCode result)
	{
		audioModemInUse = false;
		if (listener != null)
		{
			// A plain completion is reported to the listener as a band reset completion.
			listener.syncBandResetCompleted(ABResult.getResultForError(result));
		}
	}

	@Override
	public void onStateChange(int newState)
	{
		if (listener != null)
		{
			// Each state change reaches the listener as an audio session interrupt carrying the
			// new state.
			listener.audioSessionInterrupt(newState);
		}
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onSuccess()
	{
		if (listener != null)
		{
			listener.maybeBandConnected();
		}
	}

	@Override
	public void onFailure()
	{
	}

	@Override 
	public void onFinish()
	{}

	public ABResult syncToDb(boolean blockUntilDone, Object param)
	{
		ABResult result = ABResult.OK;
		if (instance == null)
		{
			// Because this checks the static instance, a reference kept after shutdown gets
			// UN_INIT_ERR here.
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			// set audio session in use
			audioModemInUse = true;

			ResultCode ec = dataStore.runSync(1, param, blockUntilDone);
			result = ABResult.getResultForError(ec);

			// A non-blocking call leaves the flag set, and onCompleteWithDetails or onComplete
			// clears it when the store reports the end.
			if (blockUntilDone)
			{
				audioModemInUse = false;
			}
		}
		return result;
	}

	@Override
	public ABResult limitSyncDataToDaysPast(int daysOfData)
	{
		ABResult result = ABResult.OK;
		if (instance == null)
		{
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			dataStore.setHistoryDays(daysOfData);
		}
		return result;
	}

	@Override
	public ABResult syncToDbAndBlockUntilDone(boolean blockUntilDone)
	{
		return syncToDb(blockUntilDone, null);
	}
	
	@Override
	public ABResult syncToDbAndBlockUntilDoneWithVolumeWarning(boolean blockUntilDone)
	{
		// Differs from the plain call only in passing Boolean.TRUE as the param given to runSync.
		return syncToDb(blockUntilDone, Boolean.TRUE);
	}

	@Override
	public ABResult resetBandAndBlockUntilDone(boolean blockUntilDone)
	{
		ABResult result = ABResult.OK;
		if (instance == null)
		{
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			// This path does not set audioModemInUse first; a blocking call clears it on return.
			ResultCode ec = dataStore.startSync(blockUntilDone);
			result = ABResult.getResultForError(ec);

			if (blockUntilDone)
			{
				audioModemInUse = false;
			}
		}
		return result;
	}

	@Override
	public ABResult resetBandAndBlockUntilDone(ABDevice device, boolean blockUntilDone)
	{
		ABResult result = ABResult.OK;
		if (instance == null)
		{
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			// Only a non-null WIRED device is accepted. Its band record is read by casting to
			// DeviceAdapter, so any other ABDevice implementation throws ClassCastException.
			if (device == null)
			{
				result = ABResult.PARAM_ERR;
			}
			else if (device.type() != ABDefs.ABDeviceType.WIRED)
			{
				result = ABResult.PARAM_ERR;
			}
			else
			{
				Generator bri = ((DeviceAdapter) device).getBandRecord();
				if (bri == null)
				{
					result = ABResult.INTERNAL_ERROR;
				}
				else
				{
					ResultCode ec = dataStore.uploadRecords(bri, blockUntilDone);
					result = ABResult.getResultForError(ec);
	
					if (blockUntilDone)
					{
						audioModemInUse = false;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void cancelSyncInProgress()
	{
		// The cancel reaches the data store only while the singleton exists.
		if (BandSynchronizer.instance != null)
		{
			dataStore.cancelSync();
		}
		
	}

	@Override
	public void enableBandDetection(boolean enable)
	{
		if (instance != null)
		{
			BandConnectionManager.getInstance().setDetectionEnabled(enable);
		}
	}
	

	@Override
	public boolean isBandConnected()
	{
		// The flag is held for the duration of the check. A flag already set by a running sync is
		// left set, for that sync's completion to clear.
		boolean wasInUse = audioModemInUse;
		audioModemInUse = true;
		boolean validConnection = false;
		
		if (instance != null)
		{
			validConnection = BandConnectionManager.getInstance().hasConnectedBand();
		}

		if (!wasInUse)
		{
			audioModemInUse = false;
		}
		return validConnection;
	}

	@Override
	public int getLastSyncTime()
	{
		// The database's last sync time is narrowed to int.
		return (int) ActiveBandDatabaseImpl.getInstance().getLastSyncTime();
	}

	@Override
	public int getLastSyncTimeZone()
	{
		return ActiveBandDatabaseImpl.getInstance().getLastSyncTimeSeconds();
	}

	@Override
	public ABDiagnostics diagnostics()
	{
		BandDiagnosticsImpl diag = null;
		try 
		{
			// If the constructor throws IllegalArgumentException, diagnostics returns null instead
			// of propagating the exception.
			diag = new BandDiagnosticsImpl(this);
		}
		catch (IllegalArgumentException e) { /* ignore */ }
		return diag;
	}


	@Override
	public ABResult updateDeviceWithMxuPackage(byte[] mxuPackage) 
	{
		// A null package gives PARAM_ERR without calling the data store; otherwise the result of
		// syncFromBytes is mapped.
		ABResult result = mxuPackage == null ? ABResult.PARAM_ERR : ABResult.getResultForError(dataStore.syncFromBytes(mxuPackage));
		return result;
	}

}
