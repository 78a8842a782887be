/*
 * Describes a band as the library sees it: identity and last-sync timestamps, a user-set name,
 * priority and data, battery, charge and hardware history, markers, diagnostics, and firmware
 * update and reset controls. Most date-ranged queries take yyyymmdd int bounds, while the error
 * log takes second-based start and end times. An ABBandEventListener can be attached and read
 * back.
 */
package com.telnonex.activeband;

import java.util.ArrayList;

import com.telnonex.activeband.ABDefs.ABDeviceType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;

public interface ABDevice
{

	/****************************************************************************/
	/**                             Identity                                   **/
	/****************************************************************************/

	ABDeviceType 	type();
	String	 		serialNumber();
	int				brandId();
	int		 		modelId();
	int		 		hardwareVersion();
	String	 		firmwareVersion();
	/**
	 * Each last-sync value pairs a time with a host time-zone value: one pair for the sync itself,
	 * and one each for the oldest and newest records it brought in.
	 */
	int 			lastSyncTime();
	int 			lastSyncHostTimeZone();
	int   		 	lastSyncOldestRecTime();
	int  		 	lastSyncOldestRecTimeZone();
	int   		 	lastSyncNewestRecTime();
	int  		 	lastSyncNewestRecTimeZone();
	
	
	/****************************************************************************/
	/**                             Description                                **/
	/****************************************************************************/
	
	String 			userName();
	/**
	 * Name, priority and raw byte userData are the only identity-adjacent fields with setters; the
	 * identity values above are read-only.
	 */
	void 			setUserName(String userName);
	
	int				userPriority();
	void			setUserPriority(int userPriority);
	
	byte[]			userData();
	void			setUserData(byte[] userData);

	
	/****************************************************************************/
	/**                               Hardware Stats                           **/
	/****************************************************************************/
	
	ArrayList getErrorLogEventsFromTime(int startTime_s,int endTime_s); 
	
	boolean	 		needsSync();
	
	
	ABLocation				location();	
	void					setListener(ABBandEventListener listener);
	ABBandEventListener		listener();
	
	
	
	 
	/****************************************************************************/
	/**                               Hardware Stats                           **/
	/****************************************************************************/
	
	
	int								batteryLevelPercent();
	/**
	 * The battery level comes with its own reading time and host time zone, in the same pairing as
	 * the last-sync values.
	 */
	int								batteryLevelTime();
	int								batteryLevelHostTimeZone();	
	/**
	 * The battery, charge and hardware histories all take the same yyyymmdd start and end bounds.
	 */
	ABBatteryInfo[]					batteryHistoryFromDate(int startDate_yyyymmdd, int endDate_yyyymmdd);
	ABChargeInfo[]					chargeHistoryFromDate(int startDate_yyyymmdd, int endDate_yyyymmdd);
	ABHardwareStats[]				hardwareStatisticsFromDate(int startDate_yyyymmdd, int endDate_yyyymmdd);
	
	
	/****************************************************************************/
	/**                               Marker/State                             **/
	/****************************************************************************/
	
	int [] getTimesOfMarker(ABMarker marker,int startDate_yyyymmdd, int endDate_yyyymmdd);
	ABMarkerTime [] getMarkersWithTime(ABMarker [] markers,int startDate_yyyymmdd, int endDate_yyyymmdd);
	
	
	
	
	/****************************************************************************/
	/**                               Diagnostics                              **/
	/****************************************************************************/
	
	ABDiagnostics diagnostics();
	

	/**
	 * Both resets report through ABResult; resetBandDeleteDevice has no device argument because it
	 * acts on this device.
	 */
	ABResult resetBandDeleteDevice();
	ABDefs.ABResult updateDeviceWithMxuPackage(byte[] pkgBuf);
	
	/**
	 * Firmware can be applied in one call through updateDeviceWithMxuPackage or checked first; the
	 * boolean reports whether the separate download and activate path is available.
	 */
	boolean				supportsDownloadAndActivate();
	ABResult			setSleepMeasurementSite(ABSleepMeasurementSite site);
	ABSleepMeasurementSite sleepMeasurementSite();
	ABDefs.ABResult 	quickCheckMxuPackage(byte[] pkgBuf);
	/**
	 * This overload adds a string array that receives the firmware version, matching the out-array
	 * style of ABLibrary.quickCheckMxuPackage.
	 */
	ABDefs.ABResult 	quickCheckMxuPackage(byte[] pkgBuf, String[] firmwareVersionOut);
	ABDefs.ABResult 	resetBand();
	
	
	ABDefs.ABResult limitSyncDataToDaysPast(int days);
	
	
	
}
