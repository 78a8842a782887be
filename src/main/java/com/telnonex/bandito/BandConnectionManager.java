/*
 * Keeps a list of event codes reported by the audio modem and tells one Listener when codes arrive
 * or are cleared. The singleton constructor connects the modem to this object only when a modem is
 * available. Without a modem, both modem and channel stay null, detection control does nothing and
 * getActiveChannel returns null. The modem's callbacks keep connectedDevices up to date: onEvents
 * adds whole batches and onEventCleared removes codes. hasConnectedBand reads only that list.
 */
package com.telnonex.bandito;

import com.telnonex.modem.HeadsetAudioRecorder;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.DeviceLink;

import galmerio.EventCode;
import galmerio.EventListener;
import galmerio.Listener;
import galmerio.SyncController;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>BandConnectionManager</code> tracks the bands reported by the audio modem and notifies a
 * {@link Listener} when they appear or go away.
 */

public class BandConnectionManager implements EventListener
{
	private static final Logger log = Logger.forClass(BandConnectionManager.class);

	/**
	 * Created on the first call to getInstance and kept for the life of the process.
	 */
	private static BandConnectionManager instance;
	private Listener listener;
	private DeviceLink channel;
	private SyncController modem;

	/**
	 * Raw list of EventCode values that can hold duplicates, so each removal below loops until
	 * remove returns false.
	 */
	private final ArrayList connectedDevices = new ArrayList();

	public static BandConnectionManager getInstance()
	{
		if (instance == null)
		{
			instance = new BandConnectionManager();
		}
		return instance;
	}

	private BandConnectionManager()
	{
		if (ModemHandler.isModemAvailable())
		{
			channel = new ModemHandler(com.telnonex.bandito.SyncController.getInstance());
			modem = HeadsetAudioRecorder.getInstance();
			modem.setListener(this);
		}

	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}


	/**
	 * true calls modem.cancel and false calls modem.start; when there is no modem the call returns
	 * at once.
	 */
	public void setDetectionEnabled(boolean b)
	{
		if (modem == null)
		{
			return;
		}
		if (b)
		{
			modem.cancel();
		}
		else 
		{
			modem.start();
		}
	}

	/**
	 * The result depends only on whether connectedDevices is non-empty.
	 */
	public boolean hasConnectedBand()
	{
		if (modem != null)
		{
			modem.isRunning();
		}

		return connectedDevices.size() != 0;
	}

	public DeviceLink getActiveChannel()
	{
		// Returns the channel only while a modem exists and reports running; otherwise it returns
		// null.
		return modem != null && modem.isRunning() ? channel : null;
	}

	@Override
	public void onSuccess()
	{

	}

	@Override
	public void onFailure()
	{
		
	}

	@Override
	public synchronized void onEvents(List newSet)
	{
		for (Object aNewSet : newSet)
		{
			// Each element is cast to EventCode, so any other element type throws
			// ClassCastException.
			EventCode deviceEvent = (EventCode) aNewSet;
			// For audioModem, all earlier copies are removed before the add below, which leaves
			// exactly one copy in the list. Other codes are appended even if they are already
			// present.
			if (deviceEvent == EventCode.audioModem)
			{
				while (connectedDevices.remove(deviceEvent))
				{
				}
			}
			connectedDevices.add(deviceEvent);
		}
	}

	@Override
	public void onEvent(EventCode event)
	{
		if (event != null && listener != null)
		{
			listener.onSuccess();
		}
	}

	@Override
	public void onEventCleared(EventCode event)
	{
		// The listener's onFailure is called only when the cleared event was at index 0 before
		// removal. Example: with list [A, B], clearing B removes it without notice, while clearing
		// A calls onFailure.
		boolean removeIsFirst = false;
		if (event != null && connectedDevices.size() != 0)
		{
			removeIsFirst = event.equals(connectedDevices.get(0));
			// remove all clears not just first.
			while (connectedDevices.remove(event))
			{
			}
		}
		if (removeIsFirst && listener != null)
		{
			listener.onFailure();
		}
	}
}
