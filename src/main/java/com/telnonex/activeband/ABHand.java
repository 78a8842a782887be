/*
 * Enumerates the hands that ABWirelessDevice alignment adjusts, each carrying a fixed int code
 * from 0 to 3 through ValueCarrier.
 */
package com.telnonex.activeband;

import galmerio.ValueCarrier;
import galmerio.ValueLookup;

/**************************************************
 ABHand.java
**************************************************/

public enum ABHand implements ValueCarrier
{
	//
	// enumeration values
	//
	MINUTE(0),
	HOUR(1),
	PROGRESS(2),
	DAY(3);

	//
	// attributes
	//
	private final int code;

	//
	// constructor
	//
	ABHand(int i)
	{
		code = i;
	}

	//
	// ValueCarrier interface implementation
	//
	public int value() 
	{
		return code;
	}

	private static ABHand[] cachedValues = null;

	/**
	 * Caches values() on the first call, because each call to values() builds a new array;
	 * ValueLookup maps a code back, for example 2 to PROGRESS.
	 */
	public static ABHand fromValue(int i)
	{
		if (cachedValues == null) cachedValues = ABHand.values();
		return (ABHand) ValueLookup.findByValue(cachedValues, i);
	}
}
