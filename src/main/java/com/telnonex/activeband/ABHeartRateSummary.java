package com.telnonex.activeband;

/**
 * The heart-rate entries of one day. endDateGMT is inclusive.
 */
public class ABHeartRateSummary
{
	public int startDateGMT;
	public int endDateGMT;
	public int offsetStart;
	public int offsetEnd;
	public int minBPM;
	public int maxBPM;
	public int avgBPM;
	public ABHeartRate[] heartRateObjectArray;
}
