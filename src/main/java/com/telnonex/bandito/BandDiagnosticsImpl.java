package com.telnonex.bandito;

import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.synchromesh.SyncController2;

/**
 * The diagnostics handed out for the wired band (by the BandSynchronizer) or for a wireless band
 * (by its SyncController2 once the band has linked).
 */
public class BandDiagnosticsImpl implements ABDiagnostics
{
	private final Object source;

	BandDiagnosticsImpl(BandSynchronizer synchronizer)
	{
		if (synchronizer == null)
			throw new IllegalArgumentException("no synchronizer");
		this.source = synchronizer;
	}

	public BandDiagnosticsImpl(SyncController2 controller)
	{
		if (controller == null)
			throw new IllegalArgumentException("no controller");
		this.source = controller;
	}
}
