/*
 * Dialog fragment base that gives each dialog its own UpHandler and runs it with the fragment
 * lifecycle: created in onCreate, paused in onPause, resumed in onResume, and its held messages
 * dropped when the view is destroyed. getUpActivity hands back the host when it is an UpActivity.
 */
package com.pridarix.up.jbframework;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.pridarix.framework.utils.JBLog;

public class UpDialogFragment extends DialogFragment implements UpHandler.IUpHandler {
    private UpHandler handler;
    private final String tag = getClass().getSimpleName();

    @Override
    public Handler getHandler() {
        return getUpHandler();
    }

    public UpHandler getUpHandler() {
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);
        // getHandler returns null before this point, and UpHandler.post then refuses to post.
        handler = new UpHandler();
    }

    @Override
    public void onResume() {
        JBLog.debug(tag, "onResume");
        super.onResume();
        handler.resume();
    }

    @Override
    public void onPause() {
        JBLog.debug(tag, "onPause");
        super.onPause();
        handler.pause();
    }

    @Override
    public void onDestroyView() {
        JBLog.debug(tag, "onDestroyView");
        // Held messages are dropped when the view goes rather than at onDestroy, so work held
        // while paused is not replayed against a new view.
        super.onDestroyView();
        // Remove pending runnables/messages
        handler.clearPending();
    }

    /**
     * Returns null when the fragment is detached, since getActivity() is then null and fails
     * instanceof, or when the host is another kind of activity.
     */
    public UpActivity getUpActivity() {
        final Activity activity = getActivity();
        UpActivity upActivity = null;
        if (activity instanceof UpActivity) {
            upActivity = (UpActivity) activity;
        }
        return upActivity;
    }
}
