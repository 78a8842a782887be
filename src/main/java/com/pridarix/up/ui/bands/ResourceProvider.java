/*
 * Picks the icon and the image drawables for a band type. Pele has its own pair, and every other
 * type shares the default pair.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;

public class ResourceProvider {

    public static int getBandIcon(BandManager.BandType bandType) {
        // Switching on a null band type throws a NullPointerException, so callers must pass a
        // value.
        switch (bandType) {

            case Pele:
                return R.drawable.pele_band_icon;

            default:
                return R.drawable.band_icon;
        }
    }

    public static int getBandImage(BandManager.BandType bandType) {
        switch (bandType) {

            case Pele:
                return R.drawable.pele_band_image;

            default:
                return R.drawable.band_image;
        }
    }
}
