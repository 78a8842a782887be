/*
 * A bottom-anchored banner dialog, shown while no network is connected. showIfNeeded is the entry
 * point, and constructing the dialog sets the static flags and registers a connectivity receiver.
 * The banner slides in from below. It slides out and dismisses on the close button, on back, or
 * when a connection returns, and onStop dismisses it without animation. isShowing stops two
 * banners from appearing at once. networkDown stays true after a manual close, so later calls show
 * the banner again only with ignoreLastError.
 */
package com.pridarix.up;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pridarix.up.utils.WidgetUtil;

public class NoNetworkDialog extends Dialog {

    private Context context;
    private View dialogView;
    private static boolean isShowing;
    public static boolean networkDown = false;

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateOutAndDismiss();
        }
    };

    ConnectivityListener connectivityListener;

    public NoNetworkDialog(Context context) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        this.getWindow().setAttributes(wmlp);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the window behind, and
        // clearing the dim flag leaves that window undarkened.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialogView = WidgetUtil.inflateWithFont(getContext(), R.layout.ev, null);

        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(dialogView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view stays invisible until the slide-in starts, so it does not appear in place
        // before animating.
        dialogView.setVisibility(View.INVISIBLE);

        isShowing = true;
        networkDown = true;
        connectivityListener = new ConnectivityListener();
        connectivityListener.register();

        // wire up the close button
        dialogView.findViewById(R.id.si).setOnClickListener(dismissClickListener);

        // The view is measured before layout, with screen width as the limit and unbounded height.
        // The measured height is the slide distance, so the banner starts just below its final
        // place.
        dialogView.measure(View.MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = dialogView.getMeasuredHeight();

        Animation animation = new TranslateAnimation(0, 0, height, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dialogView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        dialogView.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        animateOutAndDismiss();
    }

    @Override
    public void onContentChanged() {
        WidgetUtil.applyDefaultTypeface(context, findViewById(android.R.id.content).getRootView());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // dismiss() also triggers onStop, so resetAndDismiss can run twice. Because the listener
        // is nulled first, unregister happens only once.
        resetAndDismiss();
    }

    private void animateOutAndDismiss() {
        // This mirrors the slide-in and moves the banner down by its measured height before
        // dismissing.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dialogView.getMeasuredHeight());
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetAndDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        dialogView.startAnimation(animation);
    }

    private void resetAndDismiss() {
        dialogView.setVisibility(View.INVISIBLE);
        // stop listening for connectivity changes
        if (connectivityListener != null) {
            connectivityListener.unregister();
        }
        connectivityListener = null;

        dismiss();
        isShowing = false;
    }

    /**
     * Shows no network dialog if needed, returns true if showing the dialog; false if not needed
     */
    public static boolean showIfNeeded(Context context, boolean ignoreLastError) {
        // The banner is shown only when none is showing, the app is in the foreground and not
        // connected, and either networkDown is clear or the caller passes ignoreLastError.
        if (!isShowing
                && ArmstrongApplication.getInstance().isForeground()
                && !ConnectionListener.isConnected()
                && (!networkDown || ignoreLastError)) {
            Dialog noNetworkDialog = new NoNetworkDialog(context);
            noNetworkDialog.setCancelable(false);
            noNetworkDialog.show();
            return true;
        }
        return false;
    }

    private class ConnectivityListener extends BroadcastReceiver {
        void register() {
            // The receiver is registered on the dialog's context, so resetAndDismiss must
            // unregister it on that same context.
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ((action != null) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // dismiss once a network is connected again
                ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // CONNECTIVITY_ACTION also fires on disconnects, so only a connected active
                // network clears networkDown and closes the banner.
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    networkDown = false;
                    animateOutAndDismiss();
                }
            }
        }
    }
}
