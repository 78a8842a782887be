/*
 * Wizard step that asks the user to check the band's battery. Next or continue moves to
 * PluginBandFragment, a button opens the band support page, and each resume logs a page view.
 */
package com.pridarix.up.oobe.armstrong;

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
    return R.layout.fN;
  }

  @OnClick(R.id.ne)
  public void openSupportPage() {
    Uri uri = Uri.parse(NudgeUrl.getBandSupportUrl(BandManager.BandType.Armstrong));
    // The request code is R.id.aaE, the same one BandNotFoundFragment uses, not this button's own
    // id.
    startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), R.id.aaE);
  }

  @Override
  public void onResume() {
    super.onResume();
    SystemEvent.getPageViewEvent("CheckBattery").save();
  }

  @Override
  public boolean shouldAddToBackStack() {
    // Leave this step out of the back stack.
    return false;
  }

  @Override
  public NavigationConfig getNavigationConfig() {
    return NavigationConfig.withTitle(R.string.KS);
  }

  @Override
  public WizardFragment getNextFragment() {
    // A new instance is built on each click, so the next step starts with no state carried over.
    return new PluginBandFragment();
  }
}
