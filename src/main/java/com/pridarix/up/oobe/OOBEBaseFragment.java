package com.pridarix.up.oobe;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Base fragment for all OOBE fragments that provides default onCreateView() behaviour.
 */
public abstract class OOBEBaseFragment extends UpFragment {

    /**
     * Set in onAttach and cleared in onDestroy; it is null outside that window.
     */
    protected Activity activity;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the view using the abstract layout ID, then bind the
        // views with ButterKnife.
        View v = inflater.inflate(getLayoutResId(), container, false);
        // The hook runs after inflation but before typeface and binding, so views it adds also get
        // both.
        onViewInflated(inflater, v, savedInstanceState);
        WidgetUtil.applyDefaultTypeface(v);
        ButterKnife.inject(this, v);

        return v;
    }

    /**
     * Provides access to the newly-inflated view tree before binding. The invoker
     * can use this as a hook to perform further custom manipulation of the view.
     *
     * @param inflater  fragment's layout inflater
     * @param container the newly-inflated view
     * @param state     Bundle state used by fragments
     */
    protected void onViewInflated(LayoutInflater inflater, final View container, Bundle state) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Retrieves the resource ID for the fragment's layout.
     *
     * @return - int Resource ID for fragment view layout.
     */
    protected abstract int getLayoutResId();

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    /**
     * Needs an attached activity, because it builds from getActivity(). The button only cancels
     * the dialog.
     */
    protected void showMessageDialog(int msgId) {

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Overloads without an animation listener.
     */
    protected static void slideOutLeft(View v) {
        slideOutLeft(v, null);
    }

    protected static void slideInRight(View v) {
        slideInRight(v, null);
    }

    /**
     * Animates translationX to an absolute -1250 px over 500 ms, so repeated calls do not
     * accumulate. Auto-cancel stops other running animators on the same view and property.
     */
    protected static void slideOutLeft(View v, Animator.AnimatorListener l) {

        ObjectAnimator mOutAnimator = ObjectAnimator.ofFloat(v, "translationX",
                -1250).setDuration(500);
        if (l != null) {
            mOutAnimator.addListener(l);
        }
        mOutAnimator.setAutoCancel(true);
        mOutAnimator.start();
    }

    /**
     * Same as slideOutLeft, but the target is +1250 px.
     */
    protected static void slideInRight(View v, Animator.AnimatorListener l) {

        ObjectAnimator mInAnimator = ObjectAnimator.ofFloat(v, "translationX",
                1250).setDuration(500);
        if (l != null) {
            mInAnimator.addListener(l);
        }
        mInAnimator.setAutoCancel(true);
        mInAnimator.start();
    }

    /**
     * With no views this does nothing; a null element throws.
     */
    protected static void setViewsVisibility(int visibility, View... views) {
        for (View v : views)
            v.setVisibility(visibility);
    }
}
