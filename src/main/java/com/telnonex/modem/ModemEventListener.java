/*
 * Callbacks through which ModemAudioSession reports send status, start results, focus command
 * codes and warnings.
 */
package com.telnonex.modem;

public interface ModemEventListener
{
    public void onStatus(ModemTypes.ErrorCode error, String message, int repetitions);
    public void onError(ModemTypes.ErrorCode error, String message);
    public void onCommand(int command);
    public void onWarning(ModemTypes.ErrorCode error, String message);
}
