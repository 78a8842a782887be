package com.telnonex.modem;

/**
 * Notified when the wired headset state may have changed.
 */
interface HeadsetStateListener
{
    /**
     * ModemAudioSession ignores isHeadset and re-reads the route from AudioManager.
     */
    void onHeadsetState(boolean isHeadset);
}
