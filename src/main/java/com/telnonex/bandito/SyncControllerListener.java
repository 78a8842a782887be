package com.telnonex.bandito;

/**
 * Listener for sync controller events.
 *
 */
interface SyncControllerListener
{
    /**
     * onAttempt fires before each send, onSuccess after a verified response.
     */
    void onEvent(int cause);
    void onAttempt();
    void onSuccess();
}
