/*
 * Pottier ready-to-wear screen that takes its hero image from the POTTIER_FLAT image provider,
 * keyed by the int band type, and logs a "ReadyToWear" page view on each resume.
 */
package com.pridarix.up.oobe.pottier;

import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;

public class ReadyToWearFragment extends com.pridarix.up.oobe.ReadyToWearFragment {

    @Override
    protected int getHeroImageRes(int bandType) {
        return ImageFactory.getProvider(ImageType.POTTIER_FLAT).getImageResource(bandType);
    }

    @Override
    public void onResume() {
        super.onResume();

        final SystemEvent pageViewEvent = SystemEvent.getPageViewEvent(
                "ReadyToWear");
        pageViewEvent.save();
    }

}
