package com.pridarix.up.oobe.thorpe;

import android.app.FragmentManager;

import com.pridarix.up.R;
import com.pridarix.up.oobe.SelectBandFragment;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.oobe.pele.TryAgainFragment;

/**
 * Shown when pairing finds no band; its next action retries pairing.
 */
public class BandNotFoundFragment extends TryAgainFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.dl;
    }

    @Override
    public void onCancel() {
        // Pops every entry up to and including the one named after SelectBandFragment, so
        // back returns to the screen before it.
        getFragmentManager().popBackStack(SelectBandFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isSkippable() {
        return false;
    }

    @Override
    public WizardFragment getNextFragment() {
        // Shows the retry screen itself and returns null, so callers must not navigate on a null
        // result.
        getWizard().showFragment(new PairingFragment());
        return null;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.zm);
    }
}
