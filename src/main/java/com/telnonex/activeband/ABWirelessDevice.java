/*
 * Extends ABDevice with the live controls of a connected wireless band: sync and its progress,
 * connection and update state flags, firmware download and activation, recordings, hand alignment,
 * live step data, alerts and a per-device background sync interval. Every command that can fail
 * returns an ABResult.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSyncInterval;

/**************************************************
 ABWirelessDevice.java
**************************************************/

public interface ABWirelessDevice extends ABDevice
{
	public void sync();

	public boolean connected();
	
	public boolean connecting();
	
	public boolean syncing();

	public boolean sendingMxu();

	public boolean needsMxu();

	public boolean hasMxu();

	public boolean resetting();

	public boolean diagnosticMode();
	
	public boolean vibrateOnLoss();

	public void setVibrateOnLoss(boolean vibrateOnLoss);

	public String uuid();

	public ABResult dismissAlarmWithSnooze( boolean snoozeRequested );

	public void setAdvertisedName(String name);	
	
	public int mxuPercentDone();
	
	public int syncPercentDone();
	
	public void setSyncEnabled(boolean enabled);
	
	public boolean syncEnabled();
	
	public ABRecording inProgressRecording();
	
	public ABRecordingType recordingInProgress();
	
	/**
	 * Firmware can go in two steps, downloading the package and then calling activateFirmware, or
	 * in one through updateDeviceWithMxuPackage.
	 */
	public ABResult			downloadFirmwareFromMxuPackage(byte[] pkgBuf);
	public ABResult			startRecordingOfType(ABRecordingType ableDefsRecordType);
	public ABResult			stopRecording();
	/**
	 * The alignment methods cover beginning, moving a hand given as ABHand by a byte step count or
	 * by an int degree count, and saving.
	 */
	public ABResult			beginHandAlignment();
	public ABResult			adjustHandAlignmentBySteps(ABHand hand, byte steps);
	public ABResult			adjustHandAlignmentByDegrees(ABHand hand, int degrees);
	public ABResult			saveHandAlignment();
	public ABResult			activateFirmware();
	
	public ABResult 	updateDeviceWithMxuPackage(byte[] pkgBuf);
	
	public ABResult				enableLiveStepData(boolean enable);
	
	public boolean			liveStepsMode();
	
	public ABResult			playUserAlert(int alertType);
	
	public ABResult			setMattressCalibrationEnabled(boolean enable);

	/**
	 * An instance setting per device, separate from the static
	 * ABSynchronizer.setBackgroundSyncInterval that writes BandSettings.
	 */
	public void 			setBackgroundSyncInterval(ABSyncInterval syncInterval);
	public ABSyncInterval	backgroundSyncInterval();
	
}
