/*
 * Moves BandManager callbacks onto executors. onStateChanged and onBandsFound each wrap their
 * argument in a Runnable and submit it to the matching executor, and each Runnable reads the
 * static listener again when it runs. The listeners and the two delivery executors are
 * package-visible static fields that callers assign. getInstance creates the hub together with a
 * single-thread executor, and shutdown clears every field and stops that executor.
 */
package com.telnonex.bandito;

import com.telnonex.support.TaskExecutor;
import com.telnonex.support.Logger;

import galmerio.BandManager;
import galmerio.ManagerListener;

import java.util.ArrayList;
import java.util.concurrent.Executors;

class CallbackHub implements ManagerListener
{
	static CallbackHub getInstance()
	{
		if (instance == null)
		{
			instance = new CallbackHub();
			executor = new TaskExecutor(Executors.newSingleThreadExecutor());
		}
		return instance;
	}

	void shutdown()
	{
		listListener = null;
		eventListener = null;
		listExecutor = null;
		eventExecutor = null;
		executor.shutdown();
		executor = null;
		instance  = null;
	}

	@Override
	public void onStateChanged(final BandManager manager)
	{
		if (eventListener != null)
		{
			// Submitted only when a listener exists; eventExecutor must be set by then, because it
			// is used without a check. listExecutor below has the same requirement.
			eventExecutor.submit(new EventDelivery(this, manager));
		}
	}

	@Override
	public void onBandsFound(final ArrayList bandList)
	{
		if (listListener != null)
		{
			listExecutor.submit(new ListDelivery(this, bandList));
		}
	}
	static ManagerListener eventListener;
	static ManagerListener listListener;
	private static CallbackHub instance;
	static TaskExecutor eventExecutor;
	static TaskExecutor listExecutor;
	static TaskExecutor executor;

	private static final Logger log = Logger.forClass(CallbackHub.class);
}
