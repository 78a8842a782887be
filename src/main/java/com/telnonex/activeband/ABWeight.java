package com.telnonex.activeband;

/**
 * One weight measurement, in the same layout as ABHeartRate.
 */
public class ABWeight
{
	public long dbid;
	public int timestamp;
	public int offset;
	public double weightKg;
}
