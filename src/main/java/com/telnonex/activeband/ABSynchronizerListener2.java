package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABResult;

/**
 * Also told the GMT window, in seconds, of the data a sync brought in.
 */
public interface ABSynchronizerListener2 extends ABSynchronizerListener
{
	public void syncCompleted(ABResult result, int startTime, int endTime);
}
