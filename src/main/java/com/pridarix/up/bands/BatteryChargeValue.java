/*
 * Estimates a band's remaining battery percentage in software when the band's own voltage reading
 * is judged invalid, and caches an average battery voltage in the application's shared
 * preferences. A single shared instance latches whether software estimation is needed and holds
 * the last computed percentage. updateBatteryLevel first asks hasInvalidVoltageReading. It then
 * takes the latest full-charge time, folds plug, restart and unplug markers into plug and unplug
 * lists, and moves a percentage through two lookup tables: a falling drain curve indexed in hours
 * and a rising charge curve indexed in minutes. findIndex turns a percentage back into a table
 * position so that elapsed hours or minutes can be added to it. The static voltage-average helpers
 * share two preference keys and do not touch the instance state.
 */
package com.pridarix.up.bands;

import android.content.SharedPreferences;

import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABErrorLogEvent;
import com.telnonex.activeband.ABMarkerTime;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.SystemEvent;

import java.util.ArrayList;
import java.util.Calendar;

public class BatteryChargeValue {
	
	private static final String			LOG_TAG = "BatteryValueCharge";	

    /**
     * Preference key for the start time of the cached voltage average; getAverageBatteryVoltage
     * compares it with the requested start, and storeAverageVoltage and clearAverageVoltage leave
     * it untouched.
     */
    public static final String      AVERAGE_START_TIME_KEY = "BATTERY_AVERAGE_START_TIME";

    /**
     * Preference key for the cached average voltage; any value not above zero makes
     * getAverageBatteryVoltage recompute, whether it is the -2 default and cleared value or -1 for
     * no samples.
     */
    public static final String          AVERAGE_VALUE_KEY = "BATTERY_AVERAGE_VALUE";
	
	/**
	 * Half-width of the window that getLatestBatteryInfo searches on each side of its end date.
	 */
	static final int 		MINUS_TEN_DAYS_SECONDS = -86400 * 10;	
	
	static final int 		MINUS_ONE_DAY_SECONDS = -86400;
	
	static final int		MINUS_TWO_HOURS_SECONDS = -3600 * 2;
	
	static final int 		MINUS_FOURTEEN_DAYS_SECONDS = -86400 * 14;
	
	static final int 		ONE_DAY_SECONDS = 86400;
	
	static final double  	LOW_VOLTAGE_FLOOR = 3.0;
	
	static final double 	FULL_VOLTAGE = 4.2;
	
	static final double 	PERCENT_STEP = 14.285714285714286;
	
	static final double 	ZERO = 0.0;
	
	static final double		REFERENCE_TIMESTAMP = 1384300800;
	
	static final double 	VOLTAGE_CURVE[] = {3.002,3.017,3.020,3.022,3.024,3.026,3.027,3.029,3.030,3.031,3.033,3.034,3.035,
		3.036,3.037,3.038,3.039,3.040,3.041,3.041,3.042,3.043,3.044,3.044,3.045,3.046,3.047,3.048,
		3.048,3.049,3.061,3.340,3.437,3.503,3.554,3.595,3.629,3.659,3.685,3.708,3.726,3.736,3.741,
		3.745,3.748,3.752,3.756,3.760,3.765,3.770,3.774,3.779,3.784,3.789,3.794,3.799,3.803,3.808,
		3.812,3.816,3.820,3.823,3.827,3.831,3.834,3.837,3.840,3.843,3.845,3.847,3.849,3.851,3.853,
		3.855,3.857,3.859,3.860,3.863,3.865,3.867,3.869,3.871,3.873,3.876,3.878,3.880,3.883,3.885,
		3.888,3.891,3.893,3.896,3.899,3.902,3.906,3.909,3.912,3.916,3.919,3.923,3.927,3.930,3.934,
		3.938,3.942,3.946,3.951,3.955,3.960,3.965,3.969,3.974,3.979,3.984,3.989,3.994,3.999,4.005,
		4.010,4.015,4.020,4.026,4.031,4.036,4.042,4.048,4.054,4.059,4.066,4.071,4.078,4.084,4.091,
		4.098,4.104,4.111,4.119,4.126,4.133,4.140,4.147,4.154,4.162,4.170,4.177,4.185,4.193,4.200,
		4.200,4.200};
	
	/**
	 * Charge curve indexed by minutes of charging, rising from 0 to 100; findIndex in mode 2 maps
	 * the current percentage to a position, and the charged minutes are added to it. For example,
	 * 0% matches index 0, and 30 minutes of charge reads index 30, 15%.
	 */
	static final double 	CHARGE_TIME_TABLE[] = {
		0.0,1.0,1.0,1.5,2.0,2.0,2.5,2.5,3.0,3.0,4.0,5.0,5.5,5.5,6.0,6.0,7.0,7.5,7.5,8.0,8.0,9.0,9.5,10.0,11.0,
		11.0,12.0,12.0,13.0,13.0,15.0,16.0,17.0,18.5,19.0,19.5,21.0,21.5,23.0,24.0,26.0,27.0,31.0,32.0,33.0,
		34.0,36.0,38.0,40.0,41.0,42.0,43.0,44.0,45.0,46.0,47.0,48.0,49.0,51.0,52.0,52.0,53.0,54.0,55.0,56.0, 
		56.0,57.0,58.0,58.0,58.0,59.0,59.0,60.0,60.0,61.0,61.0,61.0,62.0,62.0,62.0,63.0,63.0,63.0,64.0,64.0,65.0,
		65.0,65.0,66.0,67.0,67.0,67.0,67.0,68.0,69.0,69.0,69.0,70.0,70.0,71.0,71.0,72.0,72.0,73.0,74.0,74.0,75.0,
		75.0,76.0,77.0,77.0,78.0,79.0,79.0,80.0,81.0,81.0,82.0,83.0,83.0,84.0,84.0,85.0,86.0,86.0,87.0,88.0,88.0,
		89.0,90.0,90.0,91.0,92.0,92.0,93.0,94.0,95.0,95.0,96.0,97.0,97.0,98.0,98.0,99.0,100.0,100.0,100.0,100.0,
		100.0,100.0
	};
	
	static final double VOLTAGE_LOOKUP_TABLE [] = {4.173379898,4.168499947,4.164840221,4.161170006,4.158730030,4.155069828,4.151400089,
	4.147739887,4.144080162, 4.140419960, 4.137969971, 4.134309769, 4.130650043, 4.126979828, 4.122099876, 4.118440151,
	4.116000175, 4.112329960, 4.108670235,4.105010033,4.100120068,4.096459866,4.092800140,4.089129925,4.085470200,
	4.081809998,4.078139782,4.074480057,4.072040081,4.069600105,4.065929890,4.063489914,4.061049938,4.057390213,
	4.054950237,4.051280022,4.047619820,4.045179844, 4.041510105,4.037849903,4.034190178, 4.030529976,4.026860237,
	4.023200035,4.019539833,4.015870094,4.012209892,4.007329941,4.003660202,4.000000000,3.997560024,3.995120049,
	3.992670059,3.989010096,3.986569881,3.984129906,3.981679916,3.979239941,3.975579977,3.973140001,3.969470024,
	3.965810061, 3.963370085, 3.959709883, 3.957259893, 3.953599930, 3.949939966, 3.946280003, 3.942610025,
	3.938950062, 3.936510086, 3.932840109, 3.929179907, 3.925519943, 3.923079968, 3.920629978, 3.916970015,
	3.915750027, 3.913310051, 3.909650087, 3.907200098, 3.905980110, 3.903539896, 3.901099920, 3.898659945,
	3.894989967, 3.893769979, 3.891330004, 3.888890028, 3.886450052, 3.885230064, 3.882780075, 3.880340099,
	3.877899885, 3.875459909, 3.873019934, 3.871789932, 3.869349957, 3.866909981, 3.864470005, 3.863250017,
	3.862030029, 3.859580040, 3.858360052, 3.857140064, 3.855920076, 3.853480101, 3.852260113, 3.851039886,
	3.849819899, 3.848599911, 3.846149921, 3.844929934, 3.843709946, 3.841269970, 3.840049982, 3.838829994,
	3.836390018, 3.835160017, 3.832720041, 3.831500053, 3.830280066, 3.829060078, 3.827840090, 3.826620102,
	3.825400114, 3.824179888, 3.822949886, 3.821729898, 3.820509911, 3.819289923, 3.816849947, 3.815629959,
	3.814409971, 3.813189983, 3.811969996, 3.811969996, 3.809520006, 3.808300018, 3.807080030, 3.805860043,
	3.804640055, 3.802200079, 3.800980091, 3.798530102, 3.797310114, 3.796089888, 3.793649912, 3.792429924,
	3.791209936, 3.789989948, 3.788769960, 3.786319971, 3.785099983, 3.785099983, 3.782660007, 3.781440020,
	3.780220032, 3.777780056, 3.776560068, 3.775340080, 3.772890091, 3.771670103, 3.769229889, 3.769229889,
	3.766789913, 3.764349937, 3.763129950, 3.760679960, 3.760679960, 3.758239985, 3.757019997, 3.755800009,
	3.754580021, 3.753360033, 3.752140045, 3.750920057, 3.749690056, 3.748470068, 3.748470068, 3.747250080,
	3.746030092, 3.746030092, 3.744810104, 3.743590117, 3.742369890, 3.742369890, 3.739929914, 3.738709927,
	3.738709927, 3.736259937, 3.736259937, 3.735039949, 3.735039949, 3.733819962, 3.733819962, 3.732599974,
	3.731379986, 3.730159998, 3.730159998, 3.727720022, 3.727720022, 3.726500034, 3.726500034, 3.726500034,
	3.726500034, 3.725270033, 3.726500034, 3.725270033, 3.725270033, 3.724050045, 3.724050045, 3.722830057,
	3.721610069, 3.721610069, 3.720390081, 3.720390081};
	
	/**
	 * Drain curve indexed by hours since a known charge level, falling from 100 to 0; callers
	 * clamp the index to the last entry, so any longer drain reads the final 0. For example, five
	 * hours after a full charge reads index 5, 99.6, which callers truncate to 99.
	 */
	static final double PERCENT_TABLE [] = {100.0,99.9,99.9,99.8,99.7,99.6,99.6,99.5,99.4,99.3,99.3,99.2,98.1,97,97,95.9,94.8,93.7,
			93.7,92.6,91.5,90.5,90.4,89.3,88.2,87.2,87.1,86.0,85.9,84.9,84.8,83.7,82.6,82.6,81.5,81.4,80.3,80.3,79.2,78.1,
			78.1,77.0,75.9,74.8,73.8,73.7,72.6,71.5,70.5,70.4,69.3,68.2,68.2,67.1,67.0,65.9, 65.9, 64.8, 64.7, 
			63.6, 62.6, 62.5, 61.4, 60.4, 60.3, 59.2, 59.1, 58.1,57.0, 55.9, 55.8, 54.8,53.7, 53.6,52.5,51.5,51.4,50.3,50.2, 
			49.2,49.1,49.0,48.0,47.9,46.8,45.7,45.7,45.6,44.5,44.4,43.4, 43.3, 42.2, 42.1, 41.1, 41.0, 39.9, 39.8, 39.8, 38.7, 
			38.6, 38.6, 37.5, 37.4, 37.3, 36.3, 36.2, 36.1, 35.0, 35.0, 34.9, 33.8, 33.7, 33.7, 33.6, 32.5, 32.4, 31.4, 31.3,
			31.2, 30.2, 30.1, 30.0, 29.9, 28.9, 28.8, 28.7, 28.6, 27.6, 27.5, 27.4, 27.3, 26.3, 26.2, 26.1, 25.0, 25.0, 24.9,
			24.8, 23.8, 23.7, 23.6, 22.5, 22.5, 22.4, 21.3, 21.2, 21.2, 20.1, 20.0, 19.9, 19.9, 18.8, 18.7, 18.6, 17.6, 17.5, 17.4,
			16.4, 16.3, 16.2, 16.1, 15.1, 15.0, 13.9, 13.8, 13.8, 12.7, 12.6, 12.5, 12.5, 11.4, 11.3, 11.2, 10.2, 10.1, 10.0,
			9.9, 8.9, 8.8, 8.7, 8.7, 8.6, 8.5, 7.4, 7.4, 7.3, 7.2, 6.1, 6.1, 6.0, 5.9, 5.8, 4.8, 4.7, 4.6, 4.5, 4.5, 3.4, 3.3, 3.3, 3.2,
			3.1, 3.0, 3.0, 2.9,2.8, 2.7,1.7, 1.6,1.5, 1.4, 1.4, 0.3, 0.2, 0.1, 0.0};
	
	/**
	 * Same drain curve with a midpoint inserted between neighbouring PERCENT_TABLE entries (100,
	 * 99.95, 99.9, ...), so each hour of drain moves about half as far; it is chosen only for
	 * Pottier bands whose firmware BandPottier.isSupportedFirmware accepts.
	 */
	static final double PERCENT_TABLE_EXTENDED [] = {100.0,99.95, 99.9, 99.9, 99.9, 99.85, 99.8, 99.75, 99.7, 99.65, 99.6,
			99.6, 99.6, 99.55, 99.5, 99.45, 99.4, 99.35, 99.3, 99.3, 99.3, 99.25, 99.2, 98.65, 98.1, 97.55, 97, 97, 97, 96.45, 95.9, 95.35, 94.8, 94.25, 93.7, 93.7, 93.7, 93.15,	92.6, 92.05, 91.5, 91, 90.5, 90.45, 90.4, 89.85, 89.3, 88.75, 88.2, 87.7, 87.2, 87.15, 87.1, 86.55, 86, 85.95, 85.9, 85.4, 84.9, 84.85, 84.8, 84.25, 83.7, 83.15, 82.6, 82.6, 82.6, 82.05, 81.5, 81.45, 81.4, 80.85, 80.3, 80.3, 80.3, 79.75, 79.2, 78.65, 78.1, 78.1, 78.1, 77.55, 77, 76.45, 75.9, 75.35, 74.8, 74.3, 73.8, 73.75, 73.7, 73.15, 72.6, 72.05, 71.5, 71, 70.5, 70.45, 70.4, 69.85, 69.3, 68.75, 68.2, 68.2, 68.2, 67.65, 67.1, 67.05, 67, 66.45, 65.9, 65.9, 65.9, 65.35, 64.8, 64.75, 64.7, 64.15, 63.6, 63.1, 62.6, 62.55, 62.5, 61.95, 61.4, 60.9, 60.4, 60.35, 60.3, 59.75, 59.2, 59.15, 59.1, 58.6, 58.1, 57.55, 57, 56.45, 55.9, 55.85, 55.8, 55.3, 54.8, 54.25, 53.7, 53.65, 53.6, 53.05, 52.5, 52, 51.5, 51.45, 51.4, 50.85, 50.3, 50.25, 50.2, 49.7, 49.2, 49.15, 49.1, 49.05, 49, 48.5, 48, 47.95, 47.9, 47.35, 46.8, 46.25, 45.7, 45.7, 45.7, 45.65, 45.6, 45.05, 44.5, 44.45, 44.4, 43.9, 43.4, 43.45, 43.3, 42.75, 42.2, 42.15, 42.1, 41.6, 41.1, 41.05, 41, 40.45, 39.9, 39.85, 39.8, 39.8, 39.8, 39.25, 38.7, 38.65, 38.6, 38.6, 38.6, 38.05, 37.5, 37.45, 37.4, 37.35, 37.3, 36.85, 36.3, 36.25, 36.2, 36.15, 36.1, 35.55, 35, 35, 35, 34.95, 34.9, 34.35, 33.8,	33.75, 33.7, 33.7, 33.7, 33.65, 33.6, 33.05, 32.5, 32.45, 32.4, 31.9, 31.4, 31.35, 31.3, 31.25, 31.2,	30.7, 30.2,	30.15, 30.1, 30.05, 30, 29.95, 29.9, 28.95, 28.9, 28.85, 28.8, 28.75, 28.7, 28.65, 28.6, 28.1, 27.6, 27.55, 27.5, 27.45, 27.4, 27.35, 27.3, 26.8, 26.3, 26.25, 26.2, 26.15, 26.1, 25.55, 25,	25,	25,	24.95, 24.9, 24.85, 24.8, 24.3,	23.8, 23.75, 23.7, 23.65, 23.6, 23.05, 22.5, 22.5, 22.5, 22.45, 22.4, 21.85, 21.3, 21.25, 21.2,	21.2, 21.2,	20.65, 20.1, 20.05, 20, 19.95, 19.9, 19.9, 19.9, 19.35, 18.8, 18.75, 18.7, 18.65, 18.6, 18.1, 17.6, 17.55, 17.5, 17.45, 17.4, 16.9, 16.4, 16.35, 16.3, 16.25, 16.2, 16.15, 16.1, 15.6, 15.1, 15.05, 15, 14.45, 13.9, 13.85, 13.8, 13.8, 13.8, 13.25, 12.7, 12.65, 12.6, 12.55, 12.5, 12.5, 12.5, 11.95, 11.4, 11.35, 11.3, 11.25, 11.2, 10.7, 10.2, 10.15, 10.1, 10.05, 10, 9.95, 9.9, 9.4, 8.9, 8.85, 8.8, 8.75, 8.7, 8.7, 8.7, 8.65, 8.6, 8.55, 8.5, 7.95, 7.4, 7.4, 7.4, 7.35, 7.3, 7.25, 7.2, 6.65, 6.1, 6.1, 6.1, 6.05, 6, 5.95, 5.9, 5.85, 5.8, 5.3, 4.8, 4.75, 4.7, 4.65, 4.6, 4.55, 4.5, 4.5, 4.5, 3.95, 3.4, 3.35, 3.3, 3.3, 3.3, 3.25, 3.2, 3.15, 3.1, 3.05, 3, 3, 3, 2.95, 2.9, 2.85, 2.8, 2.75, 2.7, 2.2, 1.7, 1.65, 1.6, 1.55, 1.5, 1.45, 1.4, 1.4, 1.4, 0.85, 0.3, 0.25, 0.2, 0.15,0.1,0.05,0.0,0.0};

	final int 				defaultLevel = 1;
	final int 				defaultCount = 2;
	
	/**
	 * Latched by hasInvalidVoltageReading: once true, later calls skip the device checks and
	 * return true until reset() clears it.
	 */
	boolean                 requiresSoftwareCalculation = false;

	/**
	 * Null until updateBatteryLevel runs the software path; only that path sets it, so a band with
	 * valid readings leaves it null.
	 */
	Integer                 batteryPercentRemaining = null;

	/**
	 * Set by getLastFullChargeCompleteTime and zeroed by reset(); updateBatteryLevel declares a
	 * local of the same name, so its changes to the full-charge time never reach this field.
	 */
	int                     lastFullChargeTime = 0;

	private static BatteryChargeValue	instance;

	/**
	 * Created lazily on the first call; all callers share the latched flag and the computed
	 * percentage held here.
	 */
	public static BatteryChargeValue getInstance() {
		if (instance == null)
			instance = new BatteryChargeValue();
		
		return instance;
	}

	/**
	 * Clears the latch and the cached result so that the next hasInvalidVoltageReading call
	 * inspects the device again.
	 */
	public void reset()
	{
		batteryPercentRemaining = null;
		requiresSoftwareCalculation = false;
		lastFullChargeTime = 0;
	}

	public Integer getBatteryPercentRemaining() {
		return batteryPercentRemaining;
	}

	/**
	 * Does nothing unless the current band is a Pottier band, and computes a percentage only when
	 * hasInvalidVoltageReading reports true; a positive genereatedTimeLogEvent is passed on as the
	 * end time for that check.
	 */
	public void updateBatteryLevel(ABDevice device, double genereatedTimeLogEvent)
	{

		JBLog.debug(LOG_TAG, "In updateBatteryLevelFromBandEvent");

		// Default drain curve; it is swapped below for the extended one on supported firmware.
		double[] percentTable = PERCENT_TABLE;

        JBand currentBand = BandManager.getInstance().getCurrentBand();

        if (currentBand!=null && currentBand.getBandType() == BandManager.BandType.Pottier) {
			if (BandPottier.isSupportedFirmware(device)) {
				JBLog.debug(LOG_TAG, "Using extended battery table");
				percentTable = PERCENT_TABLE_EXTENDED;
			}

			if (hasInvalidVoltageReading(device, genereatedTimeLogEvent)) {

				// With a full charge marker the battery starts at 100 %; without one it starts at 0 % from time 1.
				int lastFullChargeTime = getLastFullChargeCompleteTime();
				int percentageRemaingForMarker = 0;

				// A negative value means no full-charge marker was found; substituting 1 lets the
				// marker filter below accept every marker stamped after time 1.
				if(lastFullChargeTime < 0) {
					lastFullChargeTime = 1;
					percentageRemaingForMarker = 0;
				}
				else {
					percentageRemaingForMarker = 100;
				}
				ABMarkerTime[] markers;
				JBLog.debug(LOG_TAG, "before bandEvent.device.getMarkersWithTime");
				// Reads markers over the whole time range from the marker group at index 2 of
				// BandUtils.MARKER_GROUPS. Markers stamped before the last accepted plug (for
				// plugs and restarts) or the last accepted unplug are dropped by the window checks
				// below.
				markers = device.getMarkersWithTime(BandUtils.MARKER_GROUPS[2], 0, Integer.MAX_VALUE);
				boolean markerBasedCalculationSuccessful = false;
				int plugWindowTime = 0;
				int unplugWindowTime = 0;
				int totalPlugMarkers = 0;
				int totalUnplugMarkers = 0;
				int totalMarkers = 0;
				int currentPlugMarkerIndex = 0;
				int currentUnplugMarkerIndex = 0;
				int percentageIndex = 0;
				// Passed to findIndex as its mode argument; 2 selects the ascending-table search
				// used with CHARGE_TIME_TABLE.
				int CHARGE_TABLE_NUM_HOURS_TO_MINUTES = 2;

				ArrayList<ABMarkerTime> plugMarkers = new ArrayList<ABMarkerTime>();
				ArrayList<ABMarkerTime> unplugMarkers = new ArrayList<ABMarkerTime>();

				// Last marker accepted into either list; it decides whether a new plug, restart or
				// unplug is appended, replaces the previous entry or is dropped.
				ABMarkerTime lastMarker = null;

				if (markers != null && markers.length > 0) {

					JBLog.debug(LOG_TAG, "##### START ITERATION THRU MARKERS");
					JBLog.debug(LOG_TAG, "Total Markers="+markers.length);

					for (int i = 0; i < markers.length; i++) {
						final ABMarkerTime marker = markers[i];
						if (marker.marker == null) {
							continue;
						}

						final int markerTime = marker.timestamp;
						//ignore old markers only look at markers behind last full charge
						if (lastFullChargeTime > 0 && markerTime > lastFullChargeTime) {

							// A plug right after an accepted plug or restart replaces that entry,
							// so a run of plugs and restarts collapses into its latest plug;
							// plugWindowTime then blocks any later plug or restart stamped before
							// it.
							if(marker.marker == ABDefs.ABMarker.USB_PLUGGED && markerTime >= lastFullChargeTime && markerTime >= plugWindowTime) {
								if (lastMarker != null && (lastMarker.marker == ABDefs.ABMarker.BAND_RESTARTED || lastMarker.marker == ABDefs.ABMarker.USB_PLUGGED)) {
									plugMarkers.set(plugMarkers.size() - 1, marker);
								}
								else {
									plugMarkers.add(marker);
								}
								lastMarker = plugMarkers.get(plugMarkers.size()-1);
								plugWindowTime = plugMarkers.get(plugMarkers.size()-1).timestamp;
								JBLog.debug(LOG_TAG, "*PLUG PROCESSING");
							}
							else if(marker.marker == ABDefs.ABMarker.BAND_RESTARTED && markerTime >= lastFullChargeTime && markerTime >= plugWindowTime) {
								if(lastMarker!=null && lastMarker.marker == ABDefs.ABMarker.USB_PLUGGED) {
									//ignore because we've already seen the plug event
									JBLog.debug(LOG_TAG, "*BAND RESTART PROCESSING 1");
								}
								else {
									plugMarkers.add(marker);
									lastMarker = plugMarkers.get(plugMarkers.size() - 1);
									plugWindowTime = plugMarkers.get(plugMarkers.size() - 1).timestamp;
									JBLog.debug(LOG_TAG, "*BAND RESTART PROCESSING 2");
								}
							}
							else if(marker.marker == ABDefs.ABMarker.USB_UNPLUGGED && markerTime >= lastFullChargeTime && markerTime >= unplugWindowTime) {
								JBLog.debug(LOG_TAG, "*UNPLUGGED PROCESSING");
								// Of repeated unplugs only the first is kept; unplugWindowTime
								// moves only when an unplug is accepted.
								if(lastMarker!=null && lastMarker.marker == ABDefs.ABMarker.USB_UNPLUGGED) {
									//ignore because we've already seen the unplug event
								}
								else {
									unplugMarkers.add(marker);
									lastMarker = unplugMarkers.get(unplugMarkers.size()-1);
									unplugWindowTime = markerTime;
								}
							}
						}

					}

					JBLog.debug(LOG_TAG, "##### END ITERATION THRU MARKERS");

					int unplugStartSeconds = 0;

					// Sets where drain starts before the first pair. If the first plug comes
					// first, drain starts there. Otherwise the leading unplug is dropped so that
					// the lists begin with a plug, drain starts at that unplug, and a real
					// full-charge time is moved up to it.
					if (unplugMarkers.size() > 0){
						unplugStartSeconds = unplugMarkers.get(0).timestamp;
						if (plugMarkers.size() > 0) {
							int plugStartSeconds = plugMarkers.get(0).timestamp;
							if (plugStartSeconds < unplugStartSeconds) {
								unplugStartSeconds = plugStartSeconds;
							}
							else {
								if(lastFullChargeTime > 1) {
									lastFullChargeTime = unplugMarkers.get(0).timestamp;
								}
								unplugMarkers.remove(0);
							}
						}
					}

					totalPlugMarkers = plugMarkers.size();
					totalUnplugMarkers = unplugMarkers.size();
					// The loop runs at most as many passes as the longer list has entries; every
					// index increment inside is checked, so the walk breaks out once either list
					// is used up.
					totalMarkers = (totalUnplugMarkers > totalPlugMarkers) ? totalUnplugMarkers : totalPlugMarkers;

					// Pair processing needs at least one marker of each kind; otherwise
					// markerBasedCalculationSuccessful stays false and the fallback below decides
					// the result.
					if (totalPlugMarkers > 0 && totalUnplugMarkers > 0) {

						// With a real full-charge time, the starting level is the drain from that
						// time to the first plug; without one, the walk starts from 0%.
						if (lastFullChargeTime > 1) {
							percentageRemaingForMarker = (int)(percentTable[ Math.min(hoursSinceLastFullCharge(lastFullChargeTime, plugMarkers.get(0).timestamp), percentTable.length - 1)]);
						}

						JBLog.debug(LOG_TAG, "##### START DRAIN AND CHARGE CALCULATION");
						JBLog.debug(LOG_TAG, "No plug markers="+totalPlugMarkers);
						JBLog.debug(LOG_TAG, "No un plug markers="+totalUnplugMarkers);

						for (int i = 0; i < totalMarkers; i++) {
							final int plugTime = plugMarkers.get(currentPlugMarkerIndex).timestamp;
							unplugWindowTime = unplugMarkers.get(currentUnplugMarkerIndex).timestamp;

							// Skipped on the first pass because the drain up to the first plug is
							// already applied above. The gap is rounded to the nearest hour and
							// added to the table position of the current percentage. For example,
							// 99% sits at index 11 of PERCENT_TABLE, the entry before the first
							// value under 99, and three hours later index 14 reads 97.
							if (unplugStartSeconds < plugTime && i > 0) {
								//Add the pivot time at which drain began.
								final int hoursBetweenPlugAndUnplugMarkers = (int) Math.round((plugTime - unplugStartSeconds) / 3600.0);
								percentageIndex = findIndex(percentageRemaingForMarker, percentTable, 1);
								percentageRemaingForMarker = (int) percentTable[Math.min(hoursBetweenPlugAndUnplugMarkers + percentageIndex, percentTable.length - 1)];
							}

							// An unplug after the plug is a charging session: its length, rounded
							// to whole minutes, is added to the percentage's position in
							// CHARGE_TIME_TABLE. For example, 50% has no exact entry, so findIndex
							// returns index 57 (49.0, just before 51.0), and ten minutes of charge
							// reads index 67, 58%.
							if (unplugWindowTime > plugTime) {
								//unplug index after plug index means charge happened in between markers
                                JBLog.debug(LOG_TAG, "unplug time greater than plug time: action calculate charge time");
								final int chargeTimeInMinutes = (int) Math.round( (unplugWindowTime - plugTime) / 60.0);
								//now that we have the time that charging happened we just need to determine how much of an increase it was
								//for that we just take the index of the markerPercentRemaining and add X number of minutes charged and then find out what percentage remaining it increased by

								percentageIndex = findIndex(percentageRemaingForMarker, CHARGE_TIME_TABLE, CHARGE_TABLE_NUM_HOURS_TO_MINUTES);
								JBLog.debug(LOG_TAG, "Charge index based on percent remaining="+percentageIndex);
								percentageRemaingForMarker = (int) CHARGE_TIME_TABLE[Math.min(chargeTimeInMinutes + percentageIndex, CHARGE_TIME_TABLE.length - 1)];
								// Breaking here leaves unplugWindowTime at this session's unplug,
								// which is where the final drain below starts.
								currentPlugMarkerIndex++;
								if(totalPlugMarkers == currentPlugMarkerIndex) {
									JBLog.debug(LOG_TAG, "no_plugMarkers == plugIndex:" + currentPlugMarkerIndex);
									break;
								}
                                currentUnplugMarkerIndex++;
								if(totalUnplugMarkers == currentUnplugMarkerIndex) {
									JBLog.debug(LOG_TAG, "no_unplugMarkers == plugIndex#1:" + currentPlugMarkerIndex);
									break;
								}
							} else if (unplugWindowTime == plugTime) {
                                JBLog.debug(LOG_TAG, "unplug time equal to plug time: action ignore both plu and unplug time");
								//just ignore cause unplugged occurred at same time as plugged
								currentPlugMarkerIndex++;
                                currentUnplugMarkerIndex++;
								if(totalPlugMarkers == currentPlugMarkerIndex || totalUnplugMarkers == currentUnplugMarkerIndex) {
									break;
								}
							} else {
                                JBLog.debug(LOG_TAG, "unplug time less than plug time: action ignore unplug time");
								currentUnplugMarkerIndex++;
								if(totalUnplugMarkers == currentUnplugMarkerIndex) {
									JBLog.debug(LOG_TAG, "no_unplugMarkers == plugIndex#2:" + currentPlugMarkerIndex);
									break;
								}
							}
							// drain for the next pair starts at this unplug time
							unplugStartSeconds = unplugWindowTime;
						}
						JBLog.debug(LOG_TAG, "##### END DRAIN AND CHARGE CALCULATION");
						// Set even when the walk ended early on an exhausted list.
						markerBasedCalculationSuccessful = true;
					}

					//Apply the drain from the last unplug time up to now
					if (unplugWindowTime > 0) {
						final int hoursBetweenEndAndUnplugMarker = (int) Math.round(((int) (Calendar.getInstance().getTimeInMillis() / 1000) - unplugWindowTime) / 3600.0);
						percentageIndex = findIndex(percentageRemaingForMarker, percentTable, 1);
						JBLog.debug(LOG_TAG, "Final: Drain index based on last percent remaining="+percentageRemaingForMarker+" index="+percentageIndex);
						percentageRemaingForMarker = (int) percentTable[Math.min(hoursBetweenEndAndUnplugMarker + percentageIndex, percentTable.length - 1)];
						JBLog.debug(LOG_TAG, "Final: Percent remaining based on drain index="+percentageRemaingForMarker);
					}

				}

				// Fallback when no pair was walked: drain from the full-charge time, possibly
				// moved to the first unplug above, straight to now. Without a full-charge marker
				// the time is 1, so the hour count far exceeds the table and the clamp yields the
				// final 0.0, which is 0%.
				if(!markerBasedCalculationSuccessful) {
					percentageRemaingForMarker = (int) percentTable[Math.min(hoursSinceLastFullCharge(lastFullChargeTime, (int) (Calendar.getInstance().getTimeInMillis() / 1000)), percentTable.length - 1)];
				}

				//keep the computed battery percentage for getBatteryPercentRemaining()
				batteryPercentRemaining = percentageRemaingForMarker;

				JBLog.debug(LOG_TAG, "########## Final: calculations: new computed percent remaining="+percentageRemaingForMarker);
			}
            else {
                JBLog.debug(LOG_TAG, "This is a good UP24 band");
            }

			// Logs the device's own batteryLevelPercent value for comparison; it does not affect
			// batteryPercentRemaining.
			JBLog.debug(LOG_TAG, "########## Battery percent without algorithm usage="+device.batteryLevelPercent());
		}

	}

	/**
	 * Maps a value back to a table position, and the first exact match wins. Otherwise mode 1,
	 * used on descending drain tables, returns the entry before the first one below the value, and
	 * mode 2, used on the ascending charge table, returns the entry before the first one above it.
	 * Any other mode finds only exact matches. The result is -1 when nothing matches or when the
	 * very first entry already passes the test. Comparison is exact on doubles, so whole
	 * percentages match only whole-valued entries such as 100.0 or 97.
	 */
	public int findIndex(double item, double[] DATA, int type) {
		int index_num = -1;
		final int markerToMinutes = 1;
		final int minutesToMarker = 2;

		for(int i=0;i<DATA.length;i++) {
			if(item == DATA[i]) {
			  return i;
			} else if( type == markerToMinutes && (DATA[i] < item) ) {
			  return i-1;
			} else if( type == minutesToMarker && (item < DATA[i] )) {
			  return i-1;
			}
		}

		return index_num;
	}

 	/**
 	 * Returns the absolute whole hours between two times given in seconds since the epoch, so
 	 * argument order does not matter. Integer division truncates, so 5 h 59 min gives 5, unlike
 	 * the rounded hour counts in updateBatteryLevel. Log lines are skipped for the placeholder
 	 * time of 1 or less.
 	 */
 	public int hoursSinceLastFullCharge(int lastFullChargeCompleteTime, int referenceTimestamp) {
		JBLog.debug(LOG_TAG, "Hours SinceLast Full Charge");

		// The multiplications and the subtraction are done in long, so they cannot overflow int
		// before the result is narrowed back.
		int secondsSinceLastFullCharge = (int) (((long)referenceTimestamp * 1000 - (long)lastFullChargeCompleteTime * 1000) / 1000);
		if(lastFullChargeCompleteTime > 1) {
			JBLog.debug(LOG_TAG, "Seconds Since Last Full Charge    :" + secondsSinceLastFullCharge);
		}

		int hoursSinceLastFullCharge = Math.abs(Math.round(secondsSinceLastFullCharge / (3600)));
		if(lastFullChargeCompleteTime > 1) {
			JBLog.debug(LOG_TAG, "Hours Since Last Full Charge      :" + hoursSinceLastFullCharge);
		}

		return hoursSinceLastFullCharge;
	}
	
	/**
	 * Queries the database for BATTERY_CHARGE_COMPLETE marker times from 0 to now and takes the
	 * last array entry as the latest. It returns -1 when there are none, leaving the field
	 * unchanged; otherwise it also stores that time in lastFullChargeTime.
	 */
	public int getLastFullChargeCompleteTime() {
		
		JBLog.debug(LOG_TAG, "lastFullChargeCompleteTime Calling ABDatabase::getTimesOfMarker:fromTime:toTime:");

		Calendar calendar = Calendar.getInstance();
		final int toTime = (int) (calendar.getTimeInMillis() / 1000);
		final int fromTime = 0;
		
		final int uuids[] = ABDatabase.database().getTimesOfMarker(ABDefs.ABMarker.BATTERY_CHARGE_COMPLETE, fromTime, toTime);
					
		if(uuids == null || uuids.length == 0) {
			JBLog.debug(LOG_TAG, "Found no full charge markers");
			return -1;
		}
		
		this.lastFullChargeTime = uuids[uuids.length - 1];

		JBLog.debug(LOG_TAG, "time of last full charge complete =" + lastFullChargeTime);

		return lastFullChargeTime;
	}
	
	/**
	 * Decides whether software estimation is needed, then latches the answer. It is needed when
	 * the latest battery sample within ten days either side of the end time has zero voltage, or
	 * reads under 3.5 V together with exactly 50% charge. It is also needed when the error log up
	 * to the end time holds a battery discharging fault, a charge-complete fault or a code whose
	 * value is 16.
	 */
	public boolean hasInvalidVoltageReading(ABDevice device, double genereatedTimeLogEvent) {
			
		JBLog.debug(LOG_TAG, "bandEventContainsInvalidVoltageReading");
		JBLog.debug(LOG_TAG, "requiresSoftwareBatteryCalculations=" + requiresSoftwareCalculation);

		if(!requiresSoftwareCalculation) {

			int errorLogEndLogDate = 0;


			// The event time is truncated to whole seconds; zero or a negative value means the
			// current time is used.
			if(genereatedTimeLogEvent > 0) {
				errorLogEndLogDate = (int) genereatedTimeLogEvent;
			}
			else {
				// Get current time as seconds since epoch
				Calendar calendar = Calendar.getInstance();
				errorLogEndLogDate = (int) (calendar.getTimeInMillis() / 1000);
			}
			ArrayList<ABErrorLogEvent> errorLogEvents = device.getErrorLogEventsFromTime(0, errorLogEndLogDate);
			
			ABBatteryInfo bi = getLatestBatteryInfo(device, errorLogEndLogDate);
			
			requiresSoftwareCalculation = bi != null && (bi.voltage == 0 || (bi.voltage < 3.5 && bi.percentCharge == 50));
			
			if(!requiresSoftwareCalculation) {
				
				JBLog.debug(LOG_TAG, "No battery error due to voltage detected");							
				
				JBLog.debug(LOG_TAG, "errorLogEvents size="+(errorLogEvents != null ? errorLogEvents.size() : 0));

				boolean isErrorCode = false;
			        // Each code overwrites the flag and the loop stops at the first error, so at
			        // most one SystemEvent is saved per call, and none on later calls while the
			        // latch holds.
			        for (ABErrorLogEvent logEvent : errorLogEvents) {

					JBLog.debug(LOG_TAG, "logEvent.code ="+logEvent.code);								

					if (logEvent.code == null) {
						continue;
					}
					
	                isErrorCode = logEvent.code == ABDefs.ABBandFaultCode.BATTERY_DISCHARGING_FAULT || 
	                              logEvent.code == ABDefs.ABBandFaultCode.BATTERY_CHARGE_COMPLETE_FAULT || 
	                              logEvent.code.value() == 16;
	                              
	                JBLog.debug(LOG_TAG, "Found error code from error log with isErrorCode="+isErrorCode+",logEventCode="+logEvent.code);	                
	                
	                if(isErrorCode) {
	                	
	                	int errorCodeInt = 0;	     
	                	
	                	// Converts the matched code to its integer for the event; the default
	                	// branch covers the value-16 case, the only other way to reach it.
	                	switch(logEvent.code) {
	                	case BATTERY_DISCHARGING_FAULT:
	                		errorCodeInt = ABDefs.ABBandFaultCode.BATTERY_DISCHARGING_FAULT.value();
	                		break;
	                	case BATTERY_CHARGE_COMPLETE_FAULT:
	                		errorCodeInt = ABDefs.ABBandFaultCode.BATTERY_CHARGE_COMPLETE_FAULT.value();
	                		break;
	                	default:
	                		errorCodeInt = 16;
	                		break;
	                	}
	                	// bi can be null here, since only the voltage test requires it, so 0 is
	                	// recorded instead.
	                	final float error_voltage = bi != null ? bi.voltage : 0f;
	                	final int hardwareVersion = device.hardwareVersion();
	                	final SystemEvent batteryErrorEvent = SystemEvent.getBandBatteryHardwareErrorEvent(errorCodeInt, error_voltage, device.firmwareVersion(), hardwareVersion);
	                	
	                	batteryErrorEvent.save();
	                }
	                requiresSoftwareCalculation = isErrorCode;
	                
	                if(requiresSoftwareCalculation) {
	                	break;
	                }
	            }
			} else {
				
				// bi is non-null here, because the voltage test can only be true when bi != null.
				JBLog.debug(LOG_TAG, "Found error code from voltage because batteryInfo.voltage="+bi.voltage+" ,batteryInfo.percentCharge="+bi.percentCharge);				
				
			}
		}
		
		return requiresSoftwareCalculation;
		
	}
	
	/**
	 * Subtracting the negative constant moves the end ten days forward, so the search spans ten
	 * days either side of the given date; for example, an end of 1,000,000 searches 136,000 to
	 * 1,864,000. The last array entry is returned as the latest sample, or null when the history
	 * is empty.
	 */
	public static ABBatteryInfo getLatestBatteryInfo(ABDevice device, int endLogDate) {
		final int startLogDate = endLogDate + MINUS_TEN_DAYS_SECONDS;
		endLogDate = endLogDate - MINUS_TEN_DAYS_SECONDS;
		
		JBLog.debug(LOG_TAG, "Calling ABDevice::batteryHistoryFromDate start="+startLogDate+" ,endLogDate="+endLogDate);
		
		final ABBatteryInfo[] batteryTnfoEvents = device.batteryHistoryFromDate(startLogDate, endLogDate);
		
		final int length = batteryTnfoEvents.length;

		JBLog.debug(LOG_TAG, "Calling ABDevice::batteryHistoryFromDate batteryTnfoEvents length="+length);				
		
		return length > 0 ? batteryTnfoEvents[batteryTnfoEvents.length - 1] : null;
	}
	
	/**
	 * Returns the mean of the non-null voltage samples between startTime and endTime. The cached
	 * value is reused when its saved start time is at or after startTime and the value is
	 * positive; endTime takes no part in that check. For example, with 3.8 cached from start 1000,
	 * a call starting at 900 returns 3.8, and one starting at 1100 recomputes. A fresh result,
	 * including -1 for no samples, is written back together with startTime.
	 */
	public static float getAverageBatteryVoltage(ABDevice device, int startTime, int endTime) {
        JBLog.debug(LOG_TAG, "Battery start batteryVoltageAverage");

		// Check if the average is saved
		
		ArmstrongApplication app = ArmstrongApplication.getInstance();

		SharedPreferences prefs = app.getPreferences();

		long savedStartTime = prefs.getLong(AVERAGE_START_TIME_KEY, 0);

		// Make sure the saved average starts at least as late as this average
		float saveValue = prefs.getFloat(AVERAGE_VALUE_KEY, -2.0f);
		
		float average = 0.0f;

		if (savedStartTime >= startTime &&  saveValue > 0) 
			average = saveValue;
		else {
		
	        final ABBatteryInfo[] batteryTnfoEvents = device.batteryHistoryFromDate(startTime, endTime);
	        
	        if (batteryTnfoEvents != null && batteryTnfoEvents.length > 0) {
	        	int count = 0;
	        	float total = 0.0f;
	        	
	        	for (ABBatteryInfo ev : batteryTnfoEvents) {
	        		
	        		if (ev != null) {
	        			total += ev.voltage;
                        JBLog.debug(LOG_TAG, "Battery battery average " + ev.voltage);

	        			count++;
	        		}
	        		
	        	}
	        	
	        	// -1 marks that no usable samples were found; stored as is, it never passes the
	        	// positive-value reuse check.
	        	if (count > 0)
	        		average = total / count;
	        	else
	        		average = -1;
	        	
	        }
	        else
	        	average = -1;

			
			SharedPreferences.Editor editor = prefs.edit();

			editor.putLong(AVERAGE_START_TIME_KEY, startTime);
			editor.putFloat(AVERAGE_VALUE_KEY, average);

			// commit writes the preferences synchronously on the calling thread.
			editor.commit();

		
		}

        JBLog.debug(LOG_TAG, "Battery average "+average);

		return average;
	}

	/**
	 * Overwrites only the cached value and keeps the saved start time, so a positive value stored
	 * here is returned by the next getAverageBatteryVoltage call whose start is at or before that
	 * time.
	 */
	public static void storeAverageVoltage(float average)
	{
		ArmstrongApplication app = ArmstrongApplication.getInstance();

		SharedPreferences prefs = app.getPreferences();

		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(AVERAGE_VALUE_KEY, average);

		editor.commit();

	}

	/**
	 * Writes -2, the same value as the default read, which fails the positive-value check and
	 * forces the next average to be recomputed; the saved start time stays.
	 */
	public static void clearAverageVoltage()
	{
		ArmstrongApplication app = ArmstrongApplication.getInstance();

		SharedPreferences prefs = app.getPreferences();

		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(AVERAGE_VALUE_KEY, -2.0f);

		editor.commit();

	}
}
