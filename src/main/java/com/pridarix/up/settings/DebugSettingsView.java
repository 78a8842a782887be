/*
 * Builds a debug settings page of toggle switches, buttons and a sync-limit spinner, inflated into
 * this view and wired up once from the constructor. Every switch shares one change listener. After
 * each toggle, that listener compares the upgrade switches with the current user's stored
 * ApplicationSettings and tells the owning SubSettingsFragment, through setDirty, whether a save
 * is pending. Only the mandatory, optional and disable upgrade switches are loaded from storage
 * and written back to it, and getItemCount performs that write. The spinner writes its chosen
 * index straight to BandTimestamp, with no save step.
 */
package com.pridarix.up.settings;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.BandTimestamp;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

public class DebugSettingsView extends AbstractSettingsView {

    private static final String TAG = DebugSettingsView.class.getSimpleName();

    /**
     * Owning fragment: it receives setDirty(1) or setDirty(0) whenever a switch toggles, and it
     * also supplies the activity used as this view's context.
     */
    private SubSettingsFragment settingsFragment;

    private SwitchCompat mandatoryUpgradeSwitch;
    private SwitchCompat optionalUpgradeSwitch;
    private SwitchCompat disableUpgradeSwitch;
    private SwitchCompat disableReplaySwitch;
    private SwitchCompat disableSpeedChangeSwitch;

    private Button normalSpeedButton;
    private Button fastSpeedButton;
    private Spinner maxSyncSpinner;
    private Button crashButton;

    private SwitchCompat bleLoggingSwitch;
    private SwitchCompat scanFilterSwitch;
    private SwitchCompat protocolCacheSwitch;
    private SwitchCompat seamlessBondingSwitch;
    private TextView debugInfoText;

    /**
     * Assigns settingsFragment before init so the shared switch listener can already reach it,
     * because that listener may fire while init sets the stored switch values.
     */
    protected DebugSettingsView(SubSettingsFragment settingsFragment) {
        super(settingsFragment.getActivity());
        this.settingsFragment = settingsFragment;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Inflates layout gP into this view; setupViews looks up its rows by id, so it must run
        // after this.
        WidgetUtil.inflateWithFont(getContext(), R.layout.gP, this);
        init();
    }

    private void init() {
        setupViews();
    }

    /**
     * Each switch row repeats one pattern: find its RelativeLayout holder, create a styled
     * SwitchCompat, attach the shared listener and add the switch to the holder. A new toggle
     * needs all four steps plus a matching branch in the listener.
     */
    private void setupViews() {
        RelativeLayout mandatoryUpgrade = (RelativeLayout) findViewById(R.id.PS);
        mandatoryUpgradeSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        // checkedChangeListener is set by a field initializer, which Java runs before the
        // constructor body, so it is already non-null here.
        mandatoryUpgradeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mandatoryUpgrade.addView(mandatoryUpgradeSwitch);

        RelativeLayout optionalUpgrade = (RelativeLayout) findViewById(R.id.PV);
        optionalUpgradeSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        optionalUpgradeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        optionalUpgrade.addView(optionalUpgradeSwitch);

        RelativeLayout disableUpgrade = (RelativeLayout) findViewById(R.id.PI);
        disableUpgradeSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        disableUpgradeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        disableUpgrade.addView(disableUpgradeSwitch);

        RelativeLayout disableReplay = (RelativeLayout) findViewById(R.id.PJ);
        disableReplaySwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        disableReplaySwitch.setOnCheckedChangeListener(checkedChangeListener);
        disableReplay.addView(disableReplaySwitch);

        RelativeLayout disableSpeedChange = (RelativeLayout) findViewById(R.id.PK);
        disableSpeedChangeSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        disableSpeedChangeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        disableSpeedChange.addView(disableSpeedChangeSwitch);

        normalSpeedButton = (Button) findViewById(R.id.dU);
        normalSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JBLog.debug(TAG, "Normal Speed Button Pressed!!");
                BandManager bandManager = BandManager.getInstance();
                JBand currentBand = bandManager.getCurrentBand();
            }
        });

        fastSpeedButton = (Button) findViewById(R.id.dT);
        fastSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JBLog.debug(TAG, "Fast Speed Button Pressed!!");
                BandManager bandManager = BandManager.getInstance();
                JBand currentBand = bandManager.getCurrentBand();
            }
        });

        maxSyncSpinner = (Spinner)findViewById(R.id.yK);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.d,
                R.layout.hr);
        adapter.setDropDownViewResource(R.layout.hq);
        maxSyncSpinner.setAdapter(adapter);
        // The selection is restored from the stored override index before the listener is
        // attached, so this call does not itself reach overrideMaxSyncDays. Android spinners can
        // still report the restored selection once laid out, so overrideMaxSyncDays may receive
        // the same index again.
        maxSyncSpinner.setSelection(BandTimestamp.getMaxSyncOverrideIndex());
        maxSyncSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the raw adapter position, not a day count; any mapping to days lives in
                // BandTimestamp.
                BandTimestamp.overrideMaxSyncDays(position);
            }

            // When nothing is selected, the current override stays unchanged.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        crashButton = (Button) findViewById(R.id.dR);
        crashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deliberately crashes the app for testing
                String didCrash = null;
                didCrash.toString();
            }
        });

        RelativeLayout bleLogging = (RelativeLayout) findViewById(R.id.PM);
        bleLoggingSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        bleLoggingSwitch.setOnCheckedChangeListener(checkedChangeListener);
        bleLogging.addView(bleLoggingSwitch);

        RelativeLayout scanFilter = (RelativeLayout) findViewById(R.id.PN);
        scanFilterSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        scanFilterSwitch.setOnCheckedChangeListener(checkedChangeListener);
        scanFilter.addView(scanFilterSwitch);

        RelativeLayout protocolCache = (RelativeLayout) findViewById(R.id.PF);
        protocolCacheSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        protocolCacheSwitch.setOnCheckedChangeListener(checkedChangeListener);
        protocolCache.addView(protocolCacheSwitch);

        RelativeLayout seamlessBonding = (RelativeLayout) findViewById(R.id.PY);
        seamlessBondingSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        seamlessBondingSwitch.setOnCheckedChangeListener(checkedChangeListener);
        seamlessBonding.addView(seamlessBondingSwitch);

        // Reads the stored settings for the current user's xid. Only the three upgrade flags are
        // restored; the other switches start unchecked.
        ApplicationSettings appSettings = ApplicationSettings.getEvent(User.getCurrent().xid);
        JBLog.debug(TAG, "setSwitchValues from Db");
        // The listener is already attached, so each setChecked that changes a value fires it.
        // After the last changing call all three switches equal storage, so setDirty(0) wins.
        // Example: stored true/true/false gives dirty 1 after the first call, because optional
        // still mismatches, then 0 after the second.
        mandatoryUpgradeSwitch.setChecked(appSettings.mandatory_upgrade_setting);
        optionalUpgradeSwitch.setChecked(appSettings.optional_upgrade_setting);
        disableUpgradeSwitch.setChecked(appSettings.disable_upgrade_setting);

        BandManager bandManager = BandManager.getInstance();
        JBand currentBand = bandManager.getCurrentBand();
        // Hides thirteen rows of the layout unconditionally; the current band looked up just above
        // does not affect which rows are hidden.
        findViewById(R.id.hG).setVisibility(View.GONE);
        findViewById(R.id.yA).setVisibility(View.GONE);
        findViewById(R.id.Ee).setVisibility(View.GONE);
        findViewById(R.id.hH).setVisibility(View.GONE);
        findViewById(R.id.hI).setVisibility(View.GONE);
        findViewById(R.id.fc).setVisibility(View.GONE);
        findViewById(R.id.fb).setVisibility(View.GONE);
        findViewById(R.id.yL).setVisibility(View.GONE);
        findViewById(R.id.eO).setVisibility(View.GONE);
        findViewById(R.id.jl).setVisibility(View.GONE);
        findViewById(R.id.jm).setVisibility(View.GONE);
        findViewById(R.id.es).setVisibility(View.GONE);
        findViewById(R.id.JX).setVisibility(View.GONE);
    }

    /**
     * Shared by all nine switches. It identifies the sender only for logging, then recomputes
     * dirtiness from scratch rather than tracking individual toggles, so flipping a switch back to
     * its stored value hides the save option again.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            JBLog.debug(TAG, "onCheckedChanged");
            if(buttonView == mandatoryUpgradeSwitch)
                JBLog.debug(TAG, "Mandatory Upgrade Switch Checked!!");
            else if (buttonView == optionalUpgradeSwitch )
                JBLog.debug(TAG, "Optional Upgrade Switch Checked!!");
            else if(buttonView == disableReplaySwitch )
                JBLog.debug(TAG, "Disable Replay Switch Checked!!");
            else if(buttonView == disableSpeedChangeSwitch )
                JBLog.debug(TAG, "Disable Speed Change Switch Checked!!");
            else if(buttonView == disableUpgradeSwitch )
                JBLog.debug(TAG, "Disable Upgrade Switch Checked!!");
            else if (buttonView == bleLoggingSwitch)
                JBLog.debug(TAG, "Enable BLE Logging Switch Checked!!");
            else if (buttonView == scanFilterSwitch)
                JBLog.debug(TAG, "Enable Scan Filter Switch Checked!!");
            else if (buttonView == protocolCacheSwitch)
                JBLog.debug(TAG, "Cache ProtocolMeta at startup checked!!");
            else if (buttonView == seamlessBondingSwitch)
                JBLog.debug(TAG, "Seamless bonding switch checked!!");

            // Toggling any of the other six switches still re-runs this check, but they never make
            // the page dirty because hasUnsavedChanges ignores them.
            if(hasUnsavedChanges()) {
                JBLog.debug(TAG, "Show SAVE Option!");
                if (settingsFragment != null) {
                    settingsFragment.setDirty(1);
                }
            } else {
                if (settingsFragment != null) {
                    JBLog.debug(TAG, "HIDE SAVE Option!");
                    settingsFragment.setDirty(0);
                }
            }
        }
    };

    /**
     * True only when a stored settings row exists and at least one created upgrade switch differs
     * from it; a missing row or uncreated switches count as no change.
     */
    private boolean hasUnsavedChanges(){
        ApplicationSettings storedSettings = ApplicationSettings.getEvent(User.getCurrent().xid);
        if(storedSettings == null)
            return false;
        else return (
                (mandatoryUpgradeSwitch != null && mandatoryUpgradeSwitch.isChecked() != storedSettings.mandatory_upgrade_setting)
                        || (optionalUpgradeSwitch != null && optionalUpgradeSwitch.isChecked() != storedSettings.optional_upgrade_setting)
                        || (disableUpgradeSwitch != null && disableUpgradeSwitch.isChecked() != storedSettings.disable_upgrade_setting));
    }

    @Override
    public String getTitle() {
        return "Debug Settings";
    }

    /**
     * Serves as the save step: copies each created upgrade switch's state into the stored settings
     * and saves them. The user argument only gates the save; the row loaded is always the one for
     * User.getCurrent(). Always returns 0.
     */
    @Override
    public int getItemCount(User user) {
        JBLog.debug(TAG, "onSave");
        if(user != null && user.xid!= null) {
            ApplicationSettings appSettings = ApplicationSettings.getEvent(User.getCurrent().xid);
            if (mandatoryUpgradeSwitch != null) {
                appSettings.mandatory_upgrade_setting = mandatoryUpgradeSwitch.isChecked();
                JBLog.debug(TAG, "appSetting.mandatory_upgrade_setting = " + appSettings.mandatory_upgrade_setting);
            }
            if (optionalUpgradeSwitch != null) {
                appSettings.optional_upgrade_setting = optionalUpgradeSwitch.isChecked();
                JBLog.debug(TAG, "appSetting.optional_upgrade_setting = " + appSettings.optional_upgrade_setting);
            }
            if (disableUpgradeSwitch != null) {
                appSettings.disable_upgrade_setting = disableUpgradeSwitch.isChecked();
                JBLog.debug(TAG, "appSetting.disable_upgrade_setting = " + appSettings.disable_upgrade_setting);
            }
            appSettings.save();
        }else{
            JBLog.debug(TAG, "user = null or user.xid = null");
        }
        return 0;
    }

    @Override
    public String getHelpId() {
        return "settings.debug";
    }


}
