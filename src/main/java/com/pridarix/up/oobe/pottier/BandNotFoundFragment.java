/*
 * Pottier band-not-found screen that reuses the pele TryAgainFragment, retries with this package's
 * PairingFragment, and records a "BandNotFound" page view on every resume.
 */
package com.pridarix.up.oobe.pottier;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.pele.TryAgainFragment;
import com.pridarix.up.oobe.WizardFragment;

public class BandNotFoundFragment extends TryAgainFragment {

    @Override protected WizardFragment createRetryFragment() {
        return new PairingFragment();
    }

    @Override protected int getLayoutResId() {
        return R.layout.fj;
    }

    @Override public void onResume() {
        super.onResume();

        final SystemEvent pageViewEvent = SystemEvent.getPageViewEvent(
                "BandNotFound");
        pageViewEvent.save();
    }

}
