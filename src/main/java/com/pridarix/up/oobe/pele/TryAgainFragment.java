/*
 * Base for retry screens. Continuing shows the fragment from createRetryFragment directly through
 * the wizard, and cancelling unwinds the back stack. The screen itself is never added to the back
 * stack.
 */
package com.pridarix.up.oobe.pele;

import android.app.FragmentManager;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.SelectBandFragment;
import com.pridarix.up.oobe.WizardFragment;

public abstract class TryAgainFragment extends WizardFragment {

    @Override
    public void onCancel() {
        // POP_BACK_STACK_INCLUSIVE also removes the entry named after SelectBandFragment, so the
        // user lands on whatever came before it.
        getFragmentManager().popBackStack(SelectBandFragment.class.getSimpleName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("TryAgain").save();
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public WizardFragment getNextFragment() {
        getWizard().showFragment(createRetryFragment());
        return null;
    }

    /**
     * The pairing step that is retried; the UP Move one unless a subclass pairs another band.
     */
    protected WizardFragment createRetryFragment() {
        return new PairingFragment();
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KY);
    }
}
