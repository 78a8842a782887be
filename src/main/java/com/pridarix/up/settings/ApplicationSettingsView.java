package com.pridarix.up.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

public class ApplicationSettingsView extends AbstractSettingsView {

    private static final String TAG = "armstrong.up.settings.ApplicationSettingsView";
    private SwitchCompat gpsSwitch;
    private SwitchCompat up24Switch;
    private SwitchCompat iconSwitch;
    /**
     * Stays null when the bandless section is hidden. The null checks in hasUnsavedChanges() and
     * getItemCount() then skip it.
     */
    private SwitchCompat motionSwitch;
    private SubSettingsFragment fragment;
    private TextView bandLabel;

    protected ApplicationSettingsView(SubSettingsFragment fragment) {
        super(fragment.getActivity());
        // The fragment is assigned before initViews(), so the listener fired by setChecked()
        // during setup finds it set.
        this.fragment = fragment;

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        WidgetUtil.inflateWithFont(getContext(),R.layout.gO, this);
        initViews();
    }

    private void initViews() {
        setupSwitches();
    }

    private void setupSwitches() {
        RelativeLayout container = findViewById(R.id.PP);
        gpsSwitch = MaterialUIUtils.createSwitchCompat(
                getContext(), R.style.iR);
        gpsSwitch.setOnCheckedChangeListener(switchListener);
        container.addView(gpsSwitch);

        container = findViewById(R.id.Qd);
        up24Switch = MaterialUIUtils.createSwitchCompat(
                getContext(), R.style.iR);
        up24Switch.setOnCheckedChangeListener(switchListener);
        container.addView(up24Switch);

        container = findViewById(R.id.PR);
        iconSwitch = MaterialUIUtils.createSwitchCompat(
                getContext(), R.style.iR);
        iconSwitch.setOnCheckedChangeListener(switchListener);
        container.addView(iconSwitch);

        // Listeners are attached before these setChecked() calls. A call that changes a switch
        // fires switchListener, and since the values then match the record, the dirty mode ends up
        // 0.
        ApplicationSettings appSetting = ApplicationSettings.getEvent(User.getCurrent().xid);
        JBLog.debug(TAG,"setSwitchValues from Db");
        gpsSwitch.setChecked(appSetting.capture_gps_location);
        up24Switch.setChecked(appSetting.up24_system_notification);
        iconSwitch.setChecked(appSetting.show_notification_icon);

        // show the bandless only if coprocessor pairing is available.
        View bandLessSection = findViewById(R.id.EM);
        if (BandManager.getInstance().isCoprocessorPairingAvailable()) {
            bandLessSection.setVisibility(VISIBLE);
            container = findViewById(R.id.PU);
            motionSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
            motionSwitch.setOnCheckedChangeListener(switchListener);
            // Set after the listener is attached, like the other switches, so the dirty check runs
            // against the same record.
            motionSwitch.setChecked(appSetting.motion_sensor_setting);
            container.addView(motionSwitch);
        } else {
            bandLessSection.setVisibility(GONE);
        }

        JBand band = BandManager.getInstance().getCurrentBand();
        TextView bandText = findViewById(R.id.Po);
        // Only a Pele band changes this label. Other bands keep the layout text.
        if (band!=null && band.getBandType() == BandManager.BandType.Pele) {
            String format = getResources().getString(R.string.kC);
            bandText.setText(format);
        }

        iconSwitch.setEnabled(true);
        // Without a wearable band the icon switch is forced off and disabled. If the record has
        // the icon on, the listener then marks the view dirty.
        if (band==null || band.isWearableType()==false) {
            iconSwitch.setChecked(false);
            iconSwitch.setEnabled(false);
        }
    }

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            JBLog.debug(TAG,"onCheckedChanged");

            // These branches only log. The dirty decision below is the same for every switch.
            if (buttonView == gpsSwitch) {
                JBLog.debug(TAG, "GPS Switch Checked!!");
            }
            else if (buttonView == up24Switch) {
                JBLog.debug(TAG, "UP24 Switch Checked!!");
            }
            else if (buttonView == iconSwitch) {
                JBLog.debug(TAG, "Icon Switch Checked!!");
            }
            else if (buttonView == motionSwitch) {
                JBLog.debug(TAG, "Motion Sensor Switch Checked!!");
            }
            // Mode 1 shows the save option and 0 hides it. Both are guarded so a null fragment is
            // skipped.
            if (hasUnsavedChanges()) {
                JBLog.debug(TAG,"Show SAVE Option!");
                if (fragment != null) {
                    fragment.setDirty(1);
                }
            } else {
                if(fragment != null) {
                    JBLog.debug(TAG,"HIDE SAVE Option!");
                    fragment.setDirty(0);
                }
            }
        }
    };

    private boolean hasUnsavedChanges() {
        ApplicationSettings appSetting = ApplicationSettings.getEvent(User.getCurrent().xid);
        // With no stored record this returns false, so nothing counts as unsaved.
        return appSetting != null &&
                ((gpsSwitch != null && gpsSwitch.isChecked() != appSetting.capture_gps_location) ||
                        (up24Switch != null && up24Switch.isChecked() != appSetting.up24_system_notification) ||
                        (iconSwitch != null && iconSwitch.isChecked() != appSetting.show_notification_icon) ||
                        (motionSwitch != null && motionSwitch.isChecked() != appSetting.motion_sensor_setting));
    }

    @Override
    public int getItemCount(User user) {
        JBLog.debug(TAG,"onSave");
        // With no user or no xid nothing is saved, and 0 is still returned.
        if (user == null || user.xid == null) {
            JBLog.debug(TAG,"user = null or user.xid = null");
        } else {
            // The record is looked up by the current user's xid, not by the passed user's xid.
            ApplicationSettings appSetting = ApplicationSettings.getEvent(User.getCurrent().xid);
            if (gpsSwitch!=null) {
                appSetting.capture_gps_location = gpsSwitch.isChecked();
                JBLog.debug(TAG,"appSetting.capture_gps_location = " + appSetting.capture_gps_location);
            }

            if (up24Switch!=null) {
                appSetting.up24_system_notification = up24Switch.isChecked();
                JBLog.debug(TAG,"appSetting.up24_system_notification = " + appSetting.up24_system_notification);
            }

            if (iconSwitch!=null) {
                appSetting.show_notification_icon = iconSwitch.isChecked();
                JBLog.debug(TAG,"appSetting.show_notification_icon = " + appSetting.show_notification_icon);
            }

            if (motionSwitch!=null) {
                ApplicationSettings currSetting = ApplicationSettings.getEvent(User.getCurrent().xid);
                boolean isChecked = motionSwitch.isChecked();
                // Work is done only when the motion setting really changes. The collector is
                // started or stopped, the user's bandless flag is saved with saveSettings(true,
                // false), and the fragment mode is set to 80.
                if (appSetting.motion_sensor_setting != isChecked) {
                    BandlessStepCollector collector = BandlessStepCollector.getInstance();
                    if (isChecked) {
                        // start listening to events.
                        collector.registerBandListener(JBand.RecordingState.TIMED_STEP, getContext());
                    } else {
                        // stop listening to events.
                        collector.deregisterBandListener();
                    }
                    user.enable_bandless = isChecked;
                    appSetting.motion_sensor_setting = isChecked;
                    user.saveSettings(true, false);
                    fragment.setDirty(80);
                }
                JBLog.debug(TAG,"appSetting.motion_sensor_setting = " + appSetting.motion_sensor_setting);
            }
            // Saved once after all switches are copied, so a single write covers every change.
            appSetting.save();
            if (!appSetting.up24_system_notification) {
                //Clear all notification!!
                NotificationManager notificationManager = (NotificationManager) fragment.getActivity().getSystemService
                        (Context.NOTIFICATION_SERVICE);
                // NotificationManager.cancelAll() removes all notifications this app has posted.
                notificationManager.cancelAll();
            }

            // Update the status bar notification...
            UPStatusBarNotification.getInstance().refreshIcon();
        }
        return 0;
    }

    @Override
    public String getHelpId() {
        return "settings.application";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.kD);
    }
}
