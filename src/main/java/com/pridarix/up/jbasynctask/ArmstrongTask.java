/*
 * Runs a background job once on a threading backend and reports its result to a listener. enqueue
 * starts the backend and posts the task, either at once or after a delay in seconds. The backend
 * then calls run, which checks cancellation and database availability, calls the subclass's
 * execute, delivers the result and stops the backend. cancel removes a queued task and marks it
 * cancelled, so no result is delivered. Subclasses store their outcome with setResult and may ask
 * for a retry through shouldRetry.
 */
package com.pridarix.up.jbasynctask;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;

public abstract class ArmstrongTask<R> implements IArmstrongTask, Runnable {
	public interface OnTaskResultListener<R> {
		public void onResult(R result, ArmstrongTask<R> task);
	}

	protected static final String logTag = "ArmstrongTask";

	private R result = null;
	protected final int delay;
	protected int priority;

	/**
	 * Volatile because cancel may run on a different thread from run, which reads the flag at
	 * several checkpoints.
	 */
	private volatile boolean cancelled = false;
	protected boolean detached;
	protected long timeout = -1;

	private OnTaskResultListener<R> listener;
    protected IArmstrongThreading threading;

	protected static final int NO_DELAY = 0;
	protected static final int MAX_PRIORITY = 100;

	protected final Context context;

	private Object tag;


	@Override
	public int compareTo(IArmstrongTask another) {
		return comparePriority(another);
	}

	/**
	 * Both constructors start with priority 0 and take the context from the application singleton;
	 * this one gives each task its own new ArmstrongThreadApartment.
	 */
	protected ArmstrongTask(int delay, OnTaskResultListener<R> listener) {
		this.priority = NO_DELAY;
		this.context = ArmstrongApplication.getInstance().getApplicationContext();
		this.detached = false;
		this.delay = delay;
		this.listener = listener;
        this.threading = new ArmstrongThreadApartment();
	}

    protected ArmstrongTask(int delay, OnTaskResultListener<R> listener, IArmstrongThreading threading) {
        this.priority = NO_DELAY;
        this.context = ArmstrongApplication.getInstance().getApplicationContext();
        this.detached = false;
        this.delay = delay;
        this.listener = listener;
        this.threading = threading;
    }

	public boolean isCancelled() {
		return cancelled;
	}

	public int getPriority() {
		return priority;
	}

	public int comparePriority(IArmstrongTask another) {
		return this.priority - another.getPriority();
	}

	protected OnTaskResultListener<R> getListener() {
		return listener;
	}


	public void setListener(OnTaskResultListener<R> listener) {
		this.listener = listener;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return this.timeout;
	}


	protected boolean isProviderAvailable() {
		return ArmstrongProvider.getDatabase() != null;
	}

	protected abstract boolean execute();

	protected void onDone() {
		onExecutingChanged(false);
	}

	protected boolean shouldRetry() {
		return false;
	}

	@Override
	public void run() {
		// A failing check throws into the catch, which only logs it; after that, onDone,
		// deliverResult and stopThreading still run in that order.
		try {
			if (this.cancelled) {
				throw new Exception("Cancelled before setup");

			} else if (!isProviderAvailable()) {
				throw new Exception("Failed to setup");

			} else if (this.cancelled) {
				throw new Exception("Cancelled before executing");

			} else {
				onExecutingChanged(true);
				if (!execute()) {
					JBLog.warn(logTag, "ArmstrongTask >>> Failed to execute: " + getClass().getSimpleName());
					if (this.cancelled) {
						throw new Exception("Cancelled after executing");

					} else if (shouldRetry()) {
						// The return below still runs the finally block, so onDone is called, but
						// the second try is skipped: the backend keeps running and no result is
						// sent.
						JBLog.info(logTag, getClass().getSimpleName()
								+ " >>> Retrying ...");
						// when retrying, no result is delivered and the threading is not stopped
						return;
					}
				}
			}
		} catch (Exception e) {
            JBLog.info(logTag, getClass().getSimpleName() + " >>> " + e.getMessage());
            e.printStackTrace();

		} finally {
			onDone();
		}

		// Delivery is guarded on its own so that a listener exception cannot keep the backend from
		// being stopped.
		try {
			deliverResult();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			stopThreading();
		}
	}

	/**
	 * A successful removal stops the backend; a task that is already running keeps going, but
	 * deliverResult then skips the listener.
	 */
	public void cancel() {
		threading.remove(this);
		this.cancelled = true;
		onDone();
	}

	public R getResult() {
		return result;
	}

	protected void setResult(R result) {
		this.result = result;
	}

	protected void setResult2(R result) {
		setResult(result);
	}

	protected void deliverResult() {
		if (!cancelled && this.listener != null) {
			this.listener.onResult(result, this);
		}
	}

	protected void onExecutingChanged(boolean executing) {
		// Do nothing
	}

	private void startThreading() {
        threading.start();
	}

	private void stopThreading() {
        threading.stop();
	}

	public boolean enqueue() {
		startThreading();
        // Zero posts the task at once; both backends treat any other value as seconds, so 5 means
        // about five seconds. A refused post stops the backend again, which keeps start and stop
        // paired.
        boolean queued = (delay == NO_DELAY) ? threading.post(this) : threading.postDelayed(this, delay);
		if (!queued) {
			stopThreading();
		}

		return queued;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void detach() {
		this.detached = true;
	}

}
