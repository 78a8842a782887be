package com.pridarix.up.oobe;

import android.app.FragmentManager;

import com.pridarix.up.R;

/**
 * Shown when the search found more than one band in pairing mode. The subclass gives the layout
 * and the retry step (its pairing step); cancel returns to the band selection.
 */
public abstract class AbstractTooManyBandsFragment extends WizardFragment {

    @Override
    public abstract WizardFragment getNextFragment();

    @Override
    public void onCancel() {
        getFragmentManager().popBackStack(SelectBandFragment.class.getSimpleName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Like the pairing step it retries, this step is not returned to by back.
     */
    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KY);
    }
}
