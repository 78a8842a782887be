package com.pridarix.up.oobe;

import android.app.Activity;
import android.content.Intent;

import com.pridarix.up.main.HomeFragmentActivity;

/**
 * Where the wizard goes once the account is ready: to the mandatory firmware update when the
 * paired band needs one, else home.
 */
public class AfterCreateAccountBehavior {

    public static final String MANDATORY_FIRMWARE_UPDATE_AVAILABLE = "MANDATORY_FIRMWARE_UPDATE_AVAILABLE";

    /**
     * The flag is set by the ready-to-wear step when the band it paired needs a mandatory update.
     */
    public static void routeAfterAccountCreation(Activity activity, Wizard wizard) {
        if (wizard.getFragmentArguments().getBoolean(MANDATORY_FIRMWARE_UPDATE_AVAILABLE)) {
            wizard.showFragment(new MandatoryFirmwareWizardFragment());
        } else {
            launchHomeActivity(activity);
        }
    }

    /**
     * Opens home for the signed-in user and closes the wizard, so back does not return into it.
     */
    public static void launchHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeFragmentActivity.class);
        intent.putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
