package com.telnonex.bandito;

import com.telnonex.support.TaskExecutor;

import galmerio.AdapterState;
import galmerio.BandManager;
import galmerio.ManagerListener;
import galmerio.Window;

/**
 * Holds the one Bluetooth session (the galmerio BandManager made by create) between ABLibrary.init
 * and term. Its callbacks go through CallbackHub: state changes to the listener set by
 * setListeners, found bands to the one that acquired the session for a scan.
 */
public class SessionHolder
{
	private static BandManager session;

	public static synchronized void initSession()
	{
		if (session == null)
		{
			session = BandManager.create();
			session.setListener(CallbackHub.getInstance());
		}
	}

	public static synchronized void shutdownSession()
	{
		if (session != null)
		{
			session.close();
			session = null;
			CallbackHub.getInstance().shutdown();
		}
	}

	static BandManager getSession()
	{
		return session;
	}

	public static Window getConnection()
	{
		return session.getCounters();
	}

	public static AdapterState getSessionState()
	{
		return session.getState();
	}

	static void setListeners(ManagerListener listener, TaskExecutor executor)
	{
		CallbackHub.getInstance();
		CallbackHub.eventExecutor = executor;
		CallbackHub.eventListener = listener;
	}

	static BandManager acquireSession(ManagerListener listener, TaskExecutor executor)
	{
		CallbackHub.listExecutor = executor;
		CallbackHub.listListener = listener;
		return session;
	}

	static void releaseSession()
	{
		CallbackHub.listListener = null;
		CallbackHub.listExecutor = null;
	}
}
