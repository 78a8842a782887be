/*
 * Pele pairing step that plugs band-specific screens into the shared pairing flow. Both the failed
 * case and the no-bands case lead to PairingFailedFragment, and too many bands leads to
 * TooManyBandsFragment. On success, a ready-to-wear screen is chosen by band type. The band type
 * is Pele unless a subclass changes it through setBandType.
 */
package com.pridarix.up.oobe.pele;

import android.os.Bundle;
import android.view.View;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.AbstractPairingFragment;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFragment extends AbstractPairingFragment {

    private static final String TAG = PairingFragment.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.fd;
    }

    /**
     * Set when the fragment is constructed, wherever the field sits among the members.
     */
    private BandManager.BandType bandType = BandManager.BandType.Pele;

    @Override
    public
    BandManager.BandType getBandType() {
        return bandType;
    }

    /**
     * A subclass that pairs another band of this family (thorpe) sets its type here.
     */
    protected void setBandType(BandManager.BandType bandType) {
        this.bandType = bandType;
    }

    @Override
    protected WizardFragment getNoBandsFragment() {
        return new PairingFailedFragment();
    }

    @Override
    protected WizardFragment getTooManyBandsFragment() {
        return new TooManyBandsFragment();
    }

    @Override
    protected WizardFragment getFragmentForBandType(BandManager.BandType bandTYpe) {
        WizardFragment defaultFragment = null;
        // Only Pele gets the pele ReadyToWearFragment; every other type, including null, gets the
        // pottier one.
        if(bandTYpe == BandManager.BandType.Pele){
            defaultFragment = new com.pridarix.up.oobe.pele.ReadyToWearFragment();
        }
        else {
            defaultFragment = new com.pridarix.up.oobe.pottier.ReadyToWearFragment();
        }
        return defaultFragment;
    }

    @Override
    protected WizardFragment getPairingFailedFragment() {
        return new PairingFailedFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // INVISIBLE hides the inherited wireless image while keeping its space in the layout.
        ivstarWireless.setVisibility(View.INVISIBLE);
        SystemEvent.getPageViewEvent("PairingBand").save();
    }

    @Override
    protected int getLookingTextResId() {
        return R.string.NO;
    }
}
