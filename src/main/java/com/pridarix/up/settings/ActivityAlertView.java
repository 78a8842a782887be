/*
 * Shows and edits the current user's activity alert: an on/off switch, a step goal picked in
 * 1000-step increments, and a push time held as minutes past midnight. refresh() copies the stored
 * alert into the fields, and refreshPickers() pushes them into the widgets. Each listener updates
 * one field and calls updateDirtyFlag(), which compares all three fields with the stored alert and
 * sets the fragment mode to 16 when any differ or 0 otherwise. getItemCount() writes the fields
 * back to the user row matched on "xid" and returns 0.
 */
package com.pridarix.up.settings;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.PopPickerEditItemView;
import com.pridarix.up.ui.TimeEditItemView;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityAlertView extends AbstractSettingsView implements View.OnClickListener {

    /**
     * Steps per goal. The picker index is stepGoal / 1000, so 0 selects the first option.
     */
    private int stepGoal;
    /**
     * Minutes past midnight. It keeps 10 until refresh() loads a stored alert.
     */
    private int pushTimeMins = 10;
    private boolean alertEnabled;
    private SwitchCompat alertSwitch;
    PopPickerEditItemView stepPicker;
    TimeEditItemView pushTimePicker;
    /**
     * Index i holds i * 1000 steps. Index 0 is the R.string.ad label, the same text
     * formatStepsText() returns for 0 steps. getResources() works here because field initializers
     * run after the super constructor.
     */
    private String[] stepOptions = new String[] {
            getResources().getString(R.string.ad), "1000", "2000", "3000", "4000", "5000",
            "6000", "7000", "8000", "9000", "10000",
            "11000", "12000", "13000", "14000", "15000"
    };
    private ActivityAlertActivity.ActivityAlertFragment fragment;

    public ActivityAlertView(ActivityAlertActivity.ActivityAlertFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        User.ActivityAlert activity_alerts = User.getCurrent().activity_alerts;

        WidgetUtil.inflateWithFont(fragment.getActivity(), R.layout.F, this);
        stepPicker = findViewById(R.id.Gy);
        // The range 0..15 matches the indices of stepOptions, so every picker value has a label.
        stepPicker.setupPicker(null,0, stepOptions.length - 1, stepFormatter, stepPickerListener);
        pushTimePicker = findViewById(R.id.Bq);
        pushTimePicker.setOnTimeChangedListener(timeListener);

        View labelView = findViewById(R.id.aai);
        WidgetUtil.applyDefaultTypeface(labelView);

        RelativeLayout container = findViewById(R.id.PW);
        alertSwitch = MaterialUIUtils.createSwitchCompat(
                  fragment.getActivity(), R.style.iV);

        container.addView(alertSwitch);
        alertSwitch.setOnCheckedChangeListener(switchListener);

        // At this point the switch is unchecked and stepGoal is 0, so both pickers start disabled
        // on the first option until refresh() runs.
        refreshPickers();

    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void refresh() {

        User.ActivityAlert activity_alerts = User.getCurrent().activity_alerts;
        if (activity_alerts != null) {
            stepGoal = activity_alerts.steps;
            pushTimeMins = activity_alerts.push_time;
            alertEnabled = activity_alerts.enabled;
            // The switch is set before refreshPickers() so that the pickers' enabled state reads
            // the new checked value.
            setAlertChecked(alertEnabled);
            refreshPickers();
        }
    }


    @Override
    public int getItemCount(User user) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        if (user.activity_alerts != null) {
            user.activity_alerts.steps = stepGoal;
            user.activity_alerts.enabled = alertEnabled;
            user.activity_alerts.push_time = pushTimeMins;
            // Bit 0x10 is ORed in, so any other sync bits already on the user are kept.
            user.sync_state |= 0x10;
            User.builder.updateWhereEquals(db, user, "xid");
        }
        return 0;
    }


    @Override
    public String getHelpId() {
        return "activity_alert";
    }

    NumberPicker.Formatter stepFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Any index past the array end formats as an empty string.
            return stepOptions.length > value ? stepOptions[value] : "";
        }
    };

    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setAlertChecked(isChecked);
            refreshPickers();
        }
    };
    private boolean isSwitchChecked() {
        return alertSwitch.isChecked();
    }

    private void setAlertChecked(boolean isChecked) {
        alertSwitch.setChecked(isChecked);
        alertEnabled = isChecked;
        updateDirtyFlag();
    }

    private void updateDirtyFlag() {
        User.ActivityAlert activity_alerts = User.getCurrent().activity_alerts;
        if (activity_alerts != null &&
                (activity_alerts.steps != stepGoal ||
                activity_alerts.push_time != pushTimeMins  ||
                activity_alerts.enabled != alertEnabled)) {
            // Mode 0 is also used when the user has no stored alert.
            fragment.setMode(16);
        } else {
            fragment.setMode(0);
        }
    }

    private NumberPicker.OnValueChangeListener stepPickerListener =
            new  NumberPicker.OnValueChangeListener() {
               @Override
               public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                   // Picker index 7 gives 7000 steps.
                   stepGoal = newVal * 1000;
                   stepPicker.setSubtitle(formatStepsText(stepGoal));
                   updateDirtyFlag();
               } };


    private TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            Calendar c = new GregorianCalendar();
            c.set(1970, Calendar.JANUARY, 1, hour, minute);
            // For example, 8:30 gives 8 * 60 + 30 = 510.
            pushTimeMins = hour * 60 + minute;
            updateDirtyFlag();
        }
    };

    private void refreshPickers() {
        boolean switchChecked = isSwitchChecked();
        pushTimePicker.setEnabled(switchChecked);
        stepPicker.setEnabled(switchChecked);
        // Integer division, so 7500 steps would select index 7 (7000).
        stepPicker.setSelectedValue(stepGoal/1000);
        stepPicker.setSubtitle(formatStepsText(stepGoal));
        pushTimePicker.setMinutes(pushTimeMins);
    }


    private String formatStepsText(int stepCount) {
        if (stepCount == 0) {
            return getContext().getString(R.string.ad);
        } else {
            return getResources().getString(R.string.z, String.valueOf(stepCount));
        }
    }

}
