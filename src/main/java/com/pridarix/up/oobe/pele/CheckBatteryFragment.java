/*
 * Wizard step with a button that opens the Pele band support web page in whatever app handles the
 * URL. The step is left off the back stack and leads to PairingFragment.
 */
package com.pridarix.up.oobe.pele;

import android.content.Intent;
import android.net.Uri;

import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.NudgeUrl;

public class CheckBatteryFragment extends WizardFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.eX;
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("CheckBattery").save();
    }

    @OnClick(R.id.ne)
    public void onGetSupportClick() {
        Uri addr = Uri.parse(NudgeUrl.getBandSupportUrl(BandManager.BandType.Pele));
        Intent intent = new Intent(Intent.ACTION_VIEW, addr);
        // R.id.aaE serves as the request code that comes back with the activity result.
        startActivityForResult(intent, R.id.aaE);
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KS);
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }
}
