/*
 * Exposes recording state stored in a ProfileRecord's fields. The bits of age act as flags: 8
 * means active, 1 means pending and 2 means ready. The sex field holds the count, weightKg the
 * interval, stepLength the timestamp, and heightCm a recording-type code. Every accessor reads or
 * writes the current settings object directly, so changes land in that ProfileRecord.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

import galmerio.ProfileRecord;

public class RecordingConfig
{
	private ProfileRecord settings;
	private boolean configured;

	public RecordingConfig()
	{
		this.configured = true;
		this.settings = new ProfileRecord();
	}

	public RecordingConfig(ProfileRecord aSettings)
	{
		this.configured = true;
		this.settings = new ProfileRecord(aSettings);
	}

	/**
	 * Keeps the passed object itself, not a new ProfileRecord as the constructors build. A null
	 * argument leaves the settings unchanged, and the method still returns this for chaining.
	 */
	public RecordingConfig setSettings(ProfileRecord someSettings)
	{
		if (someSettings != null) {
			this.settings = someSettings;
			this.configured = true;
		}

		return this;
	}

	public boolean isActive() {
		return (this.settings.age & 8) != 0;
	}
	
	public boolean isIdle() {
		return (this.settings.age & 8) == 0;
	}

	boolean isPending() {
		return (this.settings.age & 1) != 0;
	}

	public boolean isNotPending() {
		return (!isPending());
	}

	public void clearPending() {
		this.settings.age &= ~1;
	}

	public int getCount() {
		return this.settings.sex;
	}

	public void setCount(int aCount) {
		this.settings.sex = aCount;
	}

	public long getTimestamp() {
		// Masking with ~0L keeps every bit, so the result is just stepLength widened to long.
		return this.settings.stepLength & ~0L;
	}

	public boolean isReady() {
		return (this.settings.age & 2) != 0;
	}

	public int getInterval() {
		return this.settings.weightKg;
	}

	public void markReady() {
		this.settings.age |= 2;
	}

	public void markNotReady() {
		this.settings.age &= ~2;
	}

	public ABDefs.ABRecordingType getRecordingType()
	{
		// Codes 1, 2 and 3 map to SLEEP, TIMED_STEP and POWER_NAP, and any other code reads as
		// NONE. setRecordingType writes the inverse, storing 0 for NONE or null.
		int type = this.settings.heightCm;
		return (1 == type ? ABDefs.ABRecordingType.SLEEP : (2 == type ? ABDefs.ABRecordingType.TIMED_STEP : (3 == type ? ABDefs.ABRecordingType.POWER_NAP : ABDefs.ABRecordingType.NONE)));
	}

	public void setRecordingType(ABDefs.ABRecordingType aRecordingType)
	{
		if (aRecordingType == ABDefs.ABRecordingType.SLEEP)
			this.settings.heightCm = 1;
		else if (aRecordingType == ABDefs.ABRecordingType.TIMED_STEP)
			this.settings.heightCm = 2;
		else if (aRecordingType == ABDefs.ABRecordingType.POWER_NAP)
			this.settings.heightCm = 3;
		else
			this.settings.heightCm = 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		return sb.toString();
	}

}
