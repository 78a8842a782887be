/*
 * Base activity that owns one UpHandler and ties it to the activity lifecycle: the handler is
 * created in onCreate, resumed in onResume, paused in onPause and cleared of pending work in
 * onDestroy. On resume the activity also marks the application as being in the foreground and
 * registers itself as the current activity; on pause it clears the foreground flag again.
 */
package com.pridarix.up.jbframework;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;

/**
 * An Android Activity
 */
public class UpFragmentActivity extends FragmentActivity implements UpHandler.IUpHandler {
	
	/*
	 * The logTag
	 */
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Returns the same UpHandler as getUpHandler, which is null until onCreate has run.
	 */
	@Override
	public Handler getHandler() {
		return getUpHandler();
	}

	/*
	 * The activity's handler
	 */
	private UpHandler upHandler;
	
	public UpHandler getUpHandler() {
		return upHandler;
	}
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		JBLog.debug(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		upHandler = new UpHandler();

	}

	protected void onDestroy() {
		JBLog.debug(logTag, "onDestroy");
		super.onDestroy();
		upHandler.clearPending();
	}

	protected void onResume() {

		JBLog.debug(logTag, "onResume");
		super.onResume();
		ArmstrongApplication.getInstance().setForeground(true);
		ArmstrongApplication.getInstance().setCurrentActivity(this);
		upHandler.resume();

	}

	protected void onPause() {
		JBLog.debug(logTag, "onPause");
		super.onPause();
		upHandler.pause();
		ArmstrongApplication.getInstance().setForeground(false);
	}


}
