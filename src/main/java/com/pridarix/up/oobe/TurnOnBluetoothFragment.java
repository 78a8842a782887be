package com.pridarix.up.oobe;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;

/**
 * Asks the user to turn Bluetooth on before a wireless band is searched for. Next asks the system
 * to enable it; once it is on (checked on every resume, so also after the system dialog), the
 * wizard goes on to the step set with setNextFragment, or else to
 * pairing for the band type chosen earlier.
 */
public class TurnOnBluetoothFragment extends WizardFragment {

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private WizardFragment nextFragment;

    public void setNextFragment(WizardFragment nextFragment) {
        this.nextFragment = nextFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.oobe_turn_on_bluetooth;
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("TurnOnBluetooth").save();
        // Bluetooth may have been turned on from the settings while this step was in the back.
        if (BandManager.getInstance().isBluetoothEnabled()) {
            proceed();
        }
    }

    @Override
    public WizardFragment getNextFragment() {
        if (BandManager.getInstance().isBluetoothEnabled()) {
            proceed();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
        return null;
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withNextLabel(R.string.oobe_turn_on_bluetooth);
    }

    private void proceed() {
        WizardFragment next = nextFragment != null ? nextFragment : createPairingFragment();
        nextFragment = null;
        getWizard().showFragment(next);
    }

    private static WizardFragment createPairingFragment() {
        BandManager.BandType bandType = OOBESelectedBandType.getInstance().getBandType();
        if (bandType == BandManager.BandType.Pottier) {
            return new com.pridarix.up.oobe.pottier.PairingFragment();
        } else if (bandType != null && bandType.isSparta()) {
            return new com.pridarix.up.oobe.thorpe.PairingFragment();
        }
        return new com.pridarix.up.oobe.pele.PairingFragment();
    }
}
