/*
 * Base for background tasks that set up, execute, optionally retry and then deliver a result to a
 * listener on a pluggable threading backend. enqueue starts the backend and hands the task to it,
 * and the backend later calls run. run walks the steps and ends by delivering the result and
 * stopping the backend. cancel withdraws the task from the backend and suppresses delivery.
 * Subclasses supply executeRequest and may override setUp, shouldRetry and onFinished.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;

public abstract class ArmstrongTask<R> implements IArmstrongTask, Runnable {

  protected static final String logTag = "ArmstrongTask";

  protected static final int highPriority = 100;
  protected static final int normalPriority = 0;

  private OnTaskResultListener<R> listener;
  private R result = null;
  protected IArmstrongThreading threading;
  protected SQLiteDatabase database;
  private Object userData;
  private volatile boolean cancelled = false;
  /**
   * Only stored and returned here; enqueue uses delaySeconds instead.
   */
  protected long delay = -1;
  protected int priority = normalPriority;
  protected boolean aborted = false;
  /**
   * Read at construction, so an ArmstrongApplication instance must already exist.
   */
  protected final Context appContext = ArmstrongApplication.getInstance().getApplicationContext();
  protected final int delaySeconds;

  protected ArmstrongTask(final int delaySeconds, final OnTaskResultListener<R> listener) {
    this.delaySeconds = delaySeconds;
    this.listener = listener;
    // Without a backend argument, each task gets its own apartment thread.
    threading = new ArmstrongThreadApartment();
  }

  protected ArmstrongTask(final int delaySeconds, final OnTaskResultListener<R> listener,
      final IArmstrongThreading threading) {
    this.delaySeconds = delaySeconds;
    this.listener = listener;
    this.threading = threading;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public int getPriority() {
    return priority;
  }

  public int compareTo(final IArmstrongTask o) {
    return comparePriority((IArmstrongTask) o);
  }

  public int comparePriority(final IArmstrongTask o) {
    // Example: priorities 100 and 0 compare as 100, so in an ascending queue the priority-0 task
    // comes first.
    return priority - o.getPriority();
  }

  protected OnTaskResultListener<R> getListener() {
    return listener;
  }


  public void setListener(final TaskHandler<R> listener) {
    this.listener = listener;
  }


  public void setDelay(final long delay) {
    this.delay = delay;
  }


  public long getDelay() {
    return delay;
  }

  protected boolean setUp() {

    database = ArmstrongProvider.getDatabase();

    return database != null;
  }

  protected void finish() {
    onFinished(false);
  }

  protected boolean shouldRetry() {
    return false;
  }

  public void run() {
    try {
      // Cancellation is checked before setup, before execution and after a failed execution, and
      // each hit jumps to the catch and then to finish.
      if (cancelled) {
        throw new Exception("Cancelled before setup");
      }
      if (!setUp()) {
        throw new Exception("Failed to setup");
      }
      if (cancelled) {
        throw new Exception("Cancelled before executing");
      }
      // Called before executeRequest, so subclasses get true when execution begins, not when it
      // succeeds.
      onFinished(true);
      if (!executeRequest()) {
        JBLog.warn(logTag,
            "ArmstrongTask >>> Failed to execute: " + getClass().getSimpleName());
        if (cancelled) {
          throw new Exception("Cancelled after executing");
        }
        if (shouldRetry()) {
          JBLog.info(logTag, getClass().getSimpleName() + " >>> Retrying ...");
          // This return still runs the finally, so finish is called. deliverResult and
          // stopThreading are skipped, which keeps the backend started for the scheduled rerun.
          return;
        }
      }
    } catch (final Exception e) {
      JBLog.info(logTag, getClass().getSimpleName() + " >>> " + e.getMessage());
      e.printStackTrace();
    } finally {
      finish();
    }
    try {
      // Reached on success, on failure without retry and after any caught exception, so the
      // listener can receive a null result; deliverResult itself skips cancelled tasks.
      deliverResult();
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      stopThreading();
    }
  }

  public void cancel() {
    threading.cancel(this);
    // The flag is set after the backend call, so a run already under way may still see false at
    // its next check.
    cancelled = true;
    finish();
  }

  public R getResult() {
    return result;
  }

  protected void setResult(final R result) {
    this.result = result;
  }

  protected void deliverResult() {
    if (!cancelled && (listener != null)) {
      listener.onResult(result, this);
    }
  }

  protected abstract boolean executeRequest();

  protected void onFinished(final boolean success) {
    // implement this in the subclasses
  }

  private void startThreading() {
    threading.start();
  }

  private void stopThreading() {
    threading.stop();
  }

  public boolean enqueue() {
    // The backend is started before any hand-off and stopped again if the hand-off fails. Each
    // successful enqueue is then balanced by the stop at the end of run or by cancel.
    startThreading();
    if (delaySeconds == 0) {
      if (!threading.execute(this)) {
        stopThreading();
        return false;
      }
    } else if (!threading.schedule(this, delaySeconds)) {
      stopThreading();
      return false;
    }
    return true;
  }

  public void setUserData(final Object userData) {
    this.userData = userData;
  }

  public Object getUserData() {
    return userData;
  }

  public void abort() {
    aborted = true;
  }

  public interface OnTaskResultListener<R> {

    void onResult(R result, ArmstrongTask<R> resultTask);

  }

}
