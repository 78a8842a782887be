/*
 * Bundles the user settings that ABDatabase reads and writes as one object: profile, goal, power
 * nap, active alert and smart alarm manifest, each with a getter and setter, plus a needsSync
 * query.
 */
package com.telnonex.activeband;

public interface ABUserConfig
{
	public ABUserProfile 		user();
	public void 				setUser(ABUserProfile userProfile);
	
	public ABGoal 				goal();
	public void 				setGoal(ABGoal goal);
	
	public ABPowerNap 			nap();
	public void 				setNap(ABPowerNap nap);
	
	public ABActiveAlert 		alert();
	public void 				setAlert(ABActiveAlert alert);

	public ABSmartAlarmManifest					alarms();
	public void									setAlarms(ABSmartAlarmManifest alarms);


	public boolean			needsSync();
}
