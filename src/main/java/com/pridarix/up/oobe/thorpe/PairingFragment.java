/*
 * Thorpe version of the pele PairingFragment. It picks the dm layout and sets the band type to
 * Thorpe during onCreate. It also supplies the Thorpe screen for each outcome: no band found, too
 * many bands, pairing failed, or success. Success goes to ReadyToWearFragment whatever band type
 * is passed in.
 */
package com.pridarix.up.oobe.thorpe;

import android.os.Bundle;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.ReadyToWearFragment;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFragment extends com.pridarix.up.oobe.pele.PairingFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.dm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBandType(BandManager.BandType.Thorpe);
    }

    @Override
    protected WizardFragment getNoBandsFragment() {
        return new BandNotFoundFragment();
    }

    @Override
    protected WizardFragment getFragmentForBandType(BandManager.BandType bandType) {
        return new ReadyToWearFragment();
    }

    @Override
    protected WizardFragment getTooManyBandsFragment() {
        return new TooManyBandsFragment();
    }

    @Override
    protected WizardFragment getPairingFailedFragment() {
        return new PairingFailedFragment();
    }

}
