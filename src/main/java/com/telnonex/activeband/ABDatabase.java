/*
 * Defines the storage interface through which the library reads and writes band data: devices,
 * sleep and workout recordings, daily and ranged summaries, user settings, heart-rate and weight
 * entries, export and marker queries. The two static factories hand back the concrete
 * ActiveBandDatabaseImpl. One opens a named file, and the other returns the current instance, so
 * ABLibrary.init opens the file before database() is used. Most mutators report through ABResult
 * rather than exceptions, and several queries take caller-supplied ABDate objects or arrays named
 * as return slots.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABActivityRollup;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABDeviceSortType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABRange;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSingleDatumSelector;
import com.telnonex.activeband.ABDefs.ABSleepRollup;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.bandito.ActiveBandDatabaseImpl;

public abstract class ABDatabase
{
	/**
	 * Opens the file through ActiveBandDatabaseImpl.open with the fixed flags true and false.
	 * ABLibrary.init checks the result for null and then returns DB_ERROR, so callers should check
	 * it too.
	 */
	public static ABDatabase database(String fileName)
	{
		ABDatabase db = ActiveBandDatabaseImpl.open(fileName, true, false);
		return db;
	}
	
	/**
	 * Returns the instance held by ActiveBandDatabaseImpl without opening anything; ABLibrary.term
	 * null-checks it before closing it.
	 */
	public static ABDatabase database()
		{return ActiveBandDatabaseImpl.getInstance();}
	
	public abstract void setHardwarePersonality(int hardwareVersionId, int hardwareVersionMajor, int hardwareVersionMinor, int hardwareVersionTweak, byte[] hardwareConfig);

	
	/****************************************************************************/
	/**                               Lifecycle                                **/
	/****************************************************************************/

	
	public abstract String						databaseName();
	/**
	 * Calibration state is keyed by recording id: a recording is marked with an int flag and
	 * queried later by the same id, and both resets answer with an ABResult.
	 */
	public abstract boolean						isMarkedForCalibrationRecordingWithId(long recId);
	public abstract boolean 					isUsingDefaultCalibration() ;
	public abstract ABDefs.ABResult				markForCalibrationRecordingWithId(long recId, int isIgnored);
	public abstract ABDefs.ABResult				resetUserCalibration();	
	public abstract ABDefs.ABResult				reset();
	
	
	/****************************************************************************/
	/**                               Devices                                  **/
	/****************************************************************************/

	
	public abstract ABDefs.ABResult				saveDevice(ABDevice device);
	/**
	 * Devices are found by serial number or listed in the order chosen by an ABDeviceSortType and
	 * an ascending flag.
	 */
	public abstract ABDefs.ABResult				deleteDevice(ABDevice device);
	public abstract ABDevice					deviceForSerial(String serialNumber);
	public abstract ABDevice[]					deviceListSortedBy(ABDeviceSortType by, boolean ascending);

	/**
	 * The second overload adds a name string to the same flag, so the one-argument form is the
	 * variant without a name.
	 */
	public abstract ABDefs.ABResult				autoNameNewABDevices(boolean newBands);
	public abstract ABDefs.ABResult				autoNameNewABDevices(boolean newBands, String toAutoName);

	/**
	 * Typed as ABWirelessDevice rather than plain ABDevice, so callers get the sync, recording and
	 * alignment controls.
	 */
	public abstract ABWirelessDevice			emulatedLocalBand();

	
	/****************************************************************************/
	/**                               Recordings                               **/
	/****************************************************************************/

	
	public abstract ABRecording					recordingRecForId(long recId);

	public abstract int							sleepStopStepThreshold();
	public abstract void						setSleepStopStepThreshold(int threshold);
	/**
	 * Sleep count, index and range queries each take an ABNapInclusionType, so pass the same value
	 * to the count and index methods when iterating.
	 */
	public abstract ABSleepRecording[]			sleepRecordingsForRangeIncludeNaps(ABRange filter, ABNapInclusionType napInclusion);
	public abstract ABSleepRecording			sleepRecordingForIndexIncludeNaps(int index, ABNapInclusionType napInclusion);
	public abstract int 						sleepRecordingCountIncludeNaps(ABNapInclusionType napInclusion);
	public abstract int							sleepRecordingCountOfMinimumDuration(int minimumDuration);
	/**
	 * Times are int seconds with separate start and end time-zone offsets; the array argument is
	 * the slot for the created recording.
	 */
	public abstract ABResult					createSleepRecording(ABSleepRecording[] o_retSleepRecord, int startTimeS, int stopTimeS, int timeZoneS, int timeZoneE);
	/**
	 * Takes new start and stop times and both offsets for an existing recording, and hands the
	 * changed recording back through the last array.
	 */
	public abstract ABResult					changeSleepRecordingTimes(ABSleepRecording rec, int newStartS, int newStopS, int newTimeZoneS, int newTimeZoneE, ABSleepRecording[] retSleepRecord);
	
	
	/**
	 * Workouts use the same count-then-index access as sleep recordings, but without a nap choice,
	 * plus a range query through ABRange.
	 */
	public abstract int							workoutRecordingCount();
	public abstract ABWorkoutRecording			workoutRecordingForIndex(int index);
	public abstract ABWorkoutRecording[]		workoutRecordingsForRange(ABRange filter);
	
	/**
	 * Deletion and renaming address a recording by the same long id that recordingRecForId,
	 * calibration marking and the heart-rate attach methods use.
	 */
	public abstract ABResult					deleteRecording(long recordingId);
	public abstract ABResult					setRecordingName(String recordingName, long recordingId);
	/**
	 * Mirrors autoNameNewABDevices for workouts: a flag, and in the second overload a name string.
	 */
	public abstract ABResult					autoNameNewWorkoutRecordings(boolean newWorkouts);
	public abstract ABResult					autoNameNewWorkoutRecordings(boolean newWorkouts, String toAutoName);

	
	/****************************************************************************/
	/**                               Summaries                                **/
	/****************************************************************************/
	
	
	public abstract ABActivitySummary			activitySummaryForYearMonthDay(int y, int m, int d, ABTimeMode timeMode);
	/**
	 * Day summaries take year, month and day as separate ints plus an ABTimeMode; this sleep form
	 * is the shorter overload of the one below, without a nap choice.
	 */
	public abstract ABSleepSummary				sleepSummaryForYearMonthDay(int y, int m, int d, ABTimeMode timeMode);
	public abstract ABSleepSummary				sleepSummaryForYearMonthDay(int y, int m, int d, ABTimeMode timeMode, ABNapInclusionType napInclusion);
	public abstract ABHeartRateSummary			heartRateSummaryForYearMonthDay(int y, int m, int d, ABTimeMode timeMode);
	public abstract ABWeightSummary				weightSummaryForYearMonthDay(int y, int m, int d, ABTimeMode timeMode);

	/**
	 * Range summaries take ABDate bounds instead of separate fields; only the sleep form takes a
	 * nap choice.
	 */
	public abstract ABActivitySummary			activitySummaryForDates(ABDate startDate, ABDate endDate, ABTimeMode timeMode);
	public abstract ABSleepSummary				sleepSummaryForDates(ABDate startDate, ABDate endDate, ABTimeMode timeMode, ABNapInclusionType napInclusion);
	
	/**
	 * Takes only a year and a month and returns an int array of alert times.
	 */
	public abstract int[]						getActiveAlertTimes(int y, int m);
	
	
	/****************************************************************************/
	/**                            Users and Groups                            **/
	/****************************************************************************/

	
	public abstract ABUserConfig					userConfig();
	/**
	 * The user settings are read and written as one ABUserConfig object that bundles profile,
	 * goal, nap, alert and alarms.
	 */
	public abstract ABResult						setUserConfig(ABUserConfig uuc);

	
	
	/****************************************************************************/
	/**                               Activity                                 **/
	/****************************************************************************/

	public abstract ABResult							mostRecentActivityDate(ABDate ret_retMostRecDate, ABTimeMode timeMode);
	/**
	 * The oldest and newest dates are written into the ABDate passed in, and ABResult tells
	 * whether that worked. The rollup method name marks its end date as exclusive, and its results
	 * go into a caller-supplied ABActivityRollup.
	 */
	public abstract ABResult							oldestActivityDate(ABDate ret_retOldestDate, ABTimeMode timeMode);
	public abstract ABResult							rollupActivityFromStartDateToEndDateExclusive(ABDate startDate, ABDate endDate, ABActivityRollup rollup);
	/**
	 * Manual steps span RTC start and stop seconds with a time-zone offset in seconds and a
	 * location; the created workout comes back through ret_rec.
	 */
	public abstract ABResult							manuallyEnterSteps(int steps, int rtcStartSec, int rtcStopSec, int tzSeconds, ABLocation loc, boolean replaceExisting, ABWorkoutRecording[] ret_rec);

	 
	/****************************************************************************/
	/**                               Sleep                                    **/
	/****************************************************************************/
	
	
	public abstract ABResult								mostRecentSleepDate(ABDate ret_retMostRecDate, ABTimeMode timeMode);
	/**
	 * Each sleep date query has an overload without ABNapInclusionType, which leaves the nap
	 * choice to the implementation.
	 */
	public abstract ABResult								mostRecentSleepDate(ABDate ret_retMostRecDate, ABTimeMode timeMode, ABNapInclusionType napInclusion);
	public abstract ABResult								oldestSleepDate(ABDate ret_retOldestDate, ABTimeMode timeMode);
	public abstract ABResult								oldestSleepDate(ABDate ret_retOldestDate, ABTimeMode timeMode, ABNapInclusionType napInclusion);
	public abstract ABResult								rollupSleepFromStartDateToEndDateExclusive(ABDate startDate, ABDate endDate, ABNapInclusionType napInclusion, ABSleepRollup rollup);
	/**
	 * Takes the same time and location arguments as manuallyEnterSteps, but no step count or
	 * replace flag.
	 */
	public abstract ABResult								manuallyEnterSleep(int rtcTimeStartSec, int rtcTimeStopSec, int tzSeconds, ABLocation loc, ABSleepRecording[] ret_rec);

	 
	/****************************************************************************/
	/**                             Heart Rate                                 **/
	/****************************************************************************/

	
	public abstract ABResult									saveUserHeartRateMeasurement(ABHeartRate heartRate, ABLocation loc);
	/**
	 * Readings are ABHeartRate objects built by heartRateWithValue, either from a bpm value alone
	 * or with a yyyymmdd date and hhmmss time. A reading can also be tied to the start or end of a
	 * recording by id.
	 */
	public abstract ABResult									deleteUserHeartRateMeasurement(ABHeartRate heartRate);
	public abstract ABResult									setHeartRateForStartOfRecording(ABHeartRate heartRate, long recId);
	public abstract ABResult									setHeartRateForEndOfRecording(ABHeartRate heartRate, long recId);
	public abstract ABHeartRate[]								getUserHeartRateEntries();
	public abstract ABHeartRate[]								getUserHeartRateEntriesFromDateToDate(int startDate_yyyymmdd, int endDate_yyyymmdd);
	public abstract ABHeartRate									heartRateWithValue(int value);
	public abstract ABHeartRate									heartRateWithValue(int date_yyyymmdd, int time_hhmmss, int bpm);

	
	/****************************************************************************/
	/**                             Body Weight                                **/
	/****************************************************************************/
	
	
	public abstract ABResult										saveUserWeightMeasurement(ABWeight userWeightMeasurement, ABLocation loc);
	/**
	 * Weight mirrors heart rate: values are doubles built by weightWithValue, with an optional
	 * yyyymmdd date and hhmmss time, and fetched in full or between two yyyymmdd dates.
	 */
	public abstract ABResult										deleteUserWeightMeasurement(ABWeight heartRate);
	public abstract ABWeight[]										getUserWeightEntries();
	public abstract ABWeight[]										getUserWeightEntriesFromDateToDate(int startDate_yyyymmdd, int endDate_yyyymmdd);
	public abstract ABWeight										weightWithValue(double value);
	public abstract ABWeight										weightWithValue(double value, int date_yyyymmdd, int time_hhmmss);

	
	/****************************************************************************/
	/**                               Export/Import                            **/
	/****************************************************************************/
	
	public abstract String								exportCSVFile(boolean activity, boolean sleep, boolean heartRate, boolean weight, int tzOverride);
	
	/****************************************************************************/
	/**                             Explicit Query                             **/
	/****************************************************************************/

	
	public abstract double										singleDatumQuery(ABSingleDatumSelector selector);
	
	/**
	 * Returns the export source described by ABExportedData, whose methods check for pending data,
	 * write it as JSON and mark it handled.
	 */
	public abstract ABExportedData 								getDataExport();

	
	/****************************************************************************/
	/**                             Marker/State                                 **/
	/****************************************************************************/
	
	public abstract int [] getTimesOfMarker(ABMarker marker,int startDate_yyyymmdd, int endDate_yyyymmdd);
	/**
	 * Uses the same signatures as on ABDevice: one marker yields int times, and an array of
	 * markers yields ABMarkerTime entries, both bounded by yyyymmdd dates.
	 */
	public abstract ABMarkerTime [] getMarkersWithTime(ABMarker [] markers,int startDate_yyyymmdd, int endDate_yyyymmdd);
	

}
