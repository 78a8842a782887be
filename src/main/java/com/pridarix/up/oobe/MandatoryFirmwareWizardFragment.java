/*
 * Wizard step that holds progress behind a dialog the user cannot cancel, until the user accepts a
 * firmware upgrade, then shows the upgrade step built for that band type. The type comes from the
 * current band, or from the OOBE band selection when there is no band; with neither, the user goes
 * straight to home.
 */
package com.pridarix.up.oobe;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;

public class MandatoryFirmwareWizardFragment extends WizardFragment {
    private AlertDialog dialog = null;

    @Override
    protected int getLayoutResId() {
        return R.layout.cK;
    }

    @Override
    public void onResume() {
        super.onResume();
        JBand upBand = BandManager.getInstance().getCurrentBand();
        BandManager.BandType bandType2;
        if (upBand == null) {
            bandType2 = OOBESelectedBandType.getInstance().getBandType();
        } else {
            bandType2 = upBand.getBandType();
        }
        if (bandType2 == null) {
            //OOps! something is wrong.
            AfterCreateAccountBehavior.launchHomeActivity(getActivity());
        } else {
            // A final copy is needed because bandType2 is assigned in two branches, so the
            // anonymous listener cannot capture it.
            final BandManager.BandType bandType = bandType2;
            // Uses the activity field set in onAttach; the band label fills the message's format
            // argument.
            String content = activity.getString(R.string.CO, bandType2.getLabel());
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity())
                    .setMessage(content)
                    .setTitle(R.string.CP)
                    .setCancelable(false)
                    .setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            WizardFragment fwupFragment = FirmwareUpgradeFactory.create(bandType);
                            getWizard().showFragment(fwupFragment);
                        }
                    });
            // Kept so onPause can dismiss it; onResume builds a new dialog on every resume, so
            // each pause must clear the last one.
            dialog = builder.create();
            dialog.show();
            SystemEvent.getPageViewEvent("MandatoryFirmwareWizard").save();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        // All navigation is hidden, so the dialog's button is the only way forward.
        return NavigationConfig.HIDDEN_NAV;
    }
}
