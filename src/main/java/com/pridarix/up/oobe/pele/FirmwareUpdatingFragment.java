/*
 * Pele firmware update step. On creation it starts downloading and staging firmware for the
 * current band, unless an update has already started, is in progress or has completed. It supplies
 * the band-specific layout, image, error text, name and success screen to the shared updating
 * flow, and it reports a band with a low battery as unsupported.
 */
package com.pridarix.up.oobe.pele;

import android.os.Bundle;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.FirmwareUpdater;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.AbstractFirmwareUpdatingFragment;
import com.pridarix.up.oobe.WizardFragment;

public class FirmwareUpdatingFragment extends AbstractFirmwareUpdatingFragment {

    private static final String TAG = FirmwareUpdatingFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BandManager bandManager = BandManager.getInstance();
        JBand band = bandManager.getCurrentBand();
        // With no current band, nothing is started here.
        if (band != null) {
            switch (band.getOtaStage()) {
                case OTA_STAGE_COMPLETED:
                case OTA_STAGE_PROGRESS:
                case OTA_STAGE_START:
                    // An update is already under way or done
                    break;
                // Any other OTA stage starts a new download. For example, a band in
                // OTA_STAGE_PROGRESS is left alone, so the running update is not started again.
                default:
                    FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
                    break;
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.eZ;
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("FirmwareUpdating").save();
    }

    @Override
    protected int getBandImageResource() {
        return R.drawable.wf;
    }

    @Override
    protected String getErrorMessage() {
        return getString(R.string.OY);
    }

    @Override
    protected WizardFragment getUpgradeSuccessFragment() {
        return new FirmwareUpdateSuccessFragment();
    }

    @Override
    protected boolean isBandSupported(JBand band) {
        // Returns false whenever the band reports a low battery.
        return !band.isBatteryLow();
    }

    @Override
    protected String getBandName() {
        return BandManager.BandType.Pele.getLabel();
    }
}
