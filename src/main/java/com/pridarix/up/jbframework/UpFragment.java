/*
 * Fragment base that gives each fragment its own UpHandler, paused and resumed with the fragment
 * and cleared of held messages when its view is destroyed. It also keeps the view passed to
 * onViewCreated and returns it from getView. getUpActivity hands back the host when it is an
 * UpActivity.
 */
package com.pridarix.up.jbframework;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pridarix.framework.utils.JBLog;

public class UpFragment extends Fragment implements UpHandler.IUpHandler {
    private UpHandler handler;
    private final String tag = getClass().getSimpleName();
    /**
     * Set in onViewCreated and not reset in onDestroyView, so getView returns null before the
     * first view exists and otherwise the last view created.
     */
    private View rootView = null;

    @Override
    public Handler getHandler() {
        return getUpHandler();
    }

    public UpHandler getUpHandler() {
        return handler;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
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
        // Held messages are dropped with the view, so work held while paused does not replay
        // against a later view.
        super.onDestroyView();
        // Remove pending runnables/messages
        handler.clearPending();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Returns null when detached, because getActivity() is null, or when the host is not an
     * UpActivity.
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
