/*
 * Shows the band, star, shadow and finger images. About 3.5 seconds after each resume, it slides
 * the no-lights section into place unless a pause or the exit animation cancels it first. Going
 * next runs an exit animation instead of returning a step. When the finger's slide-in ends, it
 * hides the images and, if the fragment is still resumed, shows PairingFragment, going through
 * TurnOnBluetoothFragment first when Bluetooth is off. The what-now click jumps straight to
 * CheckBatteryFragment.
 */
package com.pridarix.up.oobe.thorpe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.TurnOnBluetoothFragment;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.framework.utils.JBLog;

//this is also the first Thorpe-specific step
public class WakeUpFragment extends WizardFragment {
	private static final String TAG = WakeUpFragment.class.getSimpleName();

    private Handler handler;

    @InjectView(R.id.bw) View mBandFingerSection;
    @InjectView(R.id.nU) ImageView mBandView;
    @InjectView(R.id.os) ImageView mFingerView;
    @InjectView(R.id.rN) ImageView mStarImageView;
    @InjectView(R.id.nV) ImageView mBandShadow;
    @InjectView(R.id.vX) View mNoLightsSection;
    @InjectView(R.id.wM) TextView mSubtext;

    /**
     * Animates translationX back to 0, so the section returns to its laid-out position from
     * whatever offset it has. The null check covers a run after reset has cleared the field.
     */
    private final Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
        	if (mNoLightsSection != null) {
        		mNoLightsSection.animate().translationX(0).setDuration(400).start();
        	}
        }
    };

    public WakeUpFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here on the main thread; onResume and cancelPendingReveal need
        // onViewCreated to have run first.
        handler = new Handler();

        setViewsVisibility(View.VISIBLE, mBandView, mStarImageView, mBandShadow, mFingerView);

        // Appended to the layout's subtext each time the view is built.
        mSubtext.append(" (THORPE)");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules a fresh reveal, and onPause removes it. A pause before 3500 ms
        // therefore leaves the section in place, and the countdown restarts on the next resume.
        handler.postDelayed(revealRunnable, 3500);
    }

    @OnClick(R.id.JD)
    public void onWhatNowClicked() {
        JBLog.debug(TAG, "Showing What Now (soon)");
        getWizard().showFragment(new CheckBatteryFragment());
    }

    @Override
    public void onPause() {
        super.onPause();

        cancelPendingReveal();
    }

    @Override
    public WizardFragment getNextFragment() {
        animateBandOut();

        return null;    // Navigation continues once the exit animation ends.
    }

    /**
     * Cancels the pending reveal of the no-lights section.
     */
    protected void cancelPendingReveal() {
        handler.removeCallbacks(revealRunnable);
    }

    private void animateBandOut() {
        // Cancelled first so the reveal cannot start while the band slides out.
        cancelPendingReveal();

        slideOutLeft(mBandView);
        slideOutLeft(mBandShadow);
        slideOutLeft(mStarImageView);

        slideInRight(mFingerView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the finger's animation end is listened for. The three slide-outs are not
                // awaited before these views are hidden.
                setViewsVisibility(View.GONE, mBandView, mStarImageView, mBandShadow, mFingerView);
                proceedToPairing();
            }
        });
    }

    private void proceedToPairing() {
        // If the fragment is no longer resumed when the animation ends, nothing is shown and the
        // wizard stays where it is.
        if (isResumed()) {
            if (BandManager.getInstance().isBluetoothEnabled()) {
                getWizard().showFragment(new PairingFragment());
            } else {
                TurnOnBluetoothFragment bluetoothFragment = new TurnOnBluetoothFragment();
                // PairingFragment is handed to the Bluetooth step as its next fragment.
                bluetoothFragment.setNextFragment(new PairingFragment());

                getWizard().showFragment(bluetoothFragment);
            }
        }
    }
}
