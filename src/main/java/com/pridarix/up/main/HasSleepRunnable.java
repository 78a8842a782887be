/*
 * Runnable that sets a MeFragment's animation reason to "has_sleep", re-arms its auto-sleep
 * animation timer with the configured timeout, then refreshes it.
 */
package com.pridarix.up.main;

class HasSleepRunnable implements Runnable {

    private final MeFragment fragment;

    HasSleepRunnable(MeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.animationReason = "has_sleep";
        fragment.extendAutoSleepAnimationTimer(fragment.autoSleepAnimTimeout);
        fragment.refresh();
    }
}
