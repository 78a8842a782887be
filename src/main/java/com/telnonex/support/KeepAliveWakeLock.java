/*
 * Shares one Android partial wake lock, which keeps the CPU running, among callers that hold it
 * under string tags. acquire takes the platform lock if it isn't held and adds one to that tag's
 * count; release subtracts one and frees the platform lock once no tag has a count left. All state
 * is static; getInstance must run first to look up the PowerManager, otherwise release does
 * nothing and acquire returns false.
 */
package com.telnonex.support;

import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KeepAliveWakeLock {

    private static final Logger LOG = Logger.forClass(KeepAliveWakeLock.class);
    private static int heldCount = 0;
    private static String wakeLockTag = "ACME_KEEP_ALIVE_WAKELOCK";
    private static KeepAliveWakeLock instance = null;
    private static PowerManager powerManager = null;
    private static PowerManager.WakeLock wakeLock = null;
    private static Map holdCounts = new HashMap();

    private KeepAliveWakeLock() {
    }

    public static KeepAliveWakeLock getInstance() {
        if (instance == null) {
            instance = new KeepAliveWakeLock();
            // "power" is the system service name for PowerManager.
            powerManager = (PowerManager) AppContext.getContext().getSystemService("power");
            if (powerManager == null) {
            }
        }
        return instance;
    }

    private static boolean hasPowerManager() {
        return powerManager != null;
    }

    private static boolean ensureWakeLock() {
        boolean locked = true;
        if (wakeLock == null && hasPowerManager()) {
            // Created once, lazily; stays null while no PowerManager is available.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        }
        if (wakeLock == null) {
            locked = false;
        }

        return locked;
    }

    public void release(String reason) {
        updateWakeLock(false);
        if (ensureWakeLock()) {
            // A tag that was never acquired is ignored.
            if (holdCounts.containsKey(reason)) {
                int before = (Integer) holdCounts.get(reason) - 1;
                if (before == 0) {
                    holdCounts.remove(reason);
                } else {
                    holdCounts.put(reason, before);
                }
                if (holdCounts.isEmpty() && wakeLock.isHeld()) {
                    wakeLock.release();
                    heldCount--;
                }
            }
            if ((heldCount == 0 && !holdCounts.isEmpty()) || (heldCount != 0 && holdCounts.isEmpty())) {
                updateWakeLock(true);
            }
        }
        updateWakeLock(false);
    }

    public boolean acquire(String tag) {
        boolean acquired = false;
        updateWakeLock(false);
        if (ensureWakeLock()) {
            // Acquiring only while not held keeps the platform lock at a single reference, so the
            // one release above frees it.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                heldCount++;
            }
            int count = holdCounts.containsKey(tag) ? (Integer) holdCounts.get(tag) : 0;
            holdCounts.put(tag, count + 1);
            acquired = true;
        }
        updateWakeLock(false);
        return acquired;
    }

    private void updateWakeLock(boolean forceLog) {
        for (Map.Entry entry : (Set<Map.Entry>) holdCounts.entrySet()) {
        }
    }

}
