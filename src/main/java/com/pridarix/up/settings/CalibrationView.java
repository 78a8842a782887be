/*
 * Top calibration settings page with two rows: one opens the list of recordings usable for
 * calibration, and the other resets the user's calibration after confirmation. The constructor
 * counts the usable recordings once, and when the count is zero the first row shows a dialog
 * instead of opening the list. applyBandState swaps the three description texts and the reset help
 * message when the current band is of type Pele. It runs at construction and again in onHide. The
 * reset path shows a confirm dialog, calls resetUserCalibration on the positive button, then shows
 * a non-cancelable notice.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWorkoutRecording;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

public class CalibrationView extends AbstractSettingsView {

    private View recordsRow, resetRow;
    /**
     * Counted once at construction and not recounted in onHide, so it reflects the database as it
     * was when the view was built.
     */
    private int availableCount;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView tertiaryText;
    /**
     * Message for the reset confirm dialog; applyBandState replaces it for Pele bands.
     */
    private int helpMessageRes = R.string.bh;

    public CalibrationView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(context, R.layout.gC, this);

        this.recordsRow = findViewById(R.id.TG);
        this.recordsRow.setOnClickListener(clickListener);

        this.resetRow = findViewById(R.id.VG);
        this.resetRow.setOnClickListener(clickListener);

        this.availableCount = countAvailableRecordings();

        primaryText = (TextView) findViewById(R.id.TH);
        secondaryText = (TextView) findViewById(R.id.TI);
        tertiaryText = (TextView) findViewById(R.id.TK);

        applyBandState();
    }

    @Override
    public void onHide() {
        super.onHide();
        applyBandState();
    }

    /**
     * Only the Pele case changes anything; with any other band, or none, the texts from the
     * inflated layout and the default help message stay as they are.
     */
    private void applyBandState() {
        JBand myBand = BandManager.getInstance().getCurrentBand();
        if (myBand != null && myBand.getBandType() == BandManager.BandType.Pele) {
            primaryText.setText(R.string.bH);
            secondaryText.setText(R.string.bD);
            tertiaryText.setText(R.string.bG);
            helpMessageRes = R.string.bi;
        }
    }

    /**
     * Uses the same test as the record list's loadWorkouts and skips nulls the same way, so the
     * count matches the rows that list would load at the same moment.
     */
    private int countAvailableRecordings() {
        int totalAvailable = 0;

        ABDatabase abdb = ABDatabase.database();
        final int numEntries = abdb.workoutRecordingCount();
        if (numEntries == 0) {
            JBLog.info("Calibration", "getAvailableRecordCount >>> Recording count is 0");
            return 0;
        }

        ABDefs.ABRange range = new ABDefs.ABRange();
        range.location = 0;
        range.length = numEntries;

        ABWorkoutRecording[] entries = abdb.workoutRecordingsForRange(range);

        for (int i = numEntries - 1; i >= 0; i--) {
            ABWorkoutRecording entry = entries[i];
            if (entry == null) {
                continue;
            }

            if (entry.canBeUsedToCalibrate()) {
                ++totalAvailable;
            }
        }

        JBLog.debug("Calibration", "getAvailableRecordCount >>> Available recording count is " +
                totalAvailable);
        return totalAvailable;
    }

    private OnClickListener clickListener = new OnClickListener() {

        public void onClick(View v) {
            // Both rows share one listener and are told apart by identity.
            if (v == recordsRow) {

                if (availableCount == 0) {
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setMessage(getContext().getString(R.string.bk))
                            .setTitle(getContext().getString(R.string.bm))
                            .setPositiveButton(getContext().getString(R.string.bj), null);

                    builder.show();

                } else {

                    SubSettingsFragmentActivity.showCalibrationRecord(getContext());
                }

            } else if (v == resetRow) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setMessage(getContext().getString(helpMessageRes))
                        .setTitle(getContext().getString(R.string.bl))
                        .setPositiveButton(getContext().getString(R.string.bg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Runs only on the positive button; the negative button
                                        // just closes the dialog.
                                        ABDatabase.database().resetUserCalibration();

                                        // The notice cannot be dismissed with back or an outside
                                        // tap, only with its button.
                                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
                                        builder.setMessage(getContext().getString(R.string.bd))
                                                .setCancelable(false)
                                                .setTitle(getContext().getString(R.string.be))
                                                .setPositiveButton(getContext().getString(R.string.bj), null);
                                        builder.show();
                                    }
                                }).setNegativeButton(getContext().getString(R.string.bf), null);

                builder.show();
            }

        }
    };

    @Override
    public String getTitle() {
        return getContext().getString(R.string.bN);
    }

    @Override
    public String getHelpId() {
        return "calibration";
    }
}
