/*
 * Base class for a wizard step. By default a step has no successor, uses DEFAULT_FORWARD, goes on
 * the back stack under its simple class name and ignores cancel, left and right. It reaches its
 * host by casting the activity field to Wizard. backPending is set by prepareBack when the host
 * handles back and cleared on resume or by resetBackState.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;

import com.pridarix.up.ui.ProgressView;

public abstract class WizardFragment extends OOBEBaseFragment {

  protected boolean backPending = false;
  private ProgressView progressView;

  public WizardFragment getNextFragment() {
    return null;
  }

  public String getBackStackName() {
    return getClass().getSimpleName();
  }

  public NavigationConfig getNavigationConfig() {
    return NavigationConfig.DEFAULT_FORWARD;
  }

  public void onCancel() {
  }

  public void onLeft() {
  }

  public void onRight() {
  }

  public Wizard getWizard() {
    return (Wizard) activity;
  }

  public void prepareBack() {
    backPending = true;
  }

  public boolean shouldAddToBackStack() {
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    resetBackState();
  }

  public void resetBackState() {
    backPending = false;
  }

  public Bundle getWizardArguments() {
    return getWizard().getFragmentArguments();
  }

  /**
   * Any dialog already held is dismissed first, and the new one is created on the UI thread, so
   * this can be called from a background thread.
   */
  protected void showProgress() {
    hideProgress();
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
       progressView = ProgressView.show(getActivity(), "", "");
      }
    });
  }

  protected void hideProgress() {
    if (progressView != null) {
      progressView.dismiss();
      progressView = null;
    }
  }
}
