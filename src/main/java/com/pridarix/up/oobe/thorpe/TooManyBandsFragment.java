/*
 * Non-skippable Thorpe step that PairingFragment shows when it finds too many bands. Going next
 * builds a new PairingFragment, so moving on tries pairing again.
 */
package com.pridarix.up.oobe.thorpe;

import com.pridarix.up.R;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;

public class TooManyBandsFragment extends WizardFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.dk;
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }

    public boolean isSkippable() {
        return false;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.zm);
    }
}
