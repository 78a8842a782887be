package com.telnonex.bandito;

import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.synchromesh.BandSession;

/**
 * The diagnostics handed out for the wired band (by the BandSynchronizer) or for a wireless band
 * (by its BandSession once the band has linked).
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

	public BandDiagnosticsImpl(BandSession controller)
	{
		if (controller == null)
			throw new IllegalArgumentException("no controller");
		this.source = controller;
	}
}
