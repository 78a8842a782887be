/*
 * Shows the first onboarding page, with a start button, a sign-in link and two store links, and
 * hides those controls while the device is offline. onCreateView binds the views, registers the
 * inner ConnectivityListener for connectivity broadcasts and sets the first state from
 * ConnectionListener.a(). onDestroyView unregisters the receiver, so it lives only as long as the
 * view. When isReturningUser is true, onResume starts an intro loop that alternates logo slide-in
 * and slide-out animations through the shared handler, and onPause clears that handler's queue.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

/**
 * This fragment handles user onboarding
 */
public class OOBEWelcomePageFragment extends Fragment implements View.OnClickListener {

    private static final String logTag = "armstrong.oobe.OOBEWelcomePageFragment";
    private ImageView logoImage;
    private ImageView secondImage;
    /**
     * Kept so that setConnected and the animation callbacks can look up views after onCreateView
     * returns.
     */
    View rootView = null;
    TranslateAnimation slideInAnimation;
    TranslateAnimation slideOutAnimation;
    /**
     * Bound to the Looper of the thread that builds the fragment. Every intro step is posted here,
     * which lets onPause drop them all with one removeCallbacksAndMessages(null).
     */
    Handler handler = new Handler();
    private TextView titleText;
    private TextView subtitleText;
    private Button actionButton;
    private TextView signInLink;
    private ConnectivityListener connectivityListener;
    /**
     * Decides which store link setConnected shows and whether the intro loop runs and is cleared;
     * onCreateView resets it to false.
     */
    private boolean isReturningUser;

    public OOBEWelcomePageFragment () {
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        JBLog.a(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result is kept in rootView, which setConnected below reads, so this assignment must
        // come first.
        rootView = WidgetUtil.a(getActivity(), R.layout.dZ, null);

        logoImage = (ImageView)rootView.findViewById(R.id.rt);
        secondImage = (ImageView) rootView.findViewById(R.id.qW);

        titleText = (TextView) rootView.findViewById(R.id.bD);
        subtitleText = (TextView) rootView.findViewById(R.id.bE);
        actionButton = (Button) rootView.findViewById(R.id.lL);
        actionButton.setOnClickListener(this);

        rootView.findViewById(R.id.Lh).setOnClickListener(this);
        rootView.findViewById(R.id.KU).setOnClickListener(this);
        signInLink = (TextView)rootView.findViewById(R.id.LH);
        signInLink.setOnClickListener(this);

        // Registering here pairs with unregister in onDestroyView, and both depend on
        // getActivity() while the fragment is attached.
        connectivityListener = new ConnectivityListener();
        connectivityListener.register();

        BandManager.a(); // Ensure band manager init

        // Must be set before setConnected, which reads it to choose the store link.
        isReturningUser = false;

        setConnected(ConnectionListener.a());

        // An up_logout_reason of 7 opens sign-in; -1 is the default when the extra is absent. The
        // SignIn tag check stops a second dialog from stacking when the view is rebuilt while one
        // is showing.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            int reason = intent.getIntExtra("up_logout_reason", -1);
            if (reason == 7 && getFragmentManager().findFragmentByTag("SignIn") == null) {
                openSignInDialog();
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only returning users have intro steps queued, so the queue is cleared only for them;
        // onResume posts the loop again.
        if (handler != null) {
            if (isReturningUser) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onResume() {
        JBLog.a(logTag, "onResume");
        super.onResume();
        // Records a page view, named by the simple class name, on every resume.
        SystemEvent pageView = SystemEvent.getPageViewEvent(this.getClass().getSimpleName());
        pageView.save();

        if (isReturningUser) {
            scheduleIntroAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered and dropped before the views are recycled, so no later
        // broadcast reaches setConnected.
        connectivityListener.unregister();
        connectivityListener = null;
        WidgetUtil.c(rootView);
    }

    /**
     * Sets the intro layout: swaps two views' visibility, sets both images, sets the logo's bottom
     * margin to dimen aY and builds the two slide animations that the loop reuses.
     */
    private void showIntroState() {
        rootView.findViewById(R.id.bF).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rF).setVisibility(View.GONE);
        secondImage.setImageResource(R.drawable.qB);
        logoImage.setImageResource(R.drawable.qD);
        setBottomMargin(getResources().getDimensionPixelSize(R.dimen.aY));
        slideInAnimation = createSlideInAnimation();
        slideOutAnimation = createSlideOutAnimation();
        actionButton.setText(getString(R.string.CH));
    }

    /**
     * Sends each connectivity change to setConnected.
     */
    private class ConnectivityListener extends BroadcastReceiver {
        void register() {
            getActivity().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        void unregister() {
            getActivity().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null active network is treated as offline.
            if (action != null) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                    setConnected(activeNetworkInfo != null && activeNetworkInfo.isConnected());
                }
            }
        }

    }

    /**
     * Shows OOBESignInDialogFragment under the tag SignIn, the tag onCreateView checks before it
     * opens another.
     */
    private void openSignInDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        OOBESignInDialogFragment signInDialogFragment = new OOBESignInDialogFragment();
        signInDialogFragment.show(ft, "SignIn");
    }

    /**
     * After 5000 ms, hides secondImage, sets the first title and subtitle, sets the margin to aX
     * and starts the slide-in. From there the two animations' listeners keep the loop going.
     */
    private void scheduleIntroAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                secondImage.setVisibility(View.GONE);
                titleText.setText(getString(R.string.CF));
                subtitleText.setText(getString(R.string.CJ));
                setBottomMargin(getResources().getDimensionPixelSize(R.dimen.aX));
                logoImage.startAnimation(slideInAnimation);
            }
        }, 5000);
    }

    /**
     * Changes the logo's own layout params in place, which must be MarginLayoutParams, then asks
     * rootView for a new layout so the margin takes effect.
     */
    private void setBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) logoImage.getLayoutParams();
        params.bottomMargin = margin;
        rootView.requestLayout();
    }

    /**
     * Online, the two offline views are hidden and the button, the sign-in link and one of the two
     * store links (chosen by isReturningUser) are shown. Offline, the offline views are shown and
     * all four controls are hidden.
     */
    private void setConnected(boolean connected) {
        if (connected) {
            rootView.findViewById(R.id.wc).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.wd).setVisibility(View.INVISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            signInLink.setVisibility(View.VISIBLE);
            if (isReturningUser) {
                rootView.findViewById(R.id.KU).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.Lh).setVisibility(View.INVISIBLE);
            }
            else {
                rootView.findViewById(R.id.Lh).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.KU).setVisibility(View.INVISIBLE);
            }
        } else {
            rootView.findViewById(R.id.wc).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.wd).setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.INVISIBLE);
            signInLink.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.KU).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.Lh).setVisibility(View.INVISIBLE);
        }
    }

    private TranslateAnimation createSlideInAnimation() {
        // Moves the logo from aY pixels above its place down to it over 800 ms. When it ends, the
        // slide-out starts 5000 ms later, so one full cycle takes 800 + 5000 + 800 + 5000 = 11600
        // ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -getResources().getDimensionPixelSize(R.dimen.aY), Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(800);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setBottomMargin(getResources().getDimensionPixelSize(R.dimen.aX));
                secondImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logoImage.clearAnimation();
                setBottomMargin(getResources().getDimensionPixelSize(R.dimen.aX));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logoImage.startAnimation(slideOutAnimation);
                    }
                }, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translateAnimation;
    }

    private TranslateAnimation createSlideOutAnimation() {
        // Reverses the move, from 0 up to -aY, over 800 ms. It shows the second texts when it
        // starts; when it ends, secondImage returns, the margin goes back to aY, and after 5000 ms
        // the first texts come back and the slide-in runs again.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -getResources().getDimensionPixelSize(R.dimen.aY));
        translateAnimation.setDuration(800);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                titleText.setText(getString(R.string.CG));
                subtitleText.setText(getString(R.string.CK));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                secondImage.setVisibility(View.VISIBLE);
                logoImage.clearAnimation();
                setBottomMargin(getResources().getDimensionPixelSize(R.dimen.aY));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleText.setText(getString(R.string.CF));
                        subtitleText.setText(getString(R.string.CJ));
                        logoImage.startAnimation(slideInAnimation);
                    }
                }, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translateAnimation;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.LH:
                openSignInDialog();
                break;
            // Casts the host to LaunchActivity and calls its j().
            case R.id.lL:
                ((LaunchActivity)getActivity()).j();
                break;
            case R.id.KU:
            case R.id.Lh:
                // Both links open the band app's store page
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NudgeUrl.D())));
                break;
        }
    }
}
