/*
 * Records something that happened on a band as an immutable event code, an optional device and two
 * untyped parameters, stamped with the wall-clock time when the object is built. Every public
 * factory overload delegates to the four-argument form and fills absent arguments with null, so
 * callers never see the private constructors.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.support.Logger;

public class ABBandEvent
{
	private static final Logger logger = Logger.forClass(ABBandEvent.class);

	private ABBandEvent() 										{event = ABBandEventCode.UNDEFINED;}
	
	
	/**
	 * Seconds since the epoch as a double that keeps the millisecond fraction, taken when the
	 * object is constructed; for example, 1500 ms becomes 1.5.
	 */
	public final double timestamp = System.currentTimeMillis() / 1000.0;
	
	public final ABBandEventCode event;
	public ABDevice device;
	public Object param1;
	public Object param2;
	
	/**
	 * Resolves to the (event, device, param1) overload with every extra argument null, so the
	 * result is the same as passing nothing.
	 */
	static public ABBandEvent createWithEvent(ABBandEventCode event)
		{return createWithEvent(event, null, null);}
	
	static public ABBandEvent createWithEvent(ABBandEventCode event, Object param1)
		{return createWithEvent(event, null, param1, null);}
	
	static public ABBandEvent createWithEvent(ABBandEventCode event, Object param1, Object param2)
		{return createWithEvent(event, null, param1, param2);}
	
	static public ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device)
		{return createWithEvent(event, device, null, null);}
	
	static public ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device, Object param1)
		{return createWithEvent(event, device, param1, null);}
	
	static public ABBandEvent createWithEvent(ABBandEventCode event, ABDevice device, Object param1, Object param2)
	{
		ABBandEvent bandEvent = new ABBandEvent(event, device, param1, param2);
		return bandEvent;
	}
	
	private ABBandEvent(ABBandEventCode eventCode, ABDevice dev, Object p1, Object p2)
	{
		event = eventCode;
		device = dev;
		param1 = p1;
		param2 = p2;
	}

	/**
	 * Adds the device type only when a device is set, but always prints both parameters, which
	 * show as "null" when absent.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("BandEvent: ").append(event);
		if(device != null) buf.append(" ").append(device.type());
		buf.append(" param1=").append(param1);
		buf.append(" param2=").append(param2);
		return buf.toString();
	}
}
