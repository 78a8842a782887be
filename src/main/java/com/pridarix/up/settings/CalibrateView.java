/*
 * Lets the user correct the distance of one stored workout recording and push that correction to
 * the band. The constructor loads the recording by database index and derives a picker range
 * around its current distance for kilometres and for miles. It then wires a unit picker and a
 * distance picker, and the distance picker's value is turned back into metres and kept in
 * referenceDistance. Tapping calibrate marks the recording for calibration with that rounded
 * distance and, when a wearable band is ready, registers for band events. The first success or
 * failure event after the tap ends the wait, hides progress, and either saves a calibration event
 * or shows an error dialog.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABWorkoutRecording;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

public class CalibrateView extends AbstractSettingsView implements BandManager.OnBandEventListener {

    private static final String logTag = "armstrong.settings.CalibrateView";
    /**
     * Fraction below the reference distance where each picker range starts; the range reaches the
     * same amount above it, so 0.3 covers roughly 70% to 130% of the reference.
     */
    private static final double scaleFactor = 0.3;

    private Fragment fragment;
    private boolean metric;
    /**
     * Lower bounds are in kilometres or miles; the matching max fields hold the largest picker
     * index, and each index step is 0.01 of that unit.
     */
    private double metricMin;
    private int metricMax;
    private double imperialMin;
    /**
     * Chosen distance in metres; it starts as the recording's calibrated distance when that is
     * positive, otherwise its recorded distance.
     */
    private double referenceDistance;
    private int imperialMax;
    private int recordingIndex;
    private NumberPicker unitPicker;
    private NumberPicker distancePicker;
    private ABWorkoutRecording recording;
    private View calibrateButton;
    /**
     * Volatile because the click path sets it and onBandEvent reads it, and onBandEvent posts its
     * UI work through runOnUiThread; it lets only the first success or failure after a tap take
     * effect.
     */
    private volatile boolean awaitingBandEvent;

    private View.OnClickListener calibrateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            JBand myBand = BandManager.getInstance().getCurrentBand();
            // With no band, or a band that is not wearable, the user is sent to the sync screen
            // instead of waiting for a band event; the recording is still marked below.
            if (myBand == null || myBand.isWearableType() == false) {
                BandSyncActivity.launchSyncFromFragment(fragment, false);
            } else {
                // When ensureBandReady reports it has already shown an error, the click returns
                // before anything is marked.
                boolean errorShownForNetwork = BandUtils.ensureBandReady(myBand, (FragmentActivity) fragment.getActivity());
                if (errorShownForNetwork) {
                    return;
                }
                // Show progress
                fragment.getActivity().setProgressBarIndeterminateVisibility(true);

                // Add listener
                awaitingBandEvent = true;
                // The flag is set before registering, so an event that arrives right after
                // registration is not dropped.
                BandManager.getInstance().addBandListener(CalibrateView.this);
            }

            //
            // Mark for calibration
            //
            final ABDatabase abdb = ABDatabase.database();
            JBLog.debug(logTag, "abdb markForCalibrationRecordingWithId " + Math.round(referenceDistance));
            // The distance is rounded to whole metres, e.g. 5123.6 becomes 5124.
            abdb.markForCalibrationRecordingWithId(recording.dbid(), (int) Math.round(
                    referenceDistance));
        }
    };

    /**
     * recordingIndex is a database index passed to workoutRecordingForIndex, not a list position.
     */
    public CalibrateView(Context context, Fragment fragment, int recordingIndex) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(context, R.layout.gD, this);

        this.calibrateButton = findViewById(R.id.TG);
        this.calibrateButton.setOnClickListener(calibrateClickListener);

        this.fragment = fragment;
        this.recordingIndex = recordingIndex;

        // Order matters: the recording must be loaded before computeRanges and the title read it,
        // and the ranges must exist before maxPickerValue sizes the distance picker.
        loadRecording(recordingIndex);
        computeRanges();

        TextView title = (TextView) findViewById(R.id.WB);
        title.setText(CalibrationRecordView.formatRecordingTitle(context, recording));

        // Picker index 0 is the imperial choice and 1 the metric choice, matching how the unit
        // listener sets the metric flag.
        String[] displayedValues = new String[]{getContext().getString(R.string.bz), getContext().getString(R.string.bx)};
        unitPicker = (NumberPicker) findViewById(R.id.abK);
        unitPicker.setDisplayedValues(displayedValues);
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(1);
        if (metric) {
            unitPicker.setValue(1);
        }

        distancePicker = (NumberPicker) findViewById(R.id.hO);
        WidgetUtil.disableTextInput(distancePicker);
        distancePicker.setFormatter(distanceFormatter);
        distancePicker.setMinValue(0);
        // Example: a 5000 m recording in metric gives a minimum of 3.5 km and a max index of 301,
        // so the start index 150 shows 3.5 + 1.50 = 5.00.
        distancePicker.setMaxValue(maxPickerValue());
        distancePicker.setValue(maxPickerValue() / 2);

        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Switching units resizes the distance picker and moves it to the current
                // referenceDistance in the new unit, so the chosen distance survives the switch up
                // to 0.01-unit truncation.
                metric = (newVal == 1);
                distancePicker.setMaxValue(maxPickerValue());
                distancePicker.setValue(indexOfReferenceDistance());
            }
        });

        distancePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps referenceDistance in metres whatever unit is shown, so the click handler
                // and onBandEvent need no conversion.
                referenceDistance = valueToMeters(newVal);
            }
        });
    }

    private void loadRecording(int index) {
        ABDatabase abdb = ABDatabase.database();
        recording = abdb.workoutRecordingForIndex(index);
    }

    /**
     * Example for 5000 m: the metric reference is 5.0 km, the minimum 3.5, the value range (5.0 -
     * 3.5) * 100 = 150 and the max (int)300 + 1 = 301; in miles the reference is about 3.107, the
     * minimum about 2.175 and the max 187.
     */
    private void computeRanges() {
        User user = User.getCurrent();
        metric = user.basic_info().isMetricUnit();

        if (recording.calibratedDistMeters() > 0) {
            referenceDistance = recording.calibratedDistMeters();
        } else {
            referenceDistance = recording.distanceMeters();
        }

        double metricReferenceDistance = metersToUnit(referenceDistance, true); // Compute range
        metricMin = (metricReferenceDistance * (1 - scaleFactor));

        double metricValueRange = (metricReferenceDistance - metricMin) * 100.0;
        metricMax = (int)(metricValueRange * 2) + 1; // Plus one for 0.0

        double imperialReferenceDistance = metersToUnit(referenceDistance, false); // Compute range
        imperialMin = (imperialReferenceDistance * (1 - scaleFactor));

        double imperialValueRange = (imperialReferenceDistance - imperialMin) * 100.0;
        imperialMax = (int)(imperialValueRange * 2) + 1; // Plus one for 0.0
    }

    /**
     * Maps an index to metres: each step adds 0.01 unit to the current unit's minimum, e.g. metric
     * index 150 from 3.5 km gives 5.0 km, or 5000 m.
     */
    private double valueToMeters(int value) {
        if (metric) {
            return (metricMin + ((double) value * 0.01)) * 1000.0;
        } else {
            return (imperialMin + ((double) value * 0.01)) * 1609.344F;
        }
    }

    /**
     * Inverse of valueToMeters, truncating toward zero; for 5000 m in miles it gives (3.107 -
     * 2.175) * 100, which is index 93.
     */
    private int indexOfReferenceDistance() {
        double min = (metric ? metricMin : imperialMin);
        return (int)((metersToUnit(referenceDistance, metric) - min) * 100.0);
    }

    private NumberPicker.Formatter distanceFormatter = new NumberPicker.Formatter() {
        public String format(int value) {
            // Converts the index to metres and back into the shown unit, then rounds to hundredths
            // so float error does not show, e.g. 4.999999 becomes "5.00"; String.format uses the
            // default locale's decimal separator.
            double unitValue = metersToUnit(valueToMeters(value), metric) * 100;
            double roundedValue = Math.round(unitValue);

            return String.format("%.2f", roundedValue / 100);
        }
    };

    private double metersToUnit(double meters, boolean metric) {
        double div = metric ? 1000.0F : 1609.344F;
        return meters / div;
    }

    private int maxPickerValue() {
        return metric ? metricMax : imperialMax;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.bM);
    }

    @Override
    public String getHelpId() {
        return "calibration_calibrate";
    }

    @Override
    public void onBandEvent(BandManager.BandEvent eventType, JBand band) {
        // Events that arrive while no calibration is pending, including any after the first
        // success or failure, are ignored.
        if (!awaitingBandEvent) {
            return;
        }
        switch (eventType) {
            case USER_CONFIG_SENT:
            case SYNC_SUCCEEDED:
                // Cleared at once so a later success event cannot save a second calibration event.
                awaitingBandEvent = false;
                // Transition immediately
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Hands the sync request code to the fragment as if the sync screen had
                        // returned.
                        fragment.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
                        fragment.getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                });

                double originalDistanceInMeters = recording.distanceMeters();
                double calibratedDistanceInMeters = referenceDistance;
                JBLog.debug(logTag, "bandCalibrationEvent originalDistanceInMeters " +
                        originalDistanceInMeters +  " calibratedDistanceInMeters " +
                        calibratedDistanceInMeters);

                // The third value is the correction in metres taken from the uncalibrated recorded
                // distance, e.g. 5000 recorded and 5200 chosen gives 200.
                SystemEvent bandCalibrateEvent = SystemEvent.getBandCalibrateEvent(
                        originalDistanceInMeters, calibratedDistanceInMeters,
                        (calibratedDistanceInMeters - originalDistanceInMeters));
                bandCalibrateEvent.save();
                break;
            case SYNC_FAILED:
                awaitingBandEvent = false;
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragment.getActivity());
                        builder.setMessage(getContext().getString(R.string.kG))
                                .setTitle(getContext().getString(R.string.kP))
                                .setPositiveButton(getContext().getString(android.R.string.ok), null);
                        builder.setCancelable(false);
                        builder.show();

                        // Hide progress
                        fragment.getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                });
                break;
        }
    }
}
