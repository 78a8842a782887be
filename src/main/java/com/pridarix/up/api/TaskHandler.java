/*
 * Listener that moves a task's result from the worker thread to the owner's Handler. onResult
 * wraps the result and task in a Result and sends it as a message, and Result.run, when invoked,
 * calls handleResult and prints any exception.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.os.Handler;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.jbframework.UpHandler;

public abstract class TaskHandler<R> implements ArmstrongTask.OnTaskResultListener<R> {

    private static final String TAG = TaskHandler.class.getSimpleName(); 

    private final UpHandler.IUpHandler owner;

	public TaskHandler(final Context context) {
		
		super();
		// A Context that is not an IUpHandler is rejected at construction, so onResult can rely on
		// owner.
		if (!(context instanceof UpHandler.IUpHandler)) {
			throw new RuntimeException("Context doesn't implement IUpHandler");
		}
		owner = (UpHandler.IUpHandler) context;
	}
	
	public TaskHandler(final UpFragment fragment) {
		
		super();
		owner = fragment;
	}
	public TaskHandler(final UpDialogFragment fragment) {
		
		super();
		owner = fragment;
	}
	
	public abstract void handleResult(R result, ArmstrongTask<R> resultTask);
	
	private class Result implements Runnable {
		
		final R data;
		final ArmstrongTask<R> task;
		
		Result(R result, ArmstrongTask<R> resultTask) {
			
			this.data = result;
			this.task = resultTask;
		}

		@Override
		public void run() {
			try {
				handleResult(data, task);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}

	@Override
	public void onResult(R result, ArmstrongTask<R> resultTask) {
	    try {
	        // The handler is read at delivery time, and a null handler drops the result with an
	        // error log.
	        Handler handler = this.owner.getHandler();
	        if (handler == null) {
	            JBLog.error(getClass().getSimpleName(), "Failed to post result, handler is null");
	            return;
	        }
	        final Result postResult = new Result(result, resultTask);
	        // The message carries what 1 and the Result as obj, and sendToTarget queues it on the
	        // handler's Looper thread.
	        handler.obtainMessage(1, postResult).sendToTarget();
		} catch (Exception e) {
		    JBLog.error(TAG, "Error sending to handler", e);
		}
	}
}
