package com.telnonex.modem;

/*
 *  Identifies a listener for modem results.
 */
interface ModemTxListener
{
	/**
	 * Receives NOERR when the marker is reached or TX_TIMEOUT when it is not.
	 */
	void report(ModemTypes.ErrorCode resultCode, String message);

	/**
	 * Called once the message is queued, before its result is reported.
	 */
	void onFinished();
}
