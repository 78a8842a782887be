package com.telnonex.bandito;

import galmerio.TimelineManager;

/**
 * Asked by TimelineManager.updateUserProfile after a changed profile was saved: the change counts
 * for the bands (and they are recalibrated) only while the default, profile-based calibration is
 * in use.
 */
class AvailabilityCheck implements TimelineManager.Precondition
{
	private final ActiveBandDatabaseImpl database;

	AvailabilityCheck(ActiveBandDatabaseImpl database)
	{
		this.database = database;
	}

	@Override
	public boolean isSatisfied()
	{
		return database.isUsingDefaultCalibration();
	}
}
