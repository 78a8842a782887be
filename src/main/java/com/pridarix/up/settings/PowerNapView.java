/*
 * Builds the power-nap settings page: a switch plus two collapsible rows, one whose picker chooses
 * between the optimal duration and a custom duration in 5-minute steps, and one whose picker sets
 * a maximum duration from 30 to 120 minutes. refresh() loads values from the current user's
 * power-nap record or, when the fragment's saved state is marked dirty, from that bundle;
 * updateControls() then sets up the pickers and the rows' enabled state. Every edit is written
 * back to the fragment's saved-state bundle and compared with the stored record to set the
 * fragment's dirty flag. getItemCount() finally copies the edits onto a user and pushes them to
 * the band. Durations are kept in seconds, while pickers and labels work in minutes.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telnonex.activeband.ABSynchronizer;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.VerticalDrawerAnimator;
import com.pridarix.up.utils.WidgetUtil;

public class PowerNapView extends AbstractSettingsView implements View.OnClickListener {
    private static final String TAG = "armstrong.settings.PowerNapView";
    /**
     * Durations are in seconds. 1590 s is 26.5 minutes, which the custom picker shows at position
     * 5 (1590 / 60 = 26, / 5 = 5). 2700 s is 45 minutes, which is maximum-picker position 3.
     */
    public static final int DEFAULT_CUSTOM_DURATION = 1590;
    public static final int DEFAULT_MAXIMUM_DURATION = 2700;
    public static final int MIN_CUSTOM_MINUTES = 120;
    /**
     * Step of the custom picker: position n means n * 5 minutes.
     */
    public static final int MINUTE_STEP = 5;
    /**
     * Maximum picker positions start at 30 minutes, so position n means 30 + n * 5 minutes.
     */
    public static final int MAXIMUM_OFFSET_MINUTES = 30;
    public static final int MAX_CUSTOM_MINUTES = 120;
    public static final int MAXIMUM_STEP_MINUTES = 5;
    private final SubSettingsFragment settingsFragment;
    private Bundle savedState;
    private ViewFlipper settingsFlipper;
    private View flipRow;
    private Switch napSwitch;
    private View detailsContainer;
    ImageView optimalArrow;
    ImageView customArrow;
    private View optimalPanel;
    private View customPanel;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView customDurationText;
    private TextView maximumDurationText;
    /**
     * Only the switch state as loaded by refresh, kept as the baseline for the dirty check; the
     * switch itself holds the live state.
     */
    private boolean napEnabled;
    public boolean useOptimalDuration = true;
    public int customDuration = DEFAULT_CUSTOM_DURATION;
    public int maximumDuration = DEFAULT_MAXIMUM_DURATION;

    /**
     * Moves the flipper forward only from its first child, so repeated calls from refresh and from
     * band events leave it on the second child instead of stepping further.
     */
    private void advanceSettingsFlipper() {
        if (this.settingsFlipper != null) {
            final int i = this.settingsFlipper.getDisplayedChild();
            JBLog.debug(TAG, "showSetting() current index = " + i);

            if (i == 0) {
                this.settingsFlipper.showNext();
            }
        }
    }


    /**
     * Can be called from the band listener. The flip is posted to the activity's UI thread, which
     * requires the fragment to still have an activity.
     */
    public void showNapSetting() {
        JBLog.debug(TAG, "showNapSetting()");

        this.settingsFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerNapView.this.advanceSettingsFlipper();
            }
        });
    }

    /**
     * Sets the dirty flag to 16 (the same bit getItemCount sets in sync_state) when any edited
     * value differs from the stored record, or the switch differs from its loaded state. Equal
     * values clear it to 0, so undoing an edit makes the page clean again.
     */
    private void updateFragmentState() {
        User.PowerNap p = User.getCurrent().power_nap();
        if (p.use_optimal_duration == this.useOptimalDuration &&
                p.custom_duration == this.customDuration &&
                p.maximum_duration == this.maximumDuration &&
                this.napEnabled == this.isNapEnabled()) {
            this.settingsFragment.setDirty(0);
        } else {
            this.settingsFragment.setDirty(16);
        }
    }

    public PowerNapView(SubSettingsFragment settingsFragment) {
        super(settingsFragment.getActivity());
        this.settingsFragment = settingsFragment;

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflates the layout into this view; every findViewById below depends on the ids in that
        // layout.
        WidgetUtil.inflateWithFont(settingsFragment.getActivity(), R.layout.ge, this);
        settingsFlipper = (ViewFlipper) this.findViewById(R.id.FU);
        flipRow = this.findViewById(R.id.Hz);
        flipRow.setOnClickListener(this);

        napSwitch = (Switch) this.findViewById(R.id.RV);
        detailsContainer = this.findViewById(R.id.RW);
        napSwitch.setOnCheckedChangeListener(this.checkedChangeListener);
        optimalArrow = (ImageView) this.findViewById(R.id.vN);
        customArrow = (ImageView) this.findViewById(R.id.vK);
        optimalPanel = this.findViewById(R.id.BO);
        customPanel = this.findViewById(R.id.yP);
        // Both row headers share one listener, which keeps at most one panel open.
        this.findViewById(R.id.BQ).setOnClickListener(this.toggleClickListener);
        this.findViewById(R.id.yO).setOnClickListener(this.toggleClickListener);
        hoursPicker = (NumberPicker) this.findViewById(R.id.BN);
        WidgetUtil.disableTextInput(hoursPicker);
        minutesPicker = (NumberPicker) this.findViewById(R.id.yM);
        WidgetUtil.disableTextInput(minutesPicker);
        customDurationText = (TextView) this.findViewById(R.id.aaV);
        maximumDurationText = (TextView) this.findViewById(R.id.aaO);
        // Baseline for the switch until refresh derives it from the loaded values.
        this.napEnabled = false;

    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.lo);
    }

    @Override
    public String getHelpId() {
        return "power_nap";
    }

    @Override
    public void refresh() {
        User.PowerNap p = User.getCurrent().power_nap();


        // The fragment's bundle is read without a null check, so refresh needs the fragment to
        // supply one. The listeners later add to this same object and write it back.
        this.savedState = this.settingsFragment.getSavedState();
        if (this.savedState.getInt("dirty", 0) == 0) {
            this.useOptimalDuration = p.use_optimal_duration;
            this.customDuration = p.custom_duration;
            this.maximumDuration = p.maximum_duration;
        } else {
            // Restore the unsaved edits kept in the fragment's state
            this.useOptimalDuration = this.savedState.getBoolean("use_optimal_duration", true);
            this.customDuration = this.savedState.getInt("custom_duration", p.custom_duration);
            // The key spelling must match the one the maximum picker writes in updateControls, or
            // a restored maximum falls back to the stored value.
            this.maximumDuration = this.savedState.getInt("maximum_duaration", p.maximum_duration);
            // Changing the switch here fires checkedChangeListener, which rewrites "toggle" in the
            // bundle and refreshes the controls and the dirty flag.
            this.setNapEnabled(this.savedState.getBoolean("toggle", false));
            this.updateFragmentState();
        }
        // The switch is derived from the values: it is on exactly when any setting differs from
        // the defaults. napEnabled, the baseline used by updateFragmentState(), is assigned before
        // setNapEnabled, which may fire checkedChangeListener.
        if (this.useOptimalDuration && this.customDuration == DEFAULT_CUSTOM_DURATION && this.maximumDuration == DEFAULT_MAXIMUM_DURATION) {
            this.napEnabled = false;
            this.setNapEnabled(false);
        } else {
            this.napEnabled = true;
            this.setNapEnabled(true);
        }
        // Runs after the switch is set, so the rows are enabled or disabled to match it; it then
        // loads the pickers from the fields.
        this.updateControls();


        // Show the nap settings now if the band is reachable, otherwise once it may have connected.
        AudioManager am = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        boolean headPhonesPlugged = am.isWiredHeadsetOn();
        boolean bandSynced = ABSynchronizer.getSynchronizer().isBandConnected();
        JBand band = BandManager.getInstance().getCurrentBand();
        boolean supportsPowerNaps = band != null && band.isWearableType();
        // The page is shown right away if the current band is a wearable type, or if a band is
        // connected while a wired headset is plugged in. Otherwise the view requests record
        // importing and waits for a MAYBE_CONNECTED event.
        if (supportsPowerNaps || (bandSynced && headPhonesPlugged)) {
            this.showNapSetting();
        } else {
            BandManager.getInstance().setImportingRecords(true);
            // The listener stays registered until onReload removes it. Each MAYBE_CONNECTED
            // meanwhile calls showNapSetting, which flips only once.
            BandManager.getInstance().addBandListener(bandEventListener);
        }

    }

    /**
     * Undoes the listener registration that refresh may have made.
     */
    @Override
    public void onReload() {
        BandManager.getInstance().removeBandListener(bandEventListener);
    }

    private BandManager.OnBandEventListener bandEventListener = new BandManager.OnBandEventListener() {
        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand band) {
            if (event == BandManager.BandEvent.MAYBE_CONNECTED) {
                PowerNapView.this.showNapSetting();
            }
        }
    };

    /**
     * Applies the page's edits to the given user rather than saving them here. When the switch is
     * on, the edited values are copied and sync bit 0x10 is set. When it is off, the record is
     * reset to the defaults only if the current user's stored values differ from them, so a record
     * already at the defaults is not flagged. setBandPowerNap runs in every case, and the method
     * always returns 0.
     */
    @Override
    public int getItemCount(User user) {
        User.PowerNap p = User.getCurrent().power_nap();
        if (this.isNapEnabled()) {
            user.sync_state |= 0x10;
            user.power_nap().use_optimal_duration = this.useOptimalDuration;
            user.power_nap().custom_duration = this.customDuration;
            user.power_nap().maximum_duration = this.maximumDuration;
        } else if (p.use_optimal_duration != true || p.custom_duration != DEFAULT_CUSTOM_DURATION
                || p.maximum_duration != DEFAULT_MAXIMUM_DURATION) {
            // Switched off: put the defaults back
            user.sync_state |= 0x10;
            user.power_nap().use_optimal_duration = true;
            user.power_nap().custom_duration = DEFAULT_CUSTOM_DURATION;
            user.power_nap().maximum_duration = DEFAULT_MAXIMUM_DURATION;
        }
        user.setBandPowerNap();
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The flip row calls showNext unconditionally, so unlike advanceSettingsFlipper it also
        // moves on from later children.
        switch (v.getId()) {
            case R.id.Hz:
                this.settingsFlipper.showNext();
                break;

        }


    }

    /**
     * Accordion behaviour for the two rows: at most one panel is open. detailsContainer is hidden
     * while a panel is open and shown again once the open panel has collapsed.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.BQ:
                    if (optimalPanel.getVisibility() != View.VISIBLE) {
                        if (customPanel.getVisibility() == View.VISIBLE) {
                            // Switching rows waits for the other panel's collapse callback before
                            // expanding, so the two slides don't overlap. detailsContainer is
                            // already hidden in this case.
                            collapseCustomPanel(new Runnable() {
                                @Override
                                public void run() {
                                    expandOptimalPanel();
                                }
                            });
                        } else {
                            detailsContainer.setVisibility(View.INVISIBLE);
                            expandOptimalPanel();
                        }
                    } else {
                        collapseOptimalPanel(new Runnable() {
                            @Override
                            public void run() {
                                detailsContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;
                case R.id.yO:
                    if (customPanel.getVisibility() != View.VISIBLE) {
                        if (optimalPanel.getVisibility() == View.VISIBLE) {
                            collapseOptimalPanel(new Runnable() {
                                @Override
                                public void run() {
                                    expandCustomPanel();
                                }
                            });
                        } else {
                            detailsContainer.setVisibility(View.INVISIBLE);
                            expandCustomPanel();
                        }
                    } else {
                        collapseCustomPanel(new Runnable() {
                            @Override
                            public void run() {
                                detailsContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * setNapEnabled here sets the switch to the state it already has, so the listener does not
     * fire again. The toggle is stored in the bundle for refresh to restore, then the rows and the
     * dirty flag follow the new state.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PowerNapView.this.setNapEnabled(isChecked);
            if (PowerNapView.this.savedState == null) {
                PowerNapView.this.savedState = new Bundle();
            }
            PowerNapView.this.savedState.putBoolean("toggle", isChecked);
            PowerNapView.this.settingsFragment.setSavedState(PowerNapView.this.savedState);

            PowerNapView.this.updateControls();
            PowerNapView.this.updateFragmentState();
        }
    };

    /**
     * Enables or disables both rows to match the switch. It then loads both pickers from the
     * fields and installs their listeners again, replacing those from earlier calls.
     */
    private void updateControls() {
        if (this.isNapEnabled()) {
            this.findViewById(R.id.BQ).setEnabled(true);
            this.findViewById(R.id.BQ).setClickable(true);
            this.findViewById(R.id.BQ).setAlpha(1f);
            this.findViewById(R.id.yO).setAlpha(1f);
            this.optimalArrow.setImageResource(R.drawable.jm);
            this.findViewById(R.id.yO).setEnabled(true);
            this.findViewById(R.id.yO).setClickable(true);
            this.customArrow.setImageResource(R.drawable.jm);
        } else {
            // When switching off, an open panel is collapsed first and the rows are greyed out
            // (alpha 0.5, not clickable) only in the collapse callback. With no panel open, this
            // runs at once.
            Runnable collapseControls = new Runnable() {
                @Override
                public void run() {
                    PowerNapView.this.findViewById(R.id.BQ).setEnabled(false);
                    PowerNapView.this.findViewById(R.id.BQ).setClickable(false);
                    PowerNapView.this.findViewById(R.id.BQ).setAlpha(0.5f);
                    PowerNapView.this.findViewById(R.id.yO).setAlpha(0.5f);
                    PowerNapView.this.optimalArrow.setImageResource(R.drawable.jm);
                    PowerNapView.this.findViewById(R.id.yO).setEnabled(false);
                    PowerNapView.this.findViewById(R.id.yO).setClickable(false);
                    PowerNapView.this.customArrow.setImageResource(R.drawable.jm);

                }
            };

            if (optimalPanel.getVisibility() == View.VISIBLE) {

                collapseOptimalPanel(collapseControls);
                // detailsContainer is shown at once here, not after the slide as in the row
                // listener.
                detailsContainer.setVisibility(View.VISIBLE);

            } else if (customPanel.getVisibility() == View.VISIBLE) {
                collapseCustomPanel(collapseControls);
                detailsContainer.setVisibility(View.VISIBLE);
            } else {
                collapseControls.run();
            }

        }
        // Positions run from 0 to 24: 0 is the optimal duration and n is n * 5 minutes, so 24 is
        // 120 minutes.
        this.hoursPicker.setMaxValue(24);
        this.hoursPicker.setMinValue(0);
        this.hoursPicker.setWrapSelectorWheel(false);
        this.hoursPicker.setFormatter(hoursFormatter);

        if (useOptimalDuration) {
            this.hoursPicker.setValue(0);
        } else {
            // Converts seconds to a position, rounding down: 1590 s gives 26 minutes and position
            // 5 (25 minutes), while the label uses the unrounded 26 minutes.
            this.hoursPicker.setValue(this.customDuration / 60 / MINUTE_STEP);
            this.customDurationText.setText(this.formatDuration(this.customDuration / 60));
        }


        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Position 0 stands for the optimal duration
                if (newVal == 0) {
                    PowerNapView.this.useOptimalDuration = true;
                } else {
                    PowerNapView.this.useOptimalDuration = false;
                    // Position 0 leaves customDuration as it was. For example, position 6 stores 6
                    // * 5 * 60 = 1800 seconds.
                    PowerNapView.this.customDuration = newVal * MINUTE_STEP * 60;
                }
                PowerNapView.this.customDurationText.setText(hoursFormatter.format(newVal));
                if (savedState == null) {
                    savedState = new Bundle();
                }
                PowerNapView.this.savedState.putInt("custom_duration", PowerNapView.this.customDuration);
                PowerNapView.this.savedState.putBoolean("use_optimal_duration", PowerNapView.this.useOptimalDuration);
                PowerNapView.this.settingsFragment.setSavedState(PowerNapView.this.savedState);
                PowerNapView.this.updateFragmentState();
            }
        });

        // Positions 0 to 18 cover 30 to 120 minutes in 5-minute steps.
        this.minutesPicker.setMaxValue(18);
        this.minutesPicker.setMinValue(0);
        this.minutesPicker.setWrapSelectorWheel(false);
        this.minutesPicker.setFormatter(maximumFormatter);

        // Example: 2700 s is 45 minutes, and (45 - 30) / 5 gives position 3.
        int index = ((maximumDuration / 60) - MAXIMUM_OFFSET_MINUTES) / MINUTE_STEP;
        minutesPicker.setValue(index);
        int m = (maximumDuration / 60);
        // The label is set only for maximums of at least 30 minutes, so it is never formatted from
        // a negative position.
        if (m >= MAXIMUM_OFFSET_MINUTES) {
            m -= MAXIMUM_OFFSET_MINUTES;
            index = m / MINUTE_STEP;
            maximumDurationText.setText(maximumFormatter.format(index));
        }

        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Position 4 gives (4 * 5 + 30) * 60 = 3000 seconds.
                PowerNapView.this.maximumDuration = (newVal * MAXIMUM_STEP_MINUTES + MAXIMUM_OFFSET_MINUTES) * 60;
                PowerNapView.this.maximumDurationText.setText(maximumFormatter.format(newVal));

                // Expects savedState to be non-null, as refresh sets it before it calls
                // updateControls.
                PowerNapView.this.savedState.putInt("maximum_duaration", PowerNapView.this.maximumDuration);
                PowerNapView.this.settingsFragment.setSavedState(PowerNapView.this.savedState);
                PowerNapView.this.updateFragmentState();
            }
        });
    }

    private void collapseOptimalPanel(Runnable collapseControls) {
        this.optimalArrow.setImageResource(R.drawable.jm);
        // Shows the collapsed-arrow icon and slides optimalPanel closed under row BQ, handing the
        // callback to slideDrawer. Callers use that callback to chain the next step after the
        // slide.
        VerticalDrawerAnimator vda = new VerticalDrawerAnimator(this.getResources(), 25);
        vda.slideDrawer(false, this.findViewById(R.id.BQ), this.optimalPanel, collapseControls, this.findViewById(R.id.BP));
    }

    /**
     * Expanding passes no callback; the arrow switches to the expanded icon.
     */
    private void expandOptimalPanel() {
        this.optimalArrow.setImageResource(R.drawable.jp);
        VerticalDrawerAnimator vda = new VerticalDrawerAnimator(this.getResources(), 25);
        vda.slideDrawer(true, this.findViewById(R.id.BQ), this.optimalPanel, null, this.findViewById(R.id.BP));
    }

    /**
     * Works like collapseOptimalPanel but for customPanel under row yO, with two more views passed
     * to slideDrawer.
     */
    private void collapseCustomPanel(Runnable collapseControls) {
        this.customArrow.setImageResource(R.drawable.jm);
        VerticalDrawerAnimator vda = new VerticalDrawerAnimator(this.getResources(), 25);
        vda.slideDrawer(false, this.findViewById(R.id.yO), this.customPanel, collapseControls, this.findViewById(R.id.yN), this.findViewById(R.id.Nq), this.findViewById(R.id.BP));

    }

    /**
     * Expanding passes no callback; the arrow switches to the expanded icon.
     */
    private void expandCustomPanel() {
        this.customArrow.setImageResource(R.drawable.jp);
        VerticalDrawerAnimator vda = new VerticalDrawerAnimator(this.getResources(), 25);
        vda.slideDrawer(true, this.findViewById(R.id.yO), this.customPanel, null, this.findViewById(R.id.yN), this.findViewById(R.id.Nq), this.findViewById(R.id.BP));

    }


    private boolean isNapEnabled() {
        return this.napSwitch.isChecked();
    }

    /**
     * setChecked notifies checkedChangeListener only when the state actually changes.
     */
    private void setNapEnabled(boolean enabled) {
        this.napSwitch.setChecked(enabled);
    }


    /**
     * Takes minutes. For example, 25 gives the minutes-only string iC, 60 gives iz, 120 gives iB
     * with 2 hours, and 90 gives iA with 1 hour and 30 minutes.
     */
    private String formatDuration(int m) {

        int hours = m / 60;
        int minutes = m % 60;
        String result;
        if (hours == 0) {
            result = this.getResources().getString(R.string.iC, minutes);
        } else {
            if (hours == 1 && minutes == 0) {
                result = this.getResources().getString(R.string.iz);
            } else {
                if (minutes == 0) {
                    result = this.getResources().getString(R.string.iB, hours);
                } else {
                    result = this.getResources().getString(R.string.iA, hours, minutes);
                }
            }
        }
        return result;
    }


    /**
     * Labels custom picker positions: 0 shows the optimal-duration string, and any other position
     * n shows n * 5 minutes, so 5 gives 25 minutes.
     */
    private NumberPicker.Formatter hoursFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int i) {
            if (i == 0) {
                return PowerNapView.this.getContext().getString(R.string.iK);
            } else {
                return formatDuration(i * MINUTE_STEP);
            }

        }
    };

    /**
     * Labels maximum picker positions: 0 gives 30 minutes and 18 gives 120 minutes, shown as 2
     * hours.
     */
    private NumberPicker.Formatter maximumFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int i) {

            return formatDuration(i * MAXIMUM_STEP_MINUTES + MAXIMUM_OFFSET_MINUTES);
        }
    };

}
