/*
 * Pele variant of the shared too-many-bands screen. It supplies its layout, records a page view on
 * each resume and leads back to a fresh PairingFragment.
 */
package com.pridarix.up.oobe.pele;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.AbstractTooManyBandsFragment;
import com.pridarix.up.oobe.WizardFragment;

public class TooManyBandsFragment extends AbstractTooManyBandsFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.fe;
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("TooManyBands").save();
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }
}
