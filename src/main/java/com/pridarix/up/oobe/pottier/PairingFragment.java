/*
 * Pottier pairing screen built on AbstractPairingFragment, supplying the layout, the searching
 * text, the band type Pottier and a fragment for each pairing outcome. The no-bands and failed
 * outcomes both go to PairingFailedFragment, and too many bands goes to TooManyBandsFragment. A
 * found band goes to a ready-to-wear screen chosen by its type.
 */
package com.pridarix.up.oobe.pottier;

import android.os.Bundle;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.AbstractPairingFragment;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFragment extends AbstractPairingFragment
{
    // == WizardFragment =============================
    @Override protected int getLayoutResId() { return R.layout.fk; }

    @Override protected int getLookingTextResId() {
        return R.string.NZ;
    }

    @Override public BandManager.BandType getBandType() {
        return BandManager.BandType.Pottier;
    }

    @Override protected WizardFragment getNoBandsFragment() {
        return new PairingFailedFragment();
    }

    @Override protected WizardFragment getFragmentForBandType(BandManager.BandType type) {
        // Example: a Pottier band gets this package's ReadyToWearFragment, while any other type,
        // null included, gets the pele one.
        return type == BandManager.BandType.Pottier ? new ReadyToWearFragment()
                                        : new com.pridarix.up.oobe.pele.ReadyToWearFragment();
    }

    @Override
    protected WizardFragment getTooManyBandsFragment() {
        return new TooManyBandsFragment();
    }

    @Override
    protected WizardFragment getPairingFailedFragment() {
        return new PairingFailedFragment();
    }

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SystemEvent pageViewEvent = SystemEvent.getPageViewEvent("PairingBand");
        pageViewEvent.save();
    }

}
