/*
 * Settings page that shows reminders by putting a fresh ReminderFragment into a container in the
 * fragment's layout. refresh registers a band listener and opens the fragment. Whenever a band
 * reports MAYBE_CONNECTED the fragment is rebuilt, and onReload removes the listener. Arguments
 * must be set before refresh or a band event for the fragment to receive them.
 */
package com.pridarix.up.settings;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class RemindeInfoView extends AbstractSettingsView {

    private static final String TAG = "armstrong" + "." + "settings.SmartAlarmInfoView";

    private final SubSettingsFragment settingsFragment;
    /**
     * Passed as-is to each new ReminderFragment; null if setArguments was never called.
     */
    private Bundle arguments;

    public RemindeInfoView(SubSettingsFragment subSettingsFragment) {
        super(subSettingsFragment.getActivity());
        this.settingsFragment = subSettingsFragment;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public void refresh() {
        JBLog.debug(TAG, "onUpdate()");
        BandManager.getInstance().addBandListener(bandEventListener);
        openReminderFragment();
    }

    @Override
    public void onReload() {
        BandManager.getInstance().removeBandListener(bandEventListener);
    }

    @Override
    public String getHelpId() {
        return "reminders";
    }

    private BandManager.OnBandEventListener bandEventListener = new BandManager.OnBandEventListener() {
        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand hardwareDevice) {
            // Every other band event is ignored.
            switch (event) {
                case MAYBE_CONNECTED:
                    openReminderFragment();
                    break;
            }
        }
    };

    @Override
    public String getTitle() {
        return "";
    }

    public void openReminderFragment() {
        JBLog.debug(TAG, "move to ReminderCollectionFragment");
        if (settingsFragment != null) {
            ReminderFragment fragment = new ReminderFragment();
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = settingsFragment.getFragmentManager().beginTransaction();
            // replace drops any fragment already in that container, so each call swaps in a new
            // ReminderFragment under the same tag.
            fragmentTransaction.replace(R.id.mM, fragment, "REMINDER_FRAGMENT");
            fragmentTransaction.commit();
        }
    }
}
