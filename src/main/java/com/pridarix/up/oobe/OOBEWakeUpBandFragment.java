/*
 * Runs the wizard step that waits for the band to sync and then hands off to sign-up. onCreateView
 * binds the views and makes the two hint texts appear after 3 seconds. onResume enables
 * BandManager and registers the inner UnlockBandImpl listener, and onPause undoes both, so band
 * events only arrive while the fragment is resumed. Pressing the action button moves the
 * ViewFlipper on and either starts a sync or, when LaunchActivity.j is set, goes straight to the
 * unlocked path. Band events then post Runnables through UpHandler: a connection cancels the
 * 20-second timeout, errors show retry, and an unlock shows the success layout and calls
 * LaunchActivity.m() 3 seconds later.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.up.R;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandArmstrong;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.WidgetUtil;

public class OOBEWakeUpBandFragment extends WizardFragment implements View.OnClickListener, Animation.AnimationListener {

    private static final String logTag = "armstrong.oobe.OOBEWakeUpBandFragment";
    private TextView firstHintText;
    private TextView secondHintText;
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView bandImage;
    private ImageView bandGlowImage;
    private TextView statusText;
    private ImageView loadingImage;
    private ImageView spareImage;
    private Button actionButton;
    private ViewFlipper viewFlipper;
    private RelativeLayout contentLayout;
    private LinearLayout waitingLayout;
    private LinearLayout successLayout;
    private Animation firstAnimation;
    private Animation secondAnimation;
    private Animation dropAnimation;
    /**
     * Receives the drop animation in onAnimationStart and is played on firstImage when
     * firstAnimation ends, so it must be assigned before firstAnimation starts.
     */
    AnimationSet animationSet;
    /**
     * One listener instance is kept so that removeBandListener in onPause removes the same object
     * that onResume added.
     */
    private UnlockBandImpl bandListener = new UnlockBandImpl();
    private TextView retryLabel;
    private TextView waitingLabel;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears state the current band kept from an earlier attempt so this step starts fresh;
        // the null check covers the case where no band is current yet.
        final JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            band.resetState();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent; the inflater and container arguments are not
        // used.
        final View v = WidgetUtil.inflateWithFont(getActivity(), R.layout.dO, null);

        firstHintText = (TextView)v.findViewById(R.id.HK);
        firstHintText.setOnClickListener(this);
        secondHintText = (TextView) v.findViewById(R.id.JD);
        secondHintText.setOnClickListener(this);
        firstImage = (ImageView)v.findViewById(R.id.ra);
        secondImage = (ImageView)v.findViewById(R.id.qZ);
        bandImage = (ImageView)v.findViewById(R.id.rd);
        bandGlowImage = (ImageView)v.findViewById(R.id.rD);
        waitingLabel = (TextView)v.findViewById(R.id.KO);
        retryLabel = (TextView)v.findViewById(R.id.Lv);
        retryLabel.setOnClickListener(this);
        statusText = (TextView)v.findViewById(R.id.MZ);

        contentLayout = (RelativeLayout)v.findViewById(R.id.tN);

        actionButton = (Button)v.findViewById(R.id.vW);
        actionButton.setOnClickListener(this);


        viewFlipper = (ViewFlipper)v.findViewById(R.id.OU);
        waitingLayout = (LinearLayout)v.findViewById(R.id.yG);
        successLayout = (LinearLayout)v.findViewById(R.id.Oe);

        loadingImage = (ImageView)v.findViewById(R.id.rN);
        loadingImage.setVisibility(View.VISIBLE);




        // The hints start invisible, and showHintsTask shows them 3 * 1000 = 3000 ms after the
        // view is built.
        firstHintText.setVisibility(View.INVISIBLE);
        secondHintText.setVisibility(View.INVISIBLE);
        UpHandler.postDelayed(this, showHintsTask, 3 * 1000);

        // The saved flipper page is restored only after every view is bound, so a user who was
        // already past the first page returns to the page they left.
        if (savedInstanceState != null) {
            JBLog.debug(logTag, "ZZ restoreState");
            restoreState(savedInstanceState);
        }
        return v;
    }

    @Override
    protected int getLayoutResId() {
        // Returns the same layout that onCreateView inflates.
        return R.layout.dO;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Saves the showing flipper page under FLIPPER_INDEX, the key restoreState reads.
        outState.putInt("FLIPPER_INDEX", viewFlipper.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }


    private void restoreState( Bundle savedInstanceState ) {

        // getInt returns 0 when the key is absent, which shows the flipper's first page.
        viewFlipper.setDisplayedChild(savedInstanceState.getInt("FLIPPER_INDEX"));
    }



    @Override
    public void onDestroyView() {
        JBLog.debug(logTag, "onDestroyView");
        super.onDestroyView();
        WidgetUtil.recycleView(getView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and is reversed in onPause, so no band callbacks reach this
        // fragment while it is paused.
        BandManager.getInstance().setEnabled(true);

        BandManager.getInstance().addBandListener(bandListener);
        BandManager.getInstance().setBandType(BandManager.BandType.Armstrong);
    }

    @Override
    public void onPause() {
        super.onPause();
        BandManager.getInstance().setEnabled(false);
        BandManager.getInstance().removeBandListener(bandListener);
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id; ids not listed are ignored.
        switch (v.getId()) {
            // Either hint text stores a new OOBEWhatsNowDialogFragment in LaunchActivity.c and
            // then calls LaunchActivity.a with a final argument of 0; the retry branch below makes
            // the same two calls with 1.
            case R.id.HK:
            case R.id.JD:
                ((LaunchActivity)getActivity()).c = new OOBEWhatsNowDialogFragment();
                ((LaunchActivity)getActivity()).a(this, 1, BandManager.BandType.Armstrong, 0);
                break;
            case R.id.qV:
                exitLaunch();
                break;
            case R.id.vW: {
                // The flipper moves to its next page before any sync starts, so that page is
                // already showing when the first band callback arrives.
                viewFlipper.showNext();
                if (!LaunchActivity.j) {
                    // If startSync(false) returns true, bandConnectedTask is posted at once;
                    // otherwise the 20-second timeout waits for a band event. When
                    // LaunchActivity.j is set, no sync starts and the unlocked path runs with a
                    // null band, which onBandUnlocked allows because it checks for null before
                    // calling resetState.
                    if (ActiveBand.getInstance().startSync(false)) {
                        UpHandler.post(this, bandConnectedTask);
                    }
                    else {
                        startTimeout();
                    }
                }
                else {
                    bandListener.onBandUnlocked(null);
                }
                break;
            }
            case R.id.Lv:
                // Retry hides the timeout labels, repeats the dialog calls with a final argument
                // of 1, and restarts the 20-second timeout.
                waitingLabel.setVisibility(View.GONE);
                retryLabel.setVisibility(View.GONE);
                ((LaunchActivity)getActivity()).c = new OOBEWhatsNowDialogFragment();
                ((LaunchActivity)getActivity()).a(this, 1, BandManager.BandType.Armstrong, 1);
                startTimeout();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Callbacks are matched by comparing against the stored animation fields. The drop built
        // here moves 80 px down (ABSOLUTE, type 0), waits 1200 ms and runs for 1500 ms, so it ends
        // 2700 ms after the set starts.
        if (animation.equals(firstAnimation)) {
            firstImage.setImageResource(R.drawable.oI);
            dropAnimation = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, 80);
            dropAnimation.setStartOffset(1200);
            dropAnimation.setAnimationListener(this);
            dropAnimation.setDuration(1500);
            animationSet.addAnimation(dropAnimation);
        }
        else if (animation.equals(dropAnimation)) {
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // When firstAnimation ends, secondImage is hidden and the set that holds the drop plays on
        // firstImage.
        if (animation.equals(firstAnimation)) {
            secondImage.setVisibility(View.GONE);
            firstImage.startAnimation(animationSet);
        }
        else if (animation.equals(secondAnimation)) {
            contentLayout.setVisibility(View.VISIBLE);
            bandImage.setVisibility(View.INVISIBLE);
        }
        else if (animation.equals(dropAnimation)) {
            // When the drop ends, the band image takes firstImage's place, and when
            // LaunchActivity.j is set the unlocked path runs without waiting for a band event.
            firstImage.setVisibility(View.INVISIBLE);
            bandImage.setVisibility(View.VISIBLE);

            if (LaunchActivity.j) {
                bandListener.onBandUnlocked(null);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Sorts BandManager events into connected, unlocked and error outcomes. None of its handlers
     * change this fragment's views directly; every view change is posted through UpHandler.
     */
    private class UnlockBandImpl implements BandManager.OnBandEventListener {

        public void onMaybeConnected() {
            UpHandler.post(OOBEWakeUpBandFragment.this, bandConnectedTask);
        }

        public void onBandUnlocked(JBand band) {
            JBLog.debug(logTag, "Band unlocked !!!");

            // scheduleSignUp shows success and queues sign-up; the band is reset afterwards so it
            // is ready for a later sync.
            scheduleSignUp();


            if (band != null) {
                band.resetState();
            }
        }

        public void onBandError(JBand band) {
            // Only BandArmstrong bands restart pairing on error. For any band, timeoutTask is then
            // posted at once, so retry appears without waiting the 20 seconds.
            if (band instanceof BandArmstrong) {
                ((BandArmstrong)band).startPairing(getActivity());
            }
            JBLog.debug(logTag, "Band error > " + (band != null ? band.getName() : null));
            UpHandler.post(OOBEWakeUpBandFragment.this, timeoutTask);

            if (band != null) {
                band.resetState();
            }
        }

        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand band) {
            switch (event) {
                case MAYBE_CONNECTED:
                    onMaybeConnected();
                    break;

                // A canceled sync follows the same path as a successful one, so the user still
                // goes on to sign-up.
                case SYNC_SUCCEEDED:
                case CANCELED:
                    onBandUnlocked(band);
                    break;

                case SYNC_FAILED:
                case BAD_PROTOCOL:
                case LOW_AUDIO:
                case NO_BANDS_FOUND:
                case REPLUG_DEVICE:
                case UNSUPPORTED_DEVICE:
                case AUDIO_SESSION_INTERRUPTED:
                    onBandError(band);
                    break;

                // This branch calls band directly, so DEVICE_INFO events must carry a band. Events
                // not listed in this switch are ignored.
                case DEVICE_INFO:
                    JBLog.debug(logTag, "Cancelling Band Sync");
                    band.cancelSync(true);
                    break;
            }
        }
    }

    private Runnable showHintsTask = new Runnable() {
        @Override
        public void run() {
            firstHintText.setVisibility(View.VISIBLE);
            secondHintText.setVisibility(View.VISIBLE);
        }
    };

    private Runnable showSuccessTask = new Runnable() {
        @Override
        public void run() {
            // Replaces the status text and waiting layout with the success layout; scheduleSignUp
            // posts it.
            statusText.setVisibility(View.GONE);
            waitingLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Replaces the waiting layout with the waiting and retry labels. It runs 20 s after
            // startTimeout, or at once after a band error.
            waitingLayout.setVisibility(View.GONE);
            waitingLabel.setVisibility(View.VISIBLE);
            retryLabel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Passes band.a(), or -1 when no band is current, to BandUtils.j to pick the band image. It
     * then brings the glow image and success layout to the front and follows the scheduleSignUp
     * path.
     */
    private Runnable unlockedTask = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(logTag, "Band unlocked !!!");

            final JBand band = BandManager.getInstance().getCurrentBand();

            int bandId = -1;

            if (band != null) {
                bandId = band.a();
            }

            bandImage.setImageResource(BandUtils.j(bandId));
            bandGlowImage.bringToFront();
            successLayout.bringToFront();
            successLayout.setVisibility(View.VISIBLE);
            scheduleSignUp();
        }
    };

    // Shows the retry option if the band does not connect in time
    private void startTimeout() {
        // 20 * 1000 = 20000 ms before timeoutTask runs.
        UpHandler.postDelayed(this, timeoutTask, 20 * 1000);
    }

    private void cancelTimeout() {
        // Removes a pending timeoutTask so retry is not shown over the waiting layout once the
        // band looks connected.
        UpHandler.removeCallbacks(this, timeoutTask);
    }

    /**
     * A pending signUpTask is removed first, so repeated unlock events lead to a single sign-up
     * call 3000 ms after the latest one. The success layout is shown at once each time.
     */
    private void scheduleSignUp() {
        UpHandler.removeCallbacks(this, signUpTask);
        UpHandler.post(this, showSuccessTask);
        UpHandler.postDelayed(this, signUpTask, 3 * 1000);
    }

    private Runnable signUpTask = new Runnable() {
        // Casts the host to LaunchActivity and calls its m(), so the host must be a
        // LaunchActivity.
        @Override
        public void run() {
            JBLog.debug(logTag, "signUpTask >> run");
            ((LaunchActivity)getActivity()).m();
        }
    };

    /**
     * Hides the timeout labels, cancels the pending timeout and shows the waiting layout again. It
     * runs after startSync succeeds or on MAYBE_CONNECTED.
     */
    private Runnable bandConnectedTask = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(logTag, "bandConnectedTask >> run");
            waitingLabel.setVisibility(View.GONE);
            retryLabel.setVisibility(View.GONE);
            cancelTimeout();
            waitingLayout.setVisibility(View.VISIBLE);

        }
    };


    /**
     * Casts the host to LaunchActivity and calls its a(); the click handler reaches it.
     */
    public void exitLaunch() {
        LaunchActivity launchActivity = (LaunchActivity)getActivity();
        launchActivity.a();
    }


}
