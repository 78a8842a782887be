/*
 * Shows the pele wake-up step, where the band and finger images start visible and a delayed
 * runnable slides the no-lights section to translationX 0. Moving forward never returns a
 * fragment. When Utils.checkLocationServices returns false, the band slides out left and the
 * finger slides in right. When that slide ends, the screen routes to pairing, going through a
 * turn-on-Bluetooth step if Bluetooth is off. The runnable is posted in resetBackState and removed
 * in onPause, and a tap on the no-lights view opens CheckBatteryFragment.
 */
package com.pridarix.up.oobe.pele;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.OOBESelectedBandType;
import com.pridarix.up.oobe.TurnOnBluetoothFragment;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.Utils;

public class WakeUpFragment extends WizardFragment
{
    @InjectView(R.id.rW)     ImageView mBandView;
    @InjectView(R.id.sr) ImageView mFingerView;
    @InjectView(R.id.nh)               ImageView mGlow;
    @InjectView(R.id.Ci) View      mNoLightsSection;

    // == WizardFragment =============================
    @Override protected int getLayoutResId() { return R.layout.ff; }

    @Override public void resetBackState() {
        super.resetBackState();

        // Worked timing: the section starts moving 3500 ms after this call and, with the
        // runnable's 400 ms animation, reaches translationX 0 at 3900 ms.
        getHandler().postDelayed(hideNoLightsRunnable,
                                      3500L);

        SystemEvent.getPageViewEvent("WakeUpBand").save();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable keeps it from animating the section after the fragment has
        // paused.
        cancelHideAnimation();
    }

    protected void cancelHideAnimation() {
        getHandler().removeCallbacks(hideNoLightsRunnable);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both images are made visible on each view creation, because the end of animateBandOut
        // sets them to GONE.
        setViewsVisibility(View.VISIBLE, mBandView, mFingerView);
    }

    @Override
    public WizardFragment getNextFragment() {

        // Navigation happens once the band animation has finished
        if (!Utils.checkLocationServices(getActivity(),
                                            OOBESelectedBandType.getInstance()
                                                                .getBandType())) {

            // When checkLocationServices returns true, nothing is animated and this method starts
            // no navigation.
            animateBandOut();
        }
        return null;
    }

    private void animateBandOut() {
        slideOutLeft(mBandView);
        slideInRight(mFingerView, new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(final Animator animation) {
                // Both images go GONE only after the finger slide ends; goToPairing then picks the
                // next screen.
                setViewsVisibility(View.GONE, mBandView, mFingerView);

                goToPairing();
            }
        });
    }

    private void goToPairing() {
        // When backPending is true, the finished animation leads nowhere.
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
            // mNoLightsSection is null after the injector's reset, so a late run does nothing
            // instead of throwing.
            if (mNoLightsSection != null) {
                mNoLightsSection.animate().translationX(0).setDuration(400).start();
            }
        }
    };

    @OnClick(R.id.WW) public void onClickNoLights() {
        getWizard().showFragment(new CheckBatteryFragment());
    }
}
