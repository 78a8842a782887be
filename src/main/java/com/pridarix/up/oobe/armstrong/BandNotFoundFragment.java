/*
 * Wizard step shown when no band is found. A button opens the band support page through an
 * ACTION_VIEW intent, each resume logs a page view, and the next or continue click sends the user
 * back instead of forward.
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

public class BandNotFoundFragment extends WizardFragment {

  @Override
  protected int getLayoutResId() {
    return R.layout.eJ;
  }

  @OnClick(R.id.aaE)
  public void openSupportPage() {
    Uri uri = Uri.parse(NudgeUrl.getBandSupportUrl(BandManager.BandType.Armstrong));
    startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), R.id.aaE);
  }

  @Override
  public void onResume() {
    super.onResume();
    SystemEvent.getPageViewEvent("BandNotFound").save();
  }

  @Override
  public NavigationConfig getNavigationConfig() {
    return NavigationConfig.withTitle(R.string.OV);
  }

  /**
   * Calling goBack and returning null means onNextClicked skips showFragment, so the click acts
   * like the back key and does nothing while back interception is off.
   */
  @Override
  public WizardFragment getNextFragment() {
    getWizard().goBack();
    return null;
  }

  /**
   * Kept off the back stack, so back from the following step skips this screen.
   */
  @Override
  public boolean shouldAddToBackStack() {
    return false;
  }
}
