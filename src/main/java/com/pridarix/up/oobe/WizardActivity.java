/*
 * Hosts a multi-step wizard in one fragment container (R.id.mM), with shared buttons and a
 * navigation bar whose state follows the NavigationConfig of the fragment on screen. onCreate
 * copies the intent extras into a Bundle that fragments read through getFragmentArguments. It then
 * shows either the fragment the FragmentManager restored or the one the subclass's createFragment
 * builds. Button clicks go to currentFragment. Next and continue ask it for a following fragment
 * and hand that to showFragment, which swaps it in and records it as currentFragment. The back key
 * is acted on only while backInterceptEnabled is set.
 */
package com.pridarix.up.oobe;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public abstract class WizardActivity extends UpActivity implements Wizard {

  /**
   * Intent extra key whose string value is passed to createFragment to choose the opening step.
   */
  public static final String EXTRA_FIRST_FRAGMENT = "FIRST_FRAGMENT";

  private static final String TAG = WizardActivity.class.getSimpleName();

  @InjectView(R.id.Cc)
  TextView nextButton;

  //cancel button
  @InjectView(R.id.ex)
  TextView cancelButton;

  //continue button
  @InjectView(R.id.gg)
  TextView continueButton;

  @InjectView(R.id.xh)
  TextView leftButton;

  @InjectView(R.id.Ip)
  TextView rightButton;

  @InjectView(R.id.BT)
  public View navBar;

  /**
   * Fragment now in the container, set by showFragment, by showFirstFragment on restore and by
   * onBackPressed after a pop.
   */
  private WizardFragment currentFragment;

  /**
   * Never null once onCreate has run, since both branches assign a Bundle.
   */
  private Bundle fragmentArguments;

  /**
   * When false, onBackPressed does nothing, so the back key neither pops a step nor finishes the
   * activity. It is copied from each shown fragment's config and can be changed through
   * setBackInterceptEnabled.
   */
  private boolean backInterceptEnabled;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set the content view
    setContentView(WidgetUtil.inflateWithFont(getApplicationContext(), R.layout.eV, null));
    // Must follow setContentView, because injection searches the layout just inflated.
    ButterKnife.inject(this);
    if (getIntent() != null) {
      Bundle extras = getIntent().getExtras();
      // getExtras can be null, and an empty Bundle is used then so fragments always get a non-null
      // argument bundle.
      fragmentArguments = extras != null ? new Bundle(extras) : new Bundle();
      String extra = getIntent().getStringExtra(EXTRA_FIRST_FRAGMENT);
      showFirstFragment(extra);
    } else {
      JBLog.warn(TAG,"Intent should not be null for navigation activity.");
      fragmentArguments = new Bundle();
      showFirstFragment(null);
    }
  }

  /**
   * After a configuration change the FragmentManager re-creates the fragment in the container, so
   * adding a new one would stack a second step on top of it. Instead the restored fragment is
   * adopted and its config re-applied, and createFragment is only called when the container is
   * empty.
   */
  private void showFirstFragment(String initialFragmentId) {
    WizardFragment restored = (WizardFragment) getFragmentManager().findFragmentById(R.id.mM);
    if (restored == null) {
      // currentFragment is still null here, so showFragment adds the fragment instead of replacing
      // one.
      showFragment(createFragment(initialFragmentId));
      return;
    }
    currentFragment = restored;
    NavigationConfig config = restored.getNavigationConfig();
    backInterceptEnabled = config.backInterceptEnabled;
    applyNavigationConfig(config);
  }

  protected abstract WizardFragment createFragment(String initialFragmentId);

  /**
   * Does the same as onContinueClicked. A null from getNextFragment leaves the current step
   * showing, which lets a step such as BandNotFoundFragment navigate by itself inside
   * getNextFragment.
   */
  @OnClick(R.id.Cc)
  public void onNextClicked() {
    WizardFragment nextFragment = currentFragment.getNextFragment();
    if (nextFragment != null) {
      showFragment(nextFragment);
    }
  }

  @OnClick(R.id.gg)
  public void onContinueClicked() {
    WizardFragment nextFragment = currentFragment.getNextFragment();
    if (nextFragment != null) {
      showFragment(nextFragment);
    }
  }

  @OnClick(R.id.ex)
  public void onCancelClicked() {
    if (currentFragment != null) {
      currentFragment.onCancel();
    }
  }

  @OnClick(R.id.xh)
  public void onLeftClicked() {
    if (currentFragment != null) {
      currentFragment.onLeft();
    }
  }

  @OnClick(R.id.Ip)
  public void onRightClicked() {
    if (currentFragment != null) {
      currentFragment.onRight();
    }
  }

  /**
   * The current fragment is removed with its exit animation. popBackStack with flags 0 then pops
   * every entry above the one named backStackName and keeps that entry, so its fragment is shown
   * again.
   */
  @Override
  public void popBackStackTo(final String backStackName) {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    // An enter animation of 0 means none; only the removed fragment animates out.
    transaction.setCustomAnimations(0, currentFragment.getNavigationConfig().getExitAnimRes());
    transaction.remove(currentFragment);
    transaction.commit();
    //Immediately pop back stack to the right place.
    getFragmentManager().popBackStack(backStackName, 0);
  }

  @Override
  public void onBackPressed() {

    if (backInterceptEnabled) {
      // Marks the outgoing fragment as leaving by back before it is removed.
      currentFragment.prepareBack();
      // An empty back stack leaves nothing to pop, so back leaves the wizard with a fade.
      if (getFragmentManager().getBackStackEntryCount() == 0) {
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      } else {
        // The current fragment is removed by hand so it uses its own pop-exit animation, and
        // super.onBackPressed then pops the back stack.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, currentFragment.getNavigationConfig().getPopExitAnimRes());
        transaction.remove(currentFragment);
        transaction.commit();
        super.onBackPressed();

        // Reading the container right after the pop picks up the fragment brought back, which
        // becomes current; its bar config is re-applied and its backPending is cleared.
        WizardFragment fragment = (WizardFragment) getFragmentManager().findFragmentById(R.id.mM);
        if (fragment != null) {
          currentFragment = fragment;
          applyNavigationConfig(fragment.getNavigationConfig());
          currentFragment.resetBackState();
        }
      }
    }
  }

  /**
   * The config is applied before the transaction, so the bar matches the new step at once. The
   * first fragment is added with no back stack entry. After that, the outgoing fragment decides:
   * if shouldAddToBackStack is true, the swap is recorded under its getBackStackName (by default
   * its simple class name), so back and popBackStackTo can return to it. Example:
   * CheckBatteryFragment returns false, so going from it to PluginBandFragment records nothing,
   * and back from PluginBandFragment skips the battery step.
   */
  @Override
  public void showFragment(WizardFragment fragment) {
    // Apply navigation config
    NavigationConfig config = fragment.getNavigationConfig();
    backInterceptEnabled = config.backInterceptEnabled;
    applyNavigationConfig(config);

    if (currentFragment == null) {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.add(R.id.mM, fragment);
      transaction.commit();
    } else {
      if (currentFragment.shouldAddToBackStack()) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(config.getEnterAnimRes(), config.getExitAnimRes(),
          config.getPopEnterAnimRes(), config.getPopExitAnimRes());
        transaction.replace(R.id.mM, fragment);
        transaction.addToBackStack(currentFragment.getBackStackName());
        transaction.commit();
      } else {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Only enter and exit animations are set, since this swap can never be popped.
        transaction.setCustomAnimations(config.getEnterAnimRes(), config.getExitAnimRes());
        transaction.replace(R.id.mM, fragment);
        transaction.commit();
      }
    }

    // Set right away even though commit runs later, so the next click already talks to the new
    // fragment.
    currentFragment = fragment;
  }

  @Override
  public void goBack() {
    // Uses the same path as the back key, so it does nothing while back interception is off.
    onBackPressed();
  }

  @Override
  public Bundle getFragmentArguments() {
    return fragmentArguments;
  }

  /**
   * Maps config flags onto controls: hasSkip to cancel, visible to continue, hasBack to the nav
   * bar, hasNext to next, and isFinal to the left and right buttons. Then labels are set, next is
   * enabled from showProgress and continue from progressVisible, replacing any earlier
   * setNextEnabled or setContinueEnabled call.
   */
  @Override
  public void applyNavigationConfig(NavigationConfig config) {
    if (config.hasSkip) {
      showCancelButton();
    } else {
      hideCancelButton();
    }

    if (config.visible) {
      showContinueButton();
    } else {
      hideContinueButton();
    }

    if (config.hasBack) {
      showNavBar();
    } else {
      hideNavBar();
    }

    if (config.hasNext) {
      showNextButton();
    } else {
      hideNextButton();
    }

    if (config.isFinal) {
      showSideButtons();
    } else {
      hideSideButtons();
    }

    // TextView.setText(int) resolves a string resource, so titleResId and nextLabelResId must both
    // name valid strings.
    setContinueButtonText(config.titleResId);
    setNextButtonText(config.nextLabelResId);

    nextButton.setEnabled(config.showProgress);
    continueButton.setEnabled(config.progressVisible);
  }

  private void setNextButtonText(int nextLabelResId) {
    nextButton.setText(nextLabelResId);
  }

  @Override
  public void setContinueButtonText(int titleRes) {
    continueButton.setText(titleRes);
  }

  @Override
  public void setContinueEnabled(boolean visible) {
    continueButton.setEnabled(visible);
  }

  @Override
  public void setBackInterceptEnabled(boolean backInterceptEnabled) {
    this.backInterceptEnabled = backInterceptEnabled;
  }

  @Override
  public void hideContinueButton() {
    continueButton.setVisibility(View.GONE);
  }

  @Override
  public void showContinueButton() {
    continueButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void showNextButton() {
    nextButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideNextButton() {
    nextButton.setVisibility(View.GONE);
  }

  @Override
  public void hideCancelButton() {
    cancelButton.setVisibility(View.GONE);
  }

  @Override
  public void showCancelButton() {
    cancelButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideNavBar() {
    navBar.setVisibility(View.GONE);
  }

  @Override
  public void showNavBar() {
    // The fade runs only when the bar is not already visible, so re-applying a config on each step
    // does not restart it. Alpha is set to 0 before the bar is shown, so it never appears at full
    // opacity first.
    if (navBar.getVisibility() != View.VISIBLE) {
      navBar.setAlpha(0f);
      navBar.setVisibility(View.VISIBLE);
      navBar.animate().alpha(1f).setDuration(400).start();
    }
  }

  @Override
  public void showSideButtons() {
    leftButton.setVisibility(View.VISIBLE);
    rightButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideSideButtons() {
    leftButton.setVisibility(View.GONE);
    rightButton.setVisibility(View.GONE);
  }

  @Override
  public void setNextEnabled(boolean nextEnabled) {
    nextButton.setEnabled(nextEnabled);
  }
}
