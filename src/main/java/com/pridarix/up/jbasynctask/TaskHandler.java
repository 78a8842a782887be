/*
 * Forwards a task's result from the worker thread as a message to a host's Handler. The message
 * carries a Runnable that calls the subclass's handleResult.
 */
package com.pridarix.up.jbasynctask;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.jbframework.UpHandler;

public abstract class TaskHandler<R> implements ArmstrongTask.OnTaskResultListener<R> {
	/**
	 * The host is resolved once at construction; every result goes to whatever handler it returns
	 * at that moment.
	 */
	final private UpHandler.IUpHandler host;
	private static final String logTag = TaskHandler.class.getSimpleName();

	public TaskHandler(Context context) {
		// Only one wrapper level is unwrapped: the context itself or its direct base must
		// implement IUpHandler, or construction throws.
		if (context instanceof UpHandler.IUpHandler) {
			this.host = (UpHandler.IUpHandler) context;
		} else if (context instanceof ContextWrapper) {
			Context base = ((ContextWrapper) context).getBaseContext();
			if (base instanceof UpHandler.IUpHandler) {
				this.host = (UpHandler.IUpHandler) base;
			} else {
				throw new RuntimeException("Context doesn't implement IUpHandler");
			}
		} else {
			throw new RuntimeException("Context doesn't implement IUpHandler");
		}
	}

	public TaskHandler(UpFragment fragment) {
		host = fragment;
	}

    public TaskHandler(UpDialogFragment fragment) {
        host = fragment;
    }

	@Override
	public void onResult(R result, ArmstrongTask<R> task) {
		try {
			// If the handler is missing or sending fails, the problem is logged and the result is
			// dropped.
			Handler handler = host.getHandler();

            if (handler == null) {
                JBLog.error(getClass().getSimpleName(), "Failed to post result, handler is null");
            } else {
                handler.obtainMessage(1, new Result(result, task)).sendToTarget();
            }
		} catch (Exception e) {
			JBLog.error(logTag, "Error sending to handler", e);
		}

	}

	public abstract void handleResult(R result, ArmstrongTask<R> task);

	/**
	 * Keeps the value and the task together; running it calls handleResult and prints any
	 * exception instead of rethrowing it.
	 */
	private class Result implements Runnable {
		final R value;
		final ArmstrongTask<R> task;

		Result(R result, ArmstrongTask<R> task) {
			this.value = result;
			this.task = task;
		}

		public void run() {
			try {
				handleResult(value, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
