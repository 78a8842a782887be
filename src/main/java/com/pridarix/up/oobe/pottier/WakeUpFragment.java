/*
 * Pottier wake-up wizard step that shows the band, star, shadow and finger images on view
 * creation, and resetBackState posts a runnable that later slides the no-lights section to
 * translationX 0. Moving forward returns null and, when Utils.checkLocationServices returns false,
 * starts animateBandOut. That method cancels the runnable, slides the band images out left and the
 * finger in right, then hides all four and routes to pairing, going through
 * TurnOnBluetoothFragment when Bluetooth is off. onPause also cancels the runnable, and a what-now
 * tap opens CheckBatteryFragment.
 */
package com.pridarix.up.oobe.pottier;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.OOBESelectedBandType;
import com.pridarix.up.oobe.TurnOnBluetoothFragment;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.Utils;

public class WakeUpFragment extends WizardFragment
{
    private static final String TAG = WakeUpFragment.class.getSimpleName();

    @InjectView(R.id.ct) View      mBandFingerSection;
    @InjectView(R.id.rW)     ImageView mBandView;
    @InjectView(R.id.sr) ImageView mFingerView;
    @InjectView(R.id.wa)               ImageView mStarImageView;
    @InjectView(R.id.rX)       ImageView mBandShadow;
    @InjectView(R.id.Ci) View      mNoLightsSection;

    // == WizardFragment =============================
    @Override protected int getLayoutResId() { return R.layout.fl; }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Visibility is restored because animateBandOut's end listener sets these same four views
        // to GONE.
        setViewsVisibility(View.VISIBLE, mBandView, mStarImageView, mBandShadow,
                           mFingerView);
    }

    @Override
    public void resetBackState() {
        super.resetBackState();

        // The section begins moving 3500 ms after this call and, given the runnable's 400 ms
        // duration, settles at 3900 ms.
        getHandler().postDelayed(hideNoLightsRunnable,
                        3500L);

        SystemEvent.getPageViewEvent("WakeUpBand").save();
    }

    @OnClick(R.id.WW)
    public void onWhatNowClicked() {
        JBLog.debug(TAG, "Showing What Now (soon)");
        getWizard().showFragment(new CheckBatteryFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelHideAnimation();
    }

    @Override
    public WizardFragment getNextFragment() {

        // Navigation happens once the band animation has finished
        if (!Utils.checkLocationServices(getActivity(),
                                            OOBESelectedBandType.getInstance()
                                                                .getBandType())) {

            animateBandOut();
        }
        return null;
    }

    protected void cancelHideAnimation() {
        getHandler().removeCallbacks(hideNoLightsRunnable);
    }

    // == Local ======================================
    private void animateBandOut() {
        // Dropping the pending runnable first keeps the no-lights section from starting to move
        // while the band leaves.
        cancelHideAnimation();

        slideOutLeft(mBandView);
        slideOutLeft(mBandShadow);
        slideOutLeft(mStarImageView);

        // Only the finger slide carries the end listener, so navigation waits on it alone; the
        // three left slides are not tracked.
        slideInRight(mFingerView, new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(final Animator animation) {
                setViewsVisibility(View.GONE, mBandView, mStarImageView,
                                   mBandShadow, mFingerView);

                goToPairing();
            }
        });
    }

    private void goToPairing() {
        // When backPending is true, the finished animation leads nowhere; otherwise the Bluetooth
        // state picks either PairingFragment directly or the turn-on step that forwards to it.
        if (!backPending) {
            final BandManager bandManager = BandManager.getInstance();
            if (bandManager.isBluetoothEnabled()) {
                getWizard().showFragment(new PairingFragment());
            }
            else {
                final TurnOnBluetoothFragment fragment = new TurnOnBluetoothFragment();
                fragment.setNextFragment(new PairingFragment());
                getWizard().showFragment(fragment);
            }
        }
    }

    private final Runnable hideNoLightsRunnable = new Runnable() {
        @Override public void run() {
            // The field is null after the injector's reset, so a run after the view is torn down
            // does nothing.
            if (mNoLightsSection != null) {
                mNoLightsSection.animate().translationX(0).setDuration(400).start();
            }
        }
    };
}
