package com.telnonex.activeband;

/**
 * One heart-rate measurement. dbid is the database row, 0 before it is saved; timestamp is GMT
 * seconds and offset the GMT offset in seconds.
 */
public class ABHeartRate
{
	public long dbid;
	public int timestamp;
	public int offset;
	public int value;
}
