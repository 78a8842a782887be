/*
 * Holds the band type chosen during setup in one shared, eagerly created instance. The value stays
 * null until setBandType is called, and a later call overwrites it.
 */
package com.pridarix.up.oobe;

import com.pridarix.up.bands.BandManager;

public class OOBESelectedBandType {

    private static OOBESelectedBandType INSTANCE = new OOBESelectedBandType();

    private BandManager.BandType selectedBandType = null;

    private OOBESelectedBandType() {

    }

    public static OOBESelectedBandType getInstance() {
        return INSTANCE;
    }

    public void setBandType(BandManager.BandType value) {
        selectedBandType = value;
    }

    public BandManager.BandType getBandType() {
        return selectedBandType;
    }
}
