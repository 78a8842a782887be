/*
 * Shows the wake-up screen; on resume it turns on ActiveBand band detection and records a page
 * view. When the wizard asks for the next fragment, it plays shake animations on the band, star,
 * shadow and finger images and returns null. The band animation's end callback hides the band
 * section and shows PluginBandFragment. resetBackState posts a task that slides the no-lights
 * section back into place 3.5 seconds later, and starting the animation cancels that task. The
 * "what now" link opens CheckBatteryFragment.
 */
package com.pridarix.up.oobe.armstrong;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.ui.AnimationListenerAdapter;

/**
 * User Wakes up the band fragment.
 */
public class WakeUpFragment extends WizardFragment {

    /*
     * UI
     */
    @InjectView(R.id.ct)
    View mBandFingerSection;

    @InjectView(R.id.rW)
    ImageView mBandView;

    @InjectView(R.id.sr)
    ImageView mFingerView;

    @InjectView(R.id.wa)
    ImageView mStarImageView;

    @InjectView(R.id.rX)
    ImageView mBandShadow;

    @InjectView(R.id.Ci)
    View mNoLightsSection;

    @Override
    protected int getLayoutResId() {
        return R.layout.fG;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start detection mode
        ActiveBand.getInstance().setBandDetection(true);

        // track page view event
        SystemEvent.getPageViewEvent("WakeUpBand").save();
    }

    @Override
    public void resetBackState() {
        super.resetBackState();

        /* timer task for no lights animation */
        getUpHandler().postDelayed(resetNoLightsTask, 3500);
    }


    @OnClick(R.id.WW)
    public void onWhatNowClicked() {

        // Move to CheckBattery screen
        getWizard().showFragment(new CheckBatteryFragment());
    }

    /**
     * Cancels the no-lights timer first, so its slide cannot start while the wake animation plays.
     */
    private void startWakeAnimation() {

        // kill timer
        cancelNoLightsTimer();

        // start animation
        Animation bandAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.O);
        Animation fingerAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.P);

        // Only the band animation carries the listener; the finger animation ends without
        // triggering navigation.
        bandAnim.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Alpha 0 hides the band and finger section while the next fragment is shown.
                mBandFingerSection.setAlpha(0);

                // proceed to next screen
                getWizard().showFragment(new PluginBandFragment());
            }
        });

        // Shake band and finger
        mBandView.startAnimation(bandAnim);
        mStarImageView.startAnimation(bandAnim);
        mBandShadow.startAnimation(bandAnim);
        mFingerView.startAnimation(fingerAnim);
    }

    private final Runnable resetNoLightsTask = new Runnable() {
        @Override
        public void run() {

            // The injector's reset nulls this field, so the delayed task may run after the views
            // are gone.
            if (mNoLightsSection != null) {

                mNoLightsSection.animate().translationX(0).setDuration(400).start();
            }
        }
    };

    protected void cancelNoLightsTimer() {
        getUpHandler().removeCallbacks(resetNoLightsTask);
    }

    @Override
    public WizardFragment getNextFragment() {

        // Start Wake animation
        startWakeAnimation();
        // Returning null leaves navigation to the band animation's end callback.
        return null;
    }
}
