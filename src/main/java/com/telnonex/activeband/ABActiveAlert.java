/*
 * Declares the settings of an active alert as getter and setter pairs: an ABAlertType, an int
 * threshold, start and stop times in minutes past midnight, a duration in minutes, and a needsSync
 * query.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABAlertType;

public interface ABActiveAlert
{
	public boolean			needsSync();

	public ABAlertType 		type();
	public void 			setType(ABAlertType type);
	
	public int 				threshold();
	public void 			setThreshold(int threshold);
	
	public int 				startTimeMinsPastMidnight();
	public void 			setStartTimeMinsPastMidnight(int timeMins);
	
	public int 				stopTimeMinsPastMidnight();
	public void 			setStopTimeMinsPastMidnight(int timeMins);
	
	public int 				durationMins();
	public void 			setDurationMins(int durationMins);

}
