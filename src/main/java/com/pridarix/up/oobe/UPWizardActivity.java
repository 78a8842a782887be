package com.pridarix.up.oobe;

/**
 * The set-up wizard the app starts (sign-up, "add a new band", post-login without settings, and
 * the mandatory firmware update). EXTRA_FIRST_FRAGMENT names the first step.
 */
public class UPWizardActivity extends WizardActivity {

    public static final String SELECT_BAND_WIZARD = "SELECT_BAND_WIZARD";
    public static final String FIRMWARE_WIZARD = "FIRMWARE_WIZARD";

    /**
     * FIRMWARE_WIZARD starts the mandatory firmware update; anything else, null included, starts
     * with the band selection.
     */
    @Override
    protected WizardFragment createFragment(String initialFragmentId) {
        if (FIRMWARE_WIZARD.equals(initialFragmentId)) {
            return new MandatoryFirmwareWizardFragment();
        }
        return new SelectBandFragment();
    }
}
