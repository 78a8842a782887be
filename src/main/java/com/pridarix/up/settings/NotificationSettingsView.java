/*
 * Shows six notification switches, tracks whether they differ from the row stored for the current
 * user, and saves them. The constructor inflates the layout and sets the duel row's visibility
 * from the "up_duel" feature flag. It then creates each SwitchCompat in code, adds it to its
 * container, attaches one shared change listener and loads starting values from
 * NotificationSettings. Every toggle compares all switches with the stored row and tells the
 * owning SubSettingsFragment whether to offer save. getItemCount writes the switch values to the
 * database by updating on xid or inserting, then enqueues a server request, and it always returns
 * 0.
 */
package com.pridarix.up.settings;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

public class NotificationSettingsView extends AbstractSettingsView {

    private static final String TAG = "armstrong.up.settings.NotificationSettingsView";
    private SwitchCompat batterySwitch;
    private SwitchCompat teamSwitch;
    private SwitchCompat workoutSwitch;
    private SwitchCompat sleepSwitch;
    private SwitchCompat smartCoachSwitch;
    private SwitchCompat duelSwitch;

    /**
     * The owning fragment: it receives setDirty calls and starts the alert activity, and its
     * activity is this view's context.
     */
    private SubSettingsFragment settingsFragment;

    protected NotificationSettingsView(SubSettingsFragment settingsFragment) {
        super(settingsFragment.getActivity());
        this.settingsFragment = settingsFragment;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(getContext(), R.layout.gS, this);
        // Besides setting the duel row's visibility, this also calls setupSwitches, so the switch
        // fields stay null until it returns.
        updateDuelVisibility();
    }

    private void updateDuelVisibility() {
        if (Features.getFeatures().isEnabled("up_duel")) {
            findViewById(R.id.ig).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.ig).setVisibility(GONE);
        }

        setupSwitches();

    }

    /**
     * The listeners are attached before stored values are loaded, so each setChecked that changes
     * a switch also runs the dirty check against the database row.
     */
    private void setupSwitches() {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.PE);
        batterySwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(batterySwitch);

        view = (RelativeLayout) findViewById(R.id.Qb);
        teamSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(teamSwitch);

        view = (RelativeLayout) findViewById(R.id.Qf);
        workoutSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(workoutSwitch);

        view = (RelativeLayout) findViewById(R.id.Qa);
        sleepSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(sleepSwitch);

        view = (RelativeLayout) findViewById(R.id.Qc);
        smartCoachSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(smartCoachSwitch);

        view = (RelativeLayout) findViewById(R.id.PL);
        duelSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        view.addView(duelSwitch);
        batterySwitch.setOnCheckedChangeListener(checkedChangeListener);
        teamSwitch.setOnCheckedChangeListener(checkedChangeListener);
        workoutSwitch.setOnCheckedChangeListener(checkedChangeListener);
        sleepSwitch.setOnCheckedChangeListener(checkedChangeListener);
        smartCoachSwitch.setOnCheckedChangeListener(checkedChangeListener);
        duelSwitch.setOnCheckedChangeListener(checkedChangeListener);

        findViewById(R.id.aN).setOnClickListener(alertClickListener);

        // If no row exists for the user, the switches keep the state they were created with, and
        // hasUnsavedChanges then reports true on any toggle.
        NotificationSettings settings = NotificationSettings.getEvent(User.getCurrent().xid);
        if (settings != null) {
            JBLog.debug(TAG, "setSwitchValues from Db");
            batterySwitch.setChecked(settings.battery_level);
            teamSwitch.setChecked(settings.team);
            workoutSwitch.setChecked(settings.workout_summary);
            sleepSwitch.setChecked(settings.sleep_summary);
            smartCoachSwitch.setChecked(settings.smartcoach);
            duelSwitch.setChecked(settings.duel);
        }
    }

    /**
     * One listener instance is shared by all six switches; apart from logging, it does not care
     * which switch changed.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CheckedChangeListener();

    private class CheckedChangeListener implements SwitchCompat.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            JBLog.debug(TAG, "onCheckedChanged");
            if (buttonView == batterySwitch) {
                JBLog.debug(TAG, "Battery Switch Checked!!");
            }
            // 512 shows the save option, 0 hides it
            if (hasUnsavedChanges()) {
                JBLog.debug(TAG, "Show SAVE Option!");
                if (settingsFragment != null) {
                    settingsFragment.setDirty(512);
                }
            } else if (settingsFragment != null) {
                JBLog.debug(TAG, "HIDE SAVE Option!");
                settingsFragment.setDirty(0);
            }
        }

    }


    /**
     * Returns true when no row is stored for the current user yet, so any toggle shows save.
     * Switches that are still null are skipped.
     */
    private boolean hasUnsavedChanges() {
        // The row is read again on every toggle, so the comparison is always against the database
        // rather than cached values. Example: stored team is true; turning team off gives a
        // mismatch and returns true, and turning it back on makes all match, so it returns false
        // and save is hidden.
        NotificationSettings settings = NotificationSettings.getEvent(User.getCurrent().xid);
        if (settings != null) {

            if ((batterySwitch != null
                    && batterySwitch.isChecked() != settings.battery_level)
                    || (teamSwitch != null
                    && teamSwitch.isChecked() != settings.team)
                    || (smartCoachSwitch != null
                    && smartCoachSwitch.isChecked() != settings.smartcoach)
                    || (workoutSwitch != null
                    && workoutSwitch.isChecked() != settings.workout_summary)
                    || (sleepSwitch != null
                    && sleepSwitch.isChecked() != settings.sleep_summary)
                    || (duelSwitch != null
                    && duelSwitch.isChecked() != settings.duel)) {
                return true;
            }
        }
        return settings == null;
    }

    @Override
    public int getItemCount(User user) {
        JBLog.debug(TAG, "onSave");
        // Does nothing without a user that has a non-null xid, and still returns 0.
        if (user != null && user.xid != null) {
            // A fresh object is built, so any field whose switch is null keeps its default rather
            // than the stored value.
            NotificationSettings notificationSettings = new NotificationSettings();
            notificationSettings.xid = user.xid;

            if (batterySwitch != null) {
                notificationSettings.battery_level = batterySwitch.isChecked();
            }
            if (teamSwitch != null) {
                notificationSettings.team = teamSwitch.isChecked();
            }
            if (workoutSwitch != null) {
                notificationSettings.workout_summary = workoutSwitch.isChecked();
            }
            if (sleepSwitch != null) {
                notificationSettings.sleep_summary = sleepSwitch.isChecked();
            }
            if (smartCoachSwitch != null) {
                notificationSettings.smartcoach = smartCoachSwitch.isChecked();
            }
            if (duelSwitch != null) {
                notificationSettings.duel = duelSwitch.isChecked();
            }

            try {
                final SQLiteDatabase db = ArmstrongProvider.getDatabase();
                // With no database the local write is skipped, but the server request below is
                // still enqueued.
                if (db != null) {
                    // Tries an update keyed on xid first and inserts only when that call returns
                    // false.
                    boolean updated = NotificationSettings.builder.updateWhereEquals(db,
                            notificationSettings, "xid");
                    if (!updated) {
                        NotificationSettings.builder.insert(db, notificationSettings);
                        JBLog.debug(TAG, "After Notification Setting.builder insert");
                    }
                }
            } catch (SQLiteException e) {
                JBLog.error(TAG, e.getMessage());
                // A database error returns before the server request is enqueued, so nothing is
                // sent for that save.
                return 0;
            }

            // Enqueued after the local write and given only the context, the user xid and null,
            // not the NotificationSettings object.
            new SettingsRequest.UpdateNotificationSettings(
                    getContext(), user.xid, null).enqueue();
        }
        return 0;
    }

    @Override
    public String getHelpId() {
        return "settings.notifications";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.ln);
    }

    private OnClickListener alertClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Started through the fragment, using the fragment's activity as the Intent's context.
            Intent i = new Intent(settingsFragment.getActivity(),
                    ActivityAlertActivity.class);
            settingsFragment.startActivity(i);
        }

    };

}
