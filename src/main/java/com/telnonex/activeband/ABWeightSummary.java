package com.telnonex.activeband;

/**
 * The weight entries of one day. endDateGMT is inclusive.
 */
public class ABWeightSummary
{
	public int startDateGMT;
	public int endDateGMT;
	public int offsetStart;
	public int offsetEnd;
	public double minWeight;
	public double maxWeight;
	public double avgWeight;
	public ABWeight[] weightObjectArray;
}
