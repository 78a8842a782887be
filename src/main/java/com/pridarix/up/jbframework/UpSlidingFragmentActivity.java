/*
 * Base sliding-menu activity that owns an UpHandler and keeps app-wide state in step with its
 * lifecycle. Resume marks the app as in the foreground, registers this activity as current,
 * resumes the handler, may show the no-network dialog and syncs the time zone. Pause pauses the
 * handler and clears the foreground flag, and destroy clears the handler's pending work.
 */
package com.pridarix.up.jbframework;

import android.os.Bundle;
import android.os.Handler;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.TimeZoneUtils;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class UpSlidingFragmentActivity extends SlidingFragmentActivity implements UpHandler.IUpHandler {

    private final String TAG = getClass().getSimpleName();
    private UpHandler handler;

    /**
     * The handler is only assigned in onCreate, so this returns null before onCreate has run.
     */
    @Override
    public Handler getHandler() {
        return getUpHandler();
    }

    public UpHandler getUpHandler() {
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        handler = new UpHandler();
    }

    @Override
    protected void onDestroy() {
        JBLog.debug(TAG, "onDestroy");
        super.onDestroy();
        handler.clearPending();
    }

    @Override
    protected void onResume() {
        JBLog.debug(TAG, "onResume");
        super.onResume();
        ArmstrongApplication.getInstance().setForeground(true);
        ArmstrongApplication.getInstance().setCurrentActivity(this);
        handler.resume();
        NoNetworkDialog.showIfNeeded(this, false);
        TimeZoneUtils.syncTimezone(this);
    }


    @Override
    protected void onPause() {
        JBLog.debug(TAG, "onPause");
        super.onPause();
        // The handler is paused before the foreground flag drops, the reverse of the order used in
        // onResume.
        handler.pause();
        ArmstrongApplication.getInstance().setForeground(false);
    }

}
