/*
 * Wizard step where the user picks between pairing a Thorpe band and using the phone itself as the
 * tracker. It inflates a second layout into a scroll view in its header. Its two click handlers,
 * wired by the view injector, each check a device capability first and show a message dialog when
 * that check fails. The Thorpe path stores the chosen band type in the OOBESelectedBandType
 * singleton and then shows WakeUpFragment. The bandless path either starts sign-up or switches the
 * current user to bandless tracking and opens goal settings.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.oobe.thorpe.WakeUpFragment;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;
import com.pridarix.up.utils.Utils;

public class OpenSelectBandFragment extends WizardFragment {

    public OpenSelectBandFragment() {
        super();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dq;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View header, Bundle savedInstanceState) {
        // The db layout is added as a child of the ScrollView found in header. A ScrollView takes
        // only one direct child, so nothing else may be inflated into it.
        ScrollView scrollView = (ScrollView) header.findViewById(R.id.An);
        inflater.inflate(R.layout.db, scrollView);
    }

    @OnClick(R.id.AD)
    public void onThorpeSelected(View view) {
        if (Utils.hasBluetoothLe(activity.getPackageManager())) {
            // The choice is stored in the shared singleton before the next step is shown.
            OOBESelectedBandType.getInstance().setBandType(BandManager.BandType.Thorpe);
            getWizard().showFragment(new WakeUpFragment());
        } else {
            showMessageDialog(R.string.zp);
        }
    }

    @OnClick(R.id.AG)
    public void onBandlessSelected(View view) {
        if (BandManager.getInstance().isCoprocessorPairingAvailable()) {
            User user = User.getCurrent();
            // A null user, or a user whose xid is null, counts as not signed up; both take the
            // join path.
            if (user == null || user.xid == null) {
                // Join: the profile, goals and account steps sign the user up; the account step
                // turns the phone's step counter on.
                getWizard().showFragment(new OOBEUserProfileFragment());
                return;
            }
            // The phone becomes the tracker, as the motion-sensor setting turns it on.
            BandlessStepCollector.getInstance().registerBandListener(JBand.RecordingState.TIMED_STEP, activity);
            ApplicationSettings settings = ApplicationSettings.getEvent(user.xid);
            settings.motion_sensor_setting = true;
            settings.save();
            user.enable_bandless = true;
            user.saveSettings(true, false);
            GoalsSettingFragmentActivity.start(activity);
        } else {
            showMessageDialog(R.string.Cu);
        }
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.SELECT_BAND;
    }
}
