/*
 * Declares a smart alarm's settings: an enabled flag, start and stop times in minutes past
 * midnight that can be set singly or together, an int day mask, raw user data bytes, and a
 * needsSync query.
 */
package com.telnonex.activeband;

public interface ABSmartAlarm
{
	public boolean		needsSync();
	
	public boolean		enabled();
	public void 		setEnabled(boolean enabled);
	
	public int 			startTimeMinsPastMidnight();
	public void 		setStartTimeMinsPastMidnight(int timeMins);
	
	public int 			stopTimeMinsPastMidnight();
	public void 		setStopTimeMinsPastMidnight(int timeMins);

	public int 			dayMask();
	public void 		setDayMask(int mask);
	
	public void 		setMinutesPastMidnightStartAndStopTime(int startTimeMinsPastMidnight, int stopTimeMinsPastMidnight);
	
	public byte[]		userData();
	public void			setUserData(byte[] userData);
}
