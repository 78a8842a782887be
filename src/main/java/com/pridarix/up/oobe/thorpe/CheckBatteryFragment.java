/*
 * Thorpe wizard step, reached from WakeUpFragment's what-now click, that shows the ea layout and
 * cannot be skipped. Its navigation config sets only the fourth flag, plus a title. Its one
 * action, bound by the view injector, builds a band support URL and hands it to an ACTION_VIEW
 * intent.
 */
package com.pridarix.up.oobe.thorpe;

import android.content.Intent;
import android.net.Uri;

import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.NudgeUrl;

public class CheckBatteryFragment extends WizardFragment
{
    public CheckBatteryFragment()
    {
        super();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.ea;
    }

    public boolean isSkippable()
    {
        return false;
    }

    @Override
    public NavigationConfig getNavigationConfig()
    {
        // Only the navigation text is set after construction; the flags stay as given here.
        final NavigationConfig config = new NavigationConfig(false, false, false, true, false, false);

        config.titleResId = R.string.zg;

        return config;
    }

    @OnClick(R.id.kc)
    public void onGetSupportClick()
    {
        final Uri uri = Uri.parse(NudgeUrl.getBandSupportUrl(BandManager.BandType.Pele));
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // The intent opens the URL in whichever app handles it. The id MO is passed as the request
        // code.
        startActivityForResult(intent, R.id.MO);
    }
}
