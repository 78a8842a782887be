/*
 * Base for the band synchronizer. getSynchronizer returns the BandSynchronizer instance,
 * subclasses implement blocking sync, resets, firmware update, band detection and diagnostics, and
 * this class keeps the listener fields and the audio-modem flag. The background sync interval is
 * static state in BandSettings, held as an interval code plus a suspend flag, and the static
 * setter and getter translate it to and from ABSyncInterval.
 */
package com.telnonex.activeband;

import android.location.Location;

import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSyncInterval;
import com.telnonex.bandito.BandSettings;
import com.telnonex.bandito.BandSynchronizer;
import com.telnonex.support.Logger;

public abstract class ABSynchronizer
{
	private static final Logger logger = Logger.forClass(ABSynchronizer.class);

	/****************************************************************************/
	/**                              Lifecycle                                 **/
	/****************************************************************************/
	
	static public ABSynchronizer getSynchronizer()
		{return BandSynchronizer.getInstance();}
	
	/**
	 * Stores the listener in the protected field for subclasses to read; no public getter exists.
	 */
	public void setSynchronizerListener(ABSynchronizerListener listener)
		{this.listener = listener;}
	
	
	/****************************************************************************/
	/**                             Sync Control                               **/
	/****************************************************************************/

	public abstract void cancelSyncInProgress();
	
	/**
	 * Both variants block the caller until the sync finishes and take the same delete-after flag;
	 * they differ only in the volume warning.
	 */
	public abstract ABResult syncToDbAndBlockUntilDone( boolean deleteAfterSyncToDb);
	public abstract ABResult syncToDbAndBlockUntilDoneWithVolumeWarning(boolean deleteAfterSyncToDb);
	
	public abstract ABResult limitSyncDataToDaysPast(int days);
	
	public abstract void setCurrentLocation(Location newLocation);
	
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void setAudioSessionInterruptData(Object sessionIdOrProgress)
		{}
	
	/****************************************************************************/
	/**                              Event Handling                            **/
	/****************************************************************************/
	
	public ABBandEventListener bandEventListener()
		{return eventListener;}
	    
	/**
	 * The event listener is private, so subclasses reach it only through this pair.
	 */
	public void setBandEventListener(ABBandEventListener listener)
		{eventListener = listener;}
	
	/****************************************************************************/
	/**                             Band Scanning                              **/
	/****************************************************************************/
	
	public abstract void enableBandDetection(boolean enabled);	
	
	public abstract boolean isBandConnected();
	/**
	 * Reports the protected flag, which only subclasses and classes in this package can set.
	 */
	public boolean isAudioModemInUse()
		{return audioModemInUse;}
	
	/****************************************************************************/
	/**                               Data Reset                               **/
	/****************************************************************************/
	
	public abstract ABResult resetBandAndBlockUntilDone(boolean deleteDevice);
	public abstract ABResult resetBandAndBlockUntilDone(ABDevice device, boolean deleteDevice);
	
	public abstract ABResult updateDeviceWithMxuPackage(byte[] packageData);
	
	/****************************************************************************/
	/**                               Test/Diagnostics                         **/
	/****************************************************************************/
	
	public abstract BandStats bandStats();
	public abstract int getLastSyncTimeZone();
	public abstract int getLastSyncTime();
	public abstract ABDiagnostics diagnostics();


	/****************************************************************************/
	/**                                 BLE                                    **/
	/****************************************************************************/
	
	public static void setBackgroundSyncInterval(ABSyncInterval syncInterval) {
		// Each timed interval stores its own code and clears the suspend flag, while NEVER sets
		// suspend and stores 0. A null argument throws NullPointerException when the switch reads
		// it.
		switch (syncInterval) {
			case ONE_MIN:
			case FIVE_MIN:
			case TWENTY_MIN:
			case SIXTY_MIN:
			case RARELY:
				BandSettings.setSyncInterval(syncInterval.value());
				BandSettings.setBackgroundSuspend(false);
				break;
			case NEVER:
				BandSettings.setBackgroundSuspend(true);
				BandSettings.setSyncInterval(0);
				break;
		}
	}

	public static ABSyncInterval backgroundSyncInterval() {
		// Suspend takes precedence: after setBackgroundSyncInterval(NEVER) this returns NEVER
		// through the flag, not by mapping the stored 0.
		return BandSettings.isBackgroundSuspended() ? ABSyncInterval.NEVER : ABSyncInterval.fromValue(BandSettings.getSyncInterval());
	}
	
	
	
	/****************************************************************************/
	/**                                Support                                 **/
	/****************************************************************************/
	
	protected boolean 								audioModemInUse;
	protected ABSynchronizerListener				listener;
	
	private ABBandEventListener			eventListener;
	
	private static ABSyncInterval				syncInterval = ABSyncInterval.TWENTY_MIN;
	
}
