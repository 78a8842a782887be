package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.PopPickerEditItemView;
import com.pridarix.up.ui.TimeEditItemView;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityReminderView extends AbstractSettingsView implements BandManager.OnBandEventListener {

    /**
     * Together with DURATION_STEP_MINS this gives 120 / 15 = 8 picker entries, covering 15 to 120
     * minutes.
     */
    public static final int MAX_DURATION_MINS = 120;
    public static final int DURATION_STEP_MINS = 15;
    private static final String LOG_TAG = "pridarix.armstrong.settings.ActivityReminderView";
    private int durationMins;
    private int startTimeMins;
    private int stopTimeMins;
    private SwitchCompat enabledSwitch;
    private final SubSettingsFragment fragment;
    PopPickerEditItemView durationPicker;
    TimeEditItemView startTimePicker;
    TimeEditItemView stopTimePicker;
    private Bundle savedState;

    public ActivityReminderView(SubSettingsFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;

        WidgetUtil.inflateWithFont(getContext(), R.layout.gB, this);

        RelativeLayout container = findViewById(R.id.PW);
        enabledSwitch = MaterialUIUtils.createSwitchCompat(
                        fragment.getActivity(), R.style.iV);
        container.addView(enabledSwitch);
        enabledSwitch.setOnCheckedChangeListener(toggleListener);
        durationPicker = this.findViewById(R.id.rx);
        // Index i maps to (i + 1) * 15 minutes, so 0 is 15 and 7 is 120.
        durationPicker.setupPicker(null,0, MAX_DURATION_MINS/DURATION_STEP_MINS - 1, durationFormatter, durationListener);
        startTimePicker = this.findViewById(R.id.NJ);
        startTimePicker.setOnTimeChangedListener(startTimeListener);
        stopTimePicker = this.findViewById(R.id.js);
        stopTimePicker.setOnTimeChangedListener(stopTimeListener);
        View labelView = findViewById(R.id.aaB);
        WidgetUtil.applyDefaultTypeface(labelView);
        ImageView bandImage = findViewById(R.id.qd);
        JBand band = BandManager.getInstance().getCurrentBand();
        // A band of the local type gets a different image. With no band, the layout's default
        // image stays.
        if (band != null && band.isLocalType()) {
            bandImage.setImageResource(R.drawable.Dj);
        }

        ImageView moveRightButton = findViewById(R.id.sN);
        moveRightButton.setRotation(-90);
        // Clicking FJ switches to the second page by hiding aR and showing er.
        findViewById(R.id.FJ).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JBLog.debug(LOG_TAG,"move right clicked");
                showSecondPage();
            }
        });
    }

    private void showSecondPage() {
        findViewById(R.id.aR).setVisibility(GONE);
        findViewById(R.id.er).setVisibility(VISIBLE);
    }
    /**
     * The page switch is posted to the UI thread, so this can be called from any thread. refresh()
     * calls it whenever a current band exists.
     */
    public void showReminderSettings() {
        JBLog.debug(LOG_TAG,"show reminder setting");
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSecondPage();
            }
        });
    }

    /**
     * Each picker receives !locked, so passing true clears the error state and passing false sets
     * it.
     */
    private void setPickersLocked(boolean locked) {
        durationPicker.setErrorState(!locked);
        startTimePicker.setErrorState(!locked);
        stopTimePicker.setErrorState(!locked);
    }

    private NumberPicker.OnValueChangeListener durationListener =
            new  NumberPicker.OnValueChangeListener() {
               @Override
               public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                   // Index 3 gives (3 + 1) * 15 = 60 minutes.
                   durationMins = (newVal+1) * DURATION_STEP_MINS;
                   updateDirtyFlag();
               } };


    private TimePicker.OnTimeChangedListener startTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            JBLog.debug(LOG_TAG, "onTimeChanged");
            Calendar c = new GregorianCalendar();
            c.set(1970, Calendar.JANUARY, 1, hour, minute);
            startTimeMins = hour * 60 + minute;
            startTimePicker.setMinutes(startTimeMins);
            // The dirty mode is only recalculated when the new start differs from the stored
            // value.
            if (User.getCurrent().active_alert().startTimeMinsPastMidnight != startTimeMins) {
                updateDirtyFlag();
            }
            // Start 540 (9:00), stop 1020 (17:00) and duration 15 give 480 >= 15, so errors are
            // cleared. If stop is earlier than start, the difference is negative and the pickers
            // show the error state.
            if (stopTimeMins - startTimeMins >= durationMins) {
                setPickersLocked(true);
            } else {
                setPickersLocked(false);
            }
        }
    };

    private TimePicker.OnTimeChangedListener stopTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            JBLog.debug(LOG_TAG, "onTimeChanged");
            Calendar c = new GregorianCalendar();
            c.set(1970, Calendar.JANUARY, 1, hour, minute);
            stopTimeMins = hour * 60 + minute;
            stopTimePicker.setMinutes(stopTimeMins);
            if (User.getCurrent().active_alert().stopTimeMinsPastMidnight != stopTimeMins) {
                updateDirtyFlag();
            }
            // The same window check as the start listener, run here after the stop time changes.
            if (stopTimeMins - startTimeMins >= durationMins) {
                setPickersLocked(true);
            } else {
                setPickersLocked(false);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener toggleListener =
            new  CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   JBLog.debug(LOG_TAG, "OnCheckedChangeListener toggleClick");
                   // Turning the switch off zeroes the duration. refreshViews() then sees 0 and
                   // resets to 15 minutes, 9:00 and 17:00. Turning it off therefore restores those
                   // defaults in the fields, while a save with the switch off stores duration 0.
                   if (!isChecked) {
                       durationMins = 0;
                   }
                   setSwitchChecked(isChecked);
                   refreshViews();
               } };

    private void updateDirtyFlag() {
        JBLog.debug(LOG_TAG, "In setDirtyFlag");
        User.ActiveAlert active_alert = User.getCurrent().active_alert();
        // Only duration, start and stop are compared. The switch state counts only because turning
        // it off changes durationMins.
        if (active_alert != null &&
                (active_alert.durationMins != durationMins ||
                active_alert.startTimeMinsPastMidnight != startTimeMins ||
                active_alert.stopTimeMinsPastMidnight != stopTimeMins)) {
            fragment.setDirty(16);
        } else {
            fragment.setDirty(0);
        }
    }


    private NumberPicker.Formatter durationFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Uses the same (value + 1) * 15 mapping as durationListener, so labels match the
            // stored minutes.
            return formatDuration((value+1) * DURATION_STEP_MINS);
        }
    };

    private boolean isSwitchChecked() {
        return enabledSwitch.isChecked();
    }

    private void setSwitchChecked(boolean isChecked) {
        JBLog.debug(LOG_TAG, "setChecked");
        enabledSwitch.setChecked(isChecked);
        updateDirtyFlag();
    }

    private void refreshViews() {
        durationPicker.setEnabled(isSwitchChecked());
        startTimePicker.setEnabled(isSwitchChecked());
        stopTimePicker.setEnabled(isSwitchChecked());
        // A zero duration means there is no reminder, so the fields get usable defaults before
        // they are shown.
        if (durationMins == 0) {
            // just give some initial values.
            durationMins = 15;
            startTimeMins = 9*60;
            stopTimeMins = 17*60;
        }
        durationPicker.setSubtitle(formatDuration(durationMins));
        Calendar c = new GregorianCalendar();
        // The time is shown using the device's time format from DateFormat.getTimeFormat. For
        // example, 540 becomes 9:00, split as 540 / 60 hours and 540 % 60 minutes.
        c.set(1970, Calendar.JANUARY, 1, startTimeMins/60, startTimeMins%60);
        startTimePicker.getSubtitleView().setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(c.getTime()));
        c.set(1970, Calendar.JANUARY, 1, stopTimeMins/60, stopTimeMins%60);
        stopTimePicker.getSubtitleView().setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(c.getTime()));
        startTimePicker.setMinutes(startTimeMins);
        stopTimePicker.setMinutes(stopTimeMins);
    }

    @Override
    public int getItemCount(User user) {
        JBLog.debug(LOG_TAG, "onSave");
        int mode = 0;
        // With the switch on, an ActiveAlert is created if the user has none, so the writes below
        // always have a target.
        if (isSwitchChecked()) {
            if (user.active_alert == null) {
                user.active_alert = new User.ActiveAlert();
            }
            // The duration is written to the user object before the window check, so it is set
            // even when the check fails and the row is not updated.
            user.active_alert().durationMins = durationMins;
            // Start 1000, stop 1010 and duration 15 give 10 < 15. The dialog is shown, the
            // database is left untouched, and 17 is returned instead of 16.
            if (stopTimeMins - startTimeMins < durationMins) {
                // error dialog
                showErrorDialog();
                mode = 17;
                return mode;
            }
            user.sync_state |= 0x10;
            user.active_alert().startTimeMinsPastMidnight = startTimeMins;
            user.active_alert().stopTimeMinsPastMidnight = stopTimeMins;
            user.active_alert().type = 1;
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            User.builder.updateWhereEquals(db, user, "xid");
        } else {
            // Off is stored as duration 0, which matches refresh() checking durationMins > 0 to
            // set the switch.
            if (user.active_alert != null) {
                user.active_alert.durationMins = 0;
            }
            user.sync_state |= 0x10;
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            User.builder.updateWhereEquals(db, user, "xid");

        }
        // Both successful paths return 16. Only the failed window check returns 17.
        mode = 16;
        return mode;
    }

    protected void showErrorDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragment.getActivity());
        builder.setTitle(getResources().getString(R.string.VB));
        // The message is formatted with the current duration in minutes.
        builder.setMessage(getResources().getString(R.string.fh, durationMins));
        builder.setPositiveButton(getResources().getString(R.string.aY), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JBLog.debug(LOG_TAG, "dismiss dialog");
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void refresh() {
        User.ActiveAlert active_alert = User.getCurrent().active_alert();
        if (active_alert != null) {
            durationMins = active_alert.durationMins;
            startTimeMins = active_alert.startTimeMinsPastMidnight;
            stopTimeMins = active_alert.stopTimeMinsPastMidnight;
            // The switch state comes from the duration alone, so a stored duration of 0 shows the
            // reminder as off.
            setSwitchChecked(durationMins > 0);
            refreshViews();
            JBand band = BandManager.getInstance().getCurrentBand();
            if (band != null ) {
                showReminderSettings();
            }
        }
    }

    @Override
    public String getHelpId() {
        return "idlealerts";
    }
    
    /**
     * Examples: 45 gives iC(45); 60 gives iz; 120 gives iB(2); 75 gives iA(1, 15).
     */
    private String formatDuration(int minutes) {
        int hours = minutes/60;
        minutes = minutes%60;
        
        if (hours == 0) {
            return getResources().getString(R.string.iC, minutes);
        } else if (hours == 1 && minutes == 0) {
            return getResources().getString(R.string.iz);
        } else if (minutes == 0){
            return getResources().getString(R.string.iB, hours);
        } else {
            return getResources().getString(R.string.iA, hours, minutes);
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.nv);
    }

    @Override
    public void onBandEvent(BandManager.BandEvent event, JBand band) {
        // Only these three events are handled, and all others are ignored. Each one bumps the
        // counter, saves an event with the view's current duration, start and stop, then hands the
        // fragment a REQUEST_CODE_SYNC result with code 0 and no data.
        switch (event) {
            case SYNC_IDLE_ALERT_SUCCEEDED:
            case USER_CONFIG_SENT:
            case SYNC_SUCCEEDED:
                SystemEvent.idleAlertsCounter++;
                final SystemEvent systemEvent = SystemEvent.getBandIdleAlertSavedEvent(durationMins, startTimeMins, stopTimeMins);
                systemEvent.save();
                JBLog.debug(LOG_TAG, "BEVENT " + "ActivityReminderViewCurrent activity = " + fragment.getActivity().getClass().getName());
                fragment.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
                break;
        }
    }
}
