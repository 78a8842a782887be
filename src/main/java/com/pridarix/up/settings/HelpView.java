/*
 * Shows help entries, and one shared listener routes their clicks by comparing the clicked view
 * with the stored button fields. The constructor inflates the layout and attaches that listener to
 * each button. It then reads the current band once to pick a label text and to decide whether the
 * pairing entry stays visible. The band-glance entry reads the current band again at click time to
 * choose which screen to open.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.help.STPBandAtAGlanceActivity;
import com.pridarix.up.help.TroubleshootingActivity;
import com.pridarix.up.utils.WidgetUtil;

public class HelpView extends AbstractSettingsView {

    private View bandGlanceButton;
    private View troubleshootingButton;
    private View resetHelpButton;
    private View regulatoryButton;
    private View pairingButton;
    private View unusedView;

    /**
     * Branches match by reference, so only the views stored in the fields act; a view that matches
     * no branch does nothing.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            JBand band = BandManager.getInstance().getCurrentBand();
            if (view == bandGlanceButton) {
                // A Pele band opens its own glance activity. Any other type, or no band, launches
                // by action string, which resolves only if some activity declares that action.
                if (band != null && band.getBandType() == BandManager.BandType.Pele) {
                    Intent intent = new Intent(getContext(), STPBandAtAGlanceActivity.class);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent("com.pridarix.up.help.BandAtAGlanceActivity");
                    getContext().startActivity(intent);
                }
            } else if (view == troubleshootingButton) {
                Intent intent = new Intent(getContext(), TroubleshootingActivity.class);
                getContext().startActivity(intent);
            } else if (view == resetHelpButton) {
                SubSettingsFragmentActivity.showResetHelp(getContext());
            } else if (view == regulatoryButton) {
                SubSettingsFragmentActivity.showRegulatory(getContext());
            }
        }

    };

    public HelpView(Activity context) {

        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        WidgetUtil.inflateWithFont(context, R.layout.gH, this);

        bandGlanceButton = findViewById(R.id.cu);
        bandGlanceButton.setOnClickListener(clickListener);

        troubleshootingButton = findViewById(R.id.SZ);
        troubleshootingButton.setOnClickListener(clickListener);

        resetHelpButton = findViewById(R.id.MW);
        resetHelpButton.setOnClickListener(clickListener);

        regulatoryButton = findViewById(R.id.Hw);
        regulatoryButton.setOnClickListener(clickListener);

        pairingButton = findViewById(R.id.acA);
        pairingButton.setOnClickListener(clickListener);

        // The band is read once here, so the label and the pairing entry do not follow a later
        // change of band. Only a Pele band keeps the pairing entry visible. Armstrong gets its own
        // label, while Pottier, any other type and a null band share the same text.
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null && band.getBandType() == BandManager.BandType.Pele) {
            ((TextView) findViewById(R.id.abe)).setText(R.string.kW);
        } else if (band != null && band.getBandType() == BandManager.BandType.Armstrong) {
            pairingButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.abe)).setText(R.string.kX);
        } else if (band != null && band.getBandType() == BandManager.BandType.Pottier) {
            pairingButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.abe)).setText(R.string.kY);
        } else {
            ((TextView) findViewById(R.id.abe)).setText(R.string.kY);
            pairingButton.setVisibility(View.GONE);
        }

    }

    @Override
    public String getHelpId() {
        return "help"; //$NON-NLS-1$
    }

    @Override
    public String getTitle() {
        // The title comes from a string resource, so it follows the app's current locale.
        return getContext().getString(R.string.kF);
    }

}
