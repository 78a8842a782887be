/*
 * Process-wide registry of pending request ids, with one optional observer told after each add or
 * remove. One lock guards both the set and the observer, and onChanged runs while that lock is
 * held.
 */
package com.pridarix.up.jbasynctask;

import java.util.HashSet;
import java.util.Set;

public class RequestManager {
    private static Object lock = new Object();
    private static Set<String> pendingRequests = new HashSet<String>();
    private static Observer observer;

    public interface Observer {
        public void onChanged();
    }

    public static void setObserver(Observer observer) {
        synchronized (lock) {
            RequestManager.observer = observer;
        }
    }

    public static int getPendingCount() {
        synchronized (lock) {
            return pendingRequests.size();
        }
    }

    public static boolean isPending(String pendingRequestId) {
        // Null or empty ids are never pending and are answered without taking the lock.
        if (pendingRequestId == null || pendingRequestId.length() == 0) {
            return false;
        } else {
            synchronized (lock) {
                return pendingRequests.contains(pendingRequestId);
            }
        }
    }

    protected static void addPending(String pendingRequestId) {
        synchronized (lock) {
            // The observer fires even when the set does not change, as with a duplicate add.
            pendingRequests.add(pendingRequestId);
            if (observer != null) {
                observer.onChanged();
            }
        }
    }

    protected static void removePending(String pendingRequestId) {
        synchronized (lock) {
            pendingRequests.remove(pendingRequestId);
            if (observer != null) {
                observer.onChanged();
            }
        }
    }
}
