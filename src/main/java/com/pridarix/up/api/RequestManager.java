/*
 * Keeps a process-wide set of request IDs that are currently active and notifies one optional
 * observer whenever an ID is added or removed. ArmstrongRequest adds and removes tracked IDs
 * around execution.
 */
package com.pridarix.up.api;

import java.util.HashSet;
import java.util.Set;

public class RequestManager {

  private static Observer observer;
  private static Object lock = new Object();
  private static Set<String> activeRequests = new HashSet<String>();

  public static void setObserver(final Observer callback) {
    synchronized (lock) {
      observer = callback;
    }
  }

  public static int getActiveCount() {
    synchronized (lock) {
      return activeRequests.size();
    }
  }

  public static boolean isActive(final String requestId) {
    // Null or empty IDs are reported inactive, without taking the lock.
    if ((requestId == null) || (requestId.length() == 0)) {
      return false;
    }
    synchronized (lock) {
      return activeRequests.contains(requestId);
    }
  }

  protected static void addRequest(final String requestId) {
    synchronized (lock) {
      activeRequests.add(requestId);
      // The observer runs on the caller's thread while the lock is held. It is also notified for a
      // duplicate add or for removing an absent ID.
      if (observer != null) {
        observer.onChanged();
      }
    }
  }

  protected static void removeRequest(final String requestId) {
    synchronized (lock) {
      activeRequests.remove(requestId);
      if (observer != null) {
        observer.onChanged();
      }
    }
  }

  public interface Observer {

    void onChanged();

  }

}
