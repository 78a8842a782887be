/*
 * Pottier too-many-bands screen that uses its own layout, logs a "TooManyBands" page view on each
 * resume, and moves on to a new PairingFragment so pairing can be tried again.
 */
package com.pridarix.up.oobe.pottier;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.AbstractTooManyBandsFragment;
import com.pridarix.up.oobe.WizardFragment;

public class TooManyBandsFragment extends AbstractTooManyBandsFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fi;
    }

    @Override
    public void onResume() {
        super.onResume();

        final SystemEvent pageViewEvent = SystemEvent.getPageViewEvent(
                "TooManyBands");
        pageViewEvent.save();
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }
}
