/*
 * Pottier check-battery wizard step that is kept off the back stack and is titled with
 * R.string.KS. It records a page view on each resume and moves on to a new PairingFragment. A tap
 * on the support view opens the Pottier band support page in whatever app handles the URL.
 */
package com.pridarix.up.oobe.pottier;

import android.content.Intent;
import android.net.Uri;

import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.NudgeUrl;

public class CheckBatteryFragment extends WizardFragment
{
    // == WizardFragment =============================
    @Override protected int getLayoutResId() { return R.layout.fN; }

    @Override
    public void onResume() {
        super.onResume();
        final SystemEvent pageViewEvent = SystemEvent.getPageViewEvent(
                "CheckBattery");
        pageViewEvent.save();
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KS);
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }

    // == Local ======================================
    @OnClick(R.id.ne)
    public void onGetSupportClick() {
        // The URL is built for the Pottier band type and handed to any app handling ACTION_VIEW.
        final String url = NudgeUrl.getBandSupportUrl(
                BandManager.BandType.Pottier);
        final Uri     webpage = Uri.parse(url);
        final Intent  intent  = new Intent(Intent.ACTION_VIEW, webpage);
        // R.id.aaE serves as the request code; Android throws ActivityNotFoundException here when
        // no installed app can view the URL.
        startActivityForResult(intent, R.id.aaE);
    }

}
