/*
 * Declares the single callback that reports every receive result, successes included.
 */
package com.telnonex.modem;

interface ErrorListener
{
    void onError(ModemTypes.ErrorCode code, String msg, int length);
}
