package com.pridarix.up.oobe;

import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.pele.FirmwareUpdatingFragment;

/**
 * Picks the wizard step that updates the firmware of a band type.
 */
public class FirmwareUpgradeFactory {

    /**
     * The wizard has one updating step (staged over the air, as for UP Move and UP24); every band
     * type that reaches the mandatory update gets it.
     */
    public static WizardFragment create(BandManager.BandType bandType) {
        return new FirmwareUpdatingFragment();
    }
}
